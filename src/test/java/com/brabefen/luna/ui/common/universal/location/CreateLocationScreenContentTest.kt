/*
 * Checks that the quit dialog shown by CreateLocationScreenContent wires its buttons the same way
 * QuitConfirmationAlertDialog.Compose does on its own. tapBothButtons hosts the content in a fresh
 * activity under MainTheme and finds the latest dialog. It taps the confirm button and then the
 * continue button by label and returns the callback names in call order. The test runs it once on
 * the bare dialog and once on the screen with showQuitDialog true, then requires both lists to
 * match.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.pelnetro.design.theme.MainTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The create-location screen's quit dialog: its buttons reach the screen's quit and cancel callbacks. */
@RunWith(RobolectricTestRunner::class)
class CreateLocationScreenContentTest {

    @Test
    fun quitDialogButtonsDoWhatTheDialogsQuitAndCancelDo() {
        // The bare dialog gives the reference list of which callback each tap reaches.
        val dialogCalls = tapBothButtons {
            QuitConfirmationAlertDialog.Compose(
                QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
                onCancel = { it += "cancel" },
                onQuit = { it += "quit" },
            )
        }
        // Every other screen input is filler, and only showQuitDialog and the two quit callbacks
        // matter here.
        val screenCalls = tapBothButtons { calls ->
            CreateLocationScreenContent(
                showErrorScreen = false, onErrorRetry = {}, onErrorClose = {}, onTopBarBack = {}, onTopBarDone = {},
                showQuitDialog = true, onQuitDismiss = { calls += "cancel" }, onQuitConfirm = { calls += "quit" },
                showPelneTroDialog = false, onPelneTroDismiss = {}, onPelneTroConfirm = {},
                focusRequester = FocusRequester(), onFocusChanged = {}, layoutKey = 20, locationName = "Home",
                onLocationNameChange = {}, isNameEnabled = true, interactionSource = MutableInteractionSource(),
                label = "", onSaveClick = {}, hasFocus = mutableStateOf(false), onClearClick = {},
            )
        }
        // Sorted, so this only checks that the two taps reached cancel and quit once each,
        // whatever the order.
        assertEquals(listOf("cancel", "quit"), dialogCalls.sorted())
        // Compared unsorted, so the screen must send each button to the same callback the dialog
        // does.
        assertEquals(dialogCalls, screenCalls)
    }

    /** Shows [content], then taps the quit dialog's two buttons (labels upper-cased) in turn and returns what they called. */
    private fun tapBothButtons(content: @Composable (MutableList<String>) -> Unit): List<String> {
        val calls = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { MainTheme { content(calls) } }
        // Runs the composition so the dialog exists before ShadowDialog is asked for it.
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // quit_confirm is tapped before continue1, so the first entry in the list is whatever the
        // confirm button called.
        click(dialog, activity.getString(R.string.quit_confirm).uppercase())
        click(dialog, activity.getString(R.string.continue1).uppercase())
        return calls
    }
}
