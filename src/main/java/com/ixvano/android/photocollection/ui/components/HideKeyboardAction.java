package com.ixvano.android.photocollection.ui.components;

import androidx.compose.foundation.text.KeyboardActionScope;
import androidx.compose.ui.platform.SoftwareKeyboardController;

import com.ixvano.cc0;
import com.ixvano.e10;
import com.ixvano.q80;
import com.ixvano.ta1;

/**
 * キーボードアクションでキーボードを閉じるクラス
 */
public final class HideKeyboardAction extends cc0 implements e10 {

    /**
     * キーボード制御
     */
    public final SoftwareKeyboardController controller;

    public HideKeyboardAction(final SoftwareKeyboardController controller) {
        super(1);
        this.controller = controller;
    }

    /**
     * Keyboard action handler. The argument must be a KeyboardActionScope or the cast throws. With
     * a null controller it only returns.
     */
    @Override
    public Object invoke(Object obj) {
        q80.f((KeyboardActionScope) obj, "$this$$receiver");
        final SoftwareKeyboardController keyboardcontroller = this.controller;
        if (keyboardcontroller != null) {
            keyboardcontroller.hide();
        }
        return ta1.a;
    }
}
