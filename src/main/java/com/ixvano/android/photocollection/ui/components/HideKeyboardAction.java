/*
 * Closes the on-screen keyboard when a Compose keyboard action fires, acting as a one-argument
 * Kotlin function whose receiver is the KeyboardActionScope; a null controller makes it a no-op
 * that still returns Unit.
 */
package com.ixvano.android.photocollection.ui.components;

import androidx.compose.foundation.text.KeyboardActionScope;
import androidx.compose.ui.platform.SoftwareKeyboardController;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * キーボードアクションでキーボードを閉じるクラス
 */
public final class HideKeyboardAction extends Lambda implements Function1 {

    /**
     * キーボード制御
     */
    public final SoftwareKeyboardController controller;

    public HideKeyboardAction(final SoftwareKeyboardController controller) {
        super(1);
        this.controller = controller;
    }

    @Override
    public Object invoke(Object obj) {
        // A null argument or one that is not a KeyboardActionScope throws here, before the
        // keyboard is touched.
        Intrinsics.checkNotNullParameter((KeyboardActionScope) obj, "$this$$receiver");
        if (this.controller != null) {
            this.controller.hide();
        }
        return Unit.INSTANCE;
    }
}
