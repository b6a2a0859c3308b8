/*
 * Hosts the newsletter screen under the shared screen contract. It keeps one store as its view
 * model and builds a navigator bound to itself and the supplied navigation controller. It draws
 * the given Compose content inside a restart group so that unchanged content can be skipped.
 */
package com.ixvano.android.photocollection.ui.other.s01;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.internal.StabilityInferred;

import com.ixvano.BaseActivity;
import com.ixvano.ComposeBridge;
import com.ixvano.NewsletterNavigator;
import com.ixvano.NewsletterStore;
import com.ixvano.NavigationController;
import com.ixvano.RestartGroupLambda;
import com.ixvano.ScreenNavigator;
import com.ixvano.ScreenView;
import com.ixvano.ScreenViewModel;
import com.ixvano.ScreensKt;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

@StabilityInferred(parameters = 1)
public final class NewsletterActivity extends BaseActivity implements ScreenView {
    public static final int $stable = 0;
    /**
     * Built along with the activity and returned by getViewModel, so every call gets this same
     * instance.
     */
    public final NewsletterStore stateHolder = new NewsletterStore();

    @Override
    public final boolean shouldFinish() {
        return ScreensKt.shouldFinishActivity(this);
    }

    @Override
    public final void renderContent(Function2 composableLambda, Composer composer, int i) {
        int i2;
        Composer composer2;
        Composer startRestartGroup;
        Intrinsics.checkNotNullParameter(composableLambda, "content");
        int parseInt = Integer.parseInt("0");
        if (parseInt != 0) {
            i2 = i;
            composer2 = null;
        } else {
            startRestartGroup = composer.startRestartGroup(-1045167286);
            composer2 = startRestartGroup;
            i2 = i;
        }
        // When the caller left the content's change bits at 0, the instance check sets them: 4
        // means changed and 2 means the same.
        if ((i & 14) == 0) {
            i2 |= composer2.changedInstance(composableLambda) ? 4 : 2;
        }
        // Skips only when the masked flags equal 2 and the composer may skip. For example, i2 = 4
        // gives 4 & 11 = 0, so the content renders.
        if ((i2 & 11) != 2 || !composer2.getSkipping()) {
            ComposeBridge.render(composableLambda, composer2, i2 & 14);
        } else {
            composer2.skipToGroupEnd();
        }
        // A null result means no restart is needed. Otherwise this registers the block Compose
        // calls to recompose the group, capturing the original flags and content.
        ScopeUpdateScope endRestartGroup = composer2.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope(new RestartGroupLambda(i, this, 3, composableLambda));
        }
    }

    @Override
    public final ScreenViewModel getViewModel() {
        return this.stateHolder;
    }

    @Override
    public final ScreenNavigator createNavigator(NavigationController cp, CoroutineScope coroutineScope) {
        Intrinsics.checkNotNullParameter(cp, "nav");
        if (Integer.parseInt("0") == 0) {
            Intrinsics.checkNotNullParameter(coroutineScope, "coroutine");
        }
        return new NewsletterNavigator(this, cp);
    }
}
