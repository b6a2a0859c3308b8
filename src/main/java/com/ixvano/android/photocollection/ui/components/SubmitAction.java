package com.ixvano.android.photocollection.ui.components;

import androidx.compose.ui.platform.SoftwareKeyboardController;

import com.ixvano.c10;
import com.ixvano.cc0;
import com.ixvano.e41;
import com.ixvano.pv0;
import com.ixvano.t10;
import com.ixvano.ta1;

import kotlinx.coroutines.CoroutineScope;

/**
 * アルバム名を確定するためのClass
 */
public final class SubmitAction extends cc0 implements c10 {

    /**
     * キーボード制御
     */
    public final SoftwareKeyboardController controller;

    /**
     * アルバム名入力ダイアログ
     */
    public final InputAlbumNameDialog dialog;

    /**
     * コルーチンスコープ
     */
    public final CoroutineScope scope;

    public SubmitAction(
        final SoftwareKeyboardController controller,
        final InputAlbumNameDialog dialog,
        final CoroutineScope scope
    ) {
        super(0);
        this.controller = controller;
        this.dialog = dialog;
        this.scope = scope;
    }

    /**
     * Hides the keyboard, then checks the trimmed name. onSubmit is only called when the name is 1
     * to 32 chars long.
     */
    public final void submit() {
        boolean hasErrorState = false;

        // キーボードを閉じる
        if (this.controller != null) {
            controller.hide();
        }

        // アルバム名を取得し、前後の空白を除去
        String albumName = e41.F1(dialog.albumNameText.getValue()).toString();

        // 先頭・末尾の区切り文字を削除
        albumName = new pv0("(^\\p{Z}+|\\p{Z}+$)").b(albumName, "");

        // エラーチェック
        if (albumName.length() > 32) {
            dialog.errorState.setValue(InputAlbumNameDialog.ErrorState.OverTextLength);
            hasErrorState = true;
        } else if (albumName.length() == 0) {
            dialog.errorState.setValue(InputAlbumNameDialog.ErrorState.NotInputAlbumName);
            hasErrorState = true;
        } else {
            // Clears any error left over from an earlier failed attempt.
            dialog.errorState.setValue(InputAlbumNameDialog.ErrorState.None);
        }

        // On error the keyboard hidden above is shown again and onSubmit is not called.
        if (hasErrorState) {
            // キーボードを再表示
            if (this.controller != null) {
                controller.show();
            }
        } else {
            // 確定処理を呼び出す
            final t10 onSubmit = dialog.onSubmit;
            if (onSubmit != null) {
                onSubmit.invoke(albumName, dialog, scope);
            }
        }
    }

    @Override
    public Object invoke() {
        submit();
        return ta1.a;
    }
}
