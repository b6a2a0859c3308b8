package com.ixvano.android.photocollection.ui.base;

import com.ixvano.LambdaBase;
import com.ixvano.NoArgFunction;
import com.ixvano.UnitValue;

/**
 * Shared stateless action that does nothing; the default from BaseScreen.emptyActionA.
 */
public final class BaseScreenNoOpActionA extends LambdaBase implements NoArgFunction {
    public static final BaseScreenNoOpActionA INSTANCE = new BaseScreenNoOpActionA();

    public BaseScreenNoOpActionA() {
        super(0);
    }

    @Override
    public Object invoke() {
        return UnitValue.INSTANCE;
    }

}
