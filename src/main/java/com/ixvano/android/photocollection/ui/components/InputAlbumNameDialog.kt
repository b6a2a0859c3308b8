/*
 * Shows a Compose alert dialog for entering an album name. The typed text and its validation error
 * live in two state holders on the dialog object. The text field writes the first, and the line
 * under it reflects the second. The confirm button passes the keyboard controller, the dialog and
 * a coroutine scope to SubmitAction.
 */
package com.ixvano.android.photocollection.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.AlertDialog
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import com.ixvano.android.photocollection.R
import kotlinx.coroutines.CoroutineScope

/**
 * アルバム名入力ダイアログ. The name typed is checked by [SubmitAction]; a valid one goes to [onSubmit].
 */
class InputAlbumNameDialog(
    @JvmField val onSubmit: ((String, InputAlbumNameDialog, CoroutineScope) -> Unit)?
) {
    enum class ErrorState { None, OverTextLength, NotInputAlbumName }

    /**
     * Held on the object rather than remembered inside the composable, so the typed name survives
     * recomposition and code holding the dialog can read it.
     */
    @JvmField
    val albumNameText: MutableState<String> = mutableStateOf("")

    /**
     * Any value other than None turns the field red and shows one message under it.
     */
    @JvmField
    val errorState: MutableState<ErrorState> = mutableStateOf(ErrorState.None)

    /**
     * The casts give the action objects the function types that KeyboardActions and TextButton
     * expect; they are unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    fun Show(onDismissRequest: () -> Unit) {
        val controller = LocalSoftwareKeyboardController.current
        // Tied to the dialog's composition, so work launched in this scope is cancelled when the
        // dialog leaves the composition.
        val scope = rememberCoroutineScope()
        AlertDialog(
            onDismissRequest = onDismissRequest,
            title = { Text(stringResource(R.string.ALBUM_NAME_TITLE)) },
            text = {
                Column {
                    TextField(
                        value = albumNameText.value,
                        onValueChange = { albumNameText.value = it },
                        singleLine = true,
                        isError = errorState.value != ErrorState.None,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = HideKeyboardAction(controller) as KeyboardActionScope.() -> Unit)
                    )
                    // Picks the message for the error state; None yields null, so no error text is
                    // added.
                    when (errorState.value) {
                        ErrorState.OverTextLength -> stringResource(R.string.ALBUM_NAME_ERROR_LENGTH)
                        ErrorState.NotInputAlbumName -> stringResource(R.string.ALBUM_NAME_ERROR_EMPTY)
                        ErrorState.None -> null
                    }?.let { Text(it, color = MaterialTheme.colors.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = SubmitAction(controller, this, scope) as () -> Unit) {
                    Text(stringResource(R.string.ALBUM_NAME_SUBMIT))
                }
            }
        )
    }
}
