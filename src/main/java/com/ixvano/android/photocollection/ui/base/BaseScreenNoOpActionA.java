/*
 * Stateless zero-argument function that does nothing and returns Unit. BaseScreen.emptyActionA
 * hands out its single INSTANCE as the default first factory action.
 */
package com.ixvano.android.photocollection.ui.base;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class BaseScreenNoOpActionA extends Lambda implements Function0 {
    public static final BaseScreenNoOpActionA INSTANCE = new BaseScreenNoOpActionA();

    public BaseScreenNoOpActionA() {
        super(0);
    }

    @Override
    public Object invoke() {
        return Unit.INSTANCE;
    }

}
