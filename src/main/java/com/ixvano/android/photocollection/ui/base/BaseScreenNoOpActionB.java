/*
 * Stateless zero-argument function that does nothing and returns Unit. BaseScreen.emptyActionB
 * hands out its single INSTANCE as the default second factory action.
 */
package com.ixvano.android.photocollection.ui.base;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class BaseScreenNoOpActionB extends Lambda implements Function0 {
    public static final BaseScreenNoOpActionB INSTANCE = new BaseScreenNoOpActionB();

    public BaseScreenNoOpActionB() {
        super(0);
    }

    @Override
    public Object invoke() {
        return Unit.INSTANCE;
    }

}
