/*
 * Adapts a zero-argument action into a one-argument function that runs the action only when given
 * true, and returns Unit either way.
 */
package com.ixvano.android.photocollection.ui.base;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class ScreenObserverAction extends Lambda implements Function1 {
    public final Function0<Unit> action;

    public ScreenObserverAction(Function0<Unit> action) {
        super(1);
        this.action = action;
    }

    @Override
    public Object invoke(Object o) {
        // A null argument fails on unboxing; false skips the action.
        if ((Boolean) o) {
            this.action.invoke();
        }
        return Unit.INSTANCE;
    }
}
