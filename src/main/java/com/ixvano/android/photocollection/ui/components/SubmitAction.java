/*
 * Validates and submits the album name typed into an InputAlbumNameDialog, usable as a
 * zero-argument Kotlin function through invoke. The keyboard is hidden first, the text is trimmed,
 * and the dialog's errorState is set from a length check. Then either the keyboard is shown again
 * so the user can correct the name, or the dialog's onSubmit callback receives the cleaned name,
 * the dialog and the coroutine scope.
 */
package com.ixvano.android.photocollection.ui.components;

import androidx.compose.ui.platform.SoftwareKeyboardController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;

/**
 * アルバム名を確定するためのClass
 */
public final class SubmitAction extends Lambda implements Function0 {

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

    public final void submit() {
        boolean hasErrorState = false;

        // キーボードを閉じる
        if (this.controller != null) {
            controller.hide();
        }

        // アルバム名を取得し、前後の空白を除去
        String albumName = StringsKt.trim(dialog.albumNameText.getValue()).toString();

        // 先頭・末尾の区切り文字を削除
        albumName = new Regex("(^\\p{Z}+|\\p{Z}+$)").replace(albumName, "");

        // エラーチェック
        if (albumName.length() > 32) {
            // Reached when the name exceeds 32 UTF-16 code units, so exactly 32 passes; an empty
            // name is only tested after this.
            dialog.errorState.setValue(InputAlbumNameDialog.ErrorState.OverTextLength);
            hasErrorState = true;
        } else if (albumName.length() == 0) {
            dialog.errorState.setValue(InputAlbumNameDialog.ErrorState.NotInputAlbumName);
            hasErrorState = true;
        } else {
            // Clears any error left by an earlier attempt, and this happens before onSubmit runs.
            dialog.errorState.setValue(InputAlbumNameDialog.ErrorState.None);
        }

        if (hasErrorState) {
            // キーボードを再表示
            if (this.controller != null) {
                controller.show();
            }
        } else {
            // 確定処理を呼び出す
            final Function3 onSubmit = dialog.onSubmit;
            if (onSubmit != null) {
                onSubmit.invoke(albumName, dialog, scope);
            }
        }
    }

    @Override
    public Object invoke() {
        submit();
        return Unit.INSTANCE;
    }
}
