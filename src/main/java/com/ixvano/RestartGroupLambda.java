/*
 * Lets Compose rerun a screen's renderContent call. The activity, content and flags from the first
 * call are kept and replayed each time Compose invokes this object with a composer.
 */
package com.ixvano;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** Recomposes a screen's renderContent with the flags it was first called with. */
public final class RestartGroupLambda implements Function2<Composer, Integer, Unit> {
    private final int changed;
    private final BaseActivity activity;
    public final int id;
    private final Function2 content;

    public RestartGroupLambda(int changed, BaseActivity activity, int id, Function2 content) {
        this.changed = changed;
        this.activity = activity;
        this.id = id;
        this.content = content;
    }

    @Override
    public Unit invoke(Composer composer, Integer ignored) {
        // The composer's own flag argument is ignored. The first call's flags get bit 0 set and
        // pass through updateChangedFlags before renderContent receives them.
        activity.renderContent(content, composer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
        return Unit.INSTANCE;
    }
}
