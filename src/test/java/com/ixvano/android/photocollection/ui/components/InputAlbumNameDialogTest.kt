/*
 * Tests the album-name dialog's validation both directly and through its Compose UI. submit sets
 * the text state, runs SubmitAction on it and returns the error state it leaves behind. Names that
 * pass are collected in submitted by the dialog's callback, so the list shows which inputs reached
 * it. The second test renders the dialog with composeHostRule, whose first half is the compose
 * rule and whose second half is the rule chain registered with JUnit.
 */
package com.ixvano.android.photocollection.ui.components

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ixvano.android.photocollection.ui.components.InputAlbumNameDialog.ErrorState
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.composeHostRule
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidHost::class)
class InputAlbumNameDialogTest {
    private val submitted = mutableListOf<String>()
    /**
     * The callback receives only names that passed validation, already trimmed.
     */
    private val dialog = InputAlbumNameDialog { name, _, _ -> submitted += name }
    private val host = composeHostRule()

    @get:Rule
    val rules = host.second

    private fun submit(text: String): ErrorState {
        dialog.albumNameText.value = text
        SubmitAction(null, dialog, MainScope()).invoke()
        return dialog.errorState.value
    }

    @Test
    fun namesOfOneTo32CharactersPassAfterTrimming() {
        assertEquals(ErrorState.None, submit("a"))
        // Leading and trailing ordinary and ideographic spaces are trimmed before the length
        // check, so 32 b's pass while 33 c's fail. A name made only of such spaces counts as no
        // name.
        assertEquals(ErrorState.None, submit("\u3000 " + "b".repeat(32) + " \u3000"))
        assertEquals(ErrorState.OverTextLength, submit("c".repeat(33)))
        assertEquals(ErrorState.NotInputAlbumName, submit(" \u3000 "))
        assertEquals(ErrorState.None, submit("\u3000trip\u3000"))
        assertEquals(listOf("a", "b".repeat(32), "trip"), submitted)
    }

    @Test
    fun typingANameAndConfirmingSubmitsIt() {
        host.first.setContent { dialog.Show {} }
        host.first.onNode(hasSetTextAction()).performClick()
        host.first.onNodeWithText("OK").performClick()
        // OK on an empty field shows this error and submits nothing; the name typed next is
        // submitted trimmed.
        host.first.onNodeWithText("Enter an album name.").assertExists()
        host.first.onNode(hasSetTextAction()).performTextInput("  Summer  ")
        host.first.onNodeWithText("OK").performClick()
        assertEquals(listOf("Summer"), submitted)
    }
}
