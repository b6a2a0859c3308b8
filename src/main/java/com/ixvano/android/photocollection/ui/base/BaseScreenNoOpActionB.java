package com.ixvano.android.photocollection.ui.base;

import com.ixvano.LambdaBase;
import com.ixvano.NoArgFunction;
import com.ixvano.UnitValue;

/**
 * Shared stateless action that does nothing; the default from BaseScreen.emptyActionB.
 */
public final class BaseScreenNoOpActionB extends LambdaBase implements NoArgFunction {
    public static final BaseScreenNoOpActionB INSTANCE = new BaseScreenNoOpActionB();

    public BaseScreenNoOpActionB() {
        super(0);
    }

    @Override
    public Object invoke() {
        return UnitValue.INSTANCE;
    }

}
