package com.ixvano.android.photocollection.ui.base;

import com.ixvano.LambdaBase;
import com.ixvano.NoArgFunction;
import com.ixvano.SingleArgFunction;
import com.ixvano.UnitValue;

public final class ScreenObserverAction extends LambdaBase implements SingleArgFunction {
    public final NoArgFunction<UnitValue> action;

    public ScreenObserverAction(NoArgFunction<UnitValue> action) {
        super(1);
        this.action = action;
    }

    @Override
    public Object invoke(Object o) {
        // The action runs only on true. A null argument throws on unboxing, and a non-Boolean one
        // on the cast.
        if ((Boolean) o) {
            this.action.invoke();
        }
        return UnitValue.INSTANCE;
    }
}
