/*
 * Builds an error screen from an ErrorStrings bundle and a set of callbacks. Both variants pass
 * the same title, message, button text and primary and secondary callbacks to
 * IHSGenericErrorScreen. IHSErrorScreen picks a variant by useQuitDialog. Without the dialog, the
 * back callback calls onQuitButton directly. With it, the back callback only sets a remembered
 * flag that shows quitDialog; its left button calls onQuitButton, and its right button or a
 * dismiss request clears the flag.
 */
package com.brabefen.luna.orchestra.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

@Composable
fun IHSErrorScreen(
    onPrimaryButton: () -> Unit,
    onSecondaryButton: (() -> Unit)? = null,
    useQuitDialog: Boolean = false,
    onQuitButton: () -> Unit,
    errorStrings: ErrorStrings,
    content: (@Composable () -> Unit)? = null
) {
    // The branch is re-evaluated on each composition, and flipping useQuitDialog swaps which
    // private composable runs, so the remembered dialog flag of the quit variant is dropped when
    // it leaves.
    if (useQuitDialog) {
        errorScreenWithQuitDialog(
            onPrimaryButton = onPrimaryButton,
            onSecondaryButton = onSecondaryButton,
            onQuitButton = onQuitButton,
            strings = errorStrings,
            content = content
        )
    } else {
        errorScreenWithoutQuitDialog(
            onPrimaryButton = onPrimaryButton,
            onSecondaryButton = onSecondaryButton,
            onQuitButton = onQuitButton,
            strings = errorStrings,
            content = content
        )
    }
}

@Composable
private fun errorScreenWithQuitDialog(
    onPrimaryButton: () -> Unit,
    onSecondaryButton: (() -> Unit)? = null,
    onQuitButton: () -> Unit,
    strings: ErrorStrings,
    content: (@Composable () -> Unit)? = null
) {
    // Starts false and is kept across recompositions; it is split into value and setter so the
    // lambdas below can change it and trigger recomposition.
    val (showQuitDialog, setShowQuitDialog) = remember { mutableStateOf(false) }
    if (showQuitDialog) {
        quitDialog(
            onQuit = onQuitButton,
            onDismiss = {
                setShowQuitDialog(false)
            }
        )
    }
    // Going back asks for confirmation before quitting
    IHSGenericErrorScreen(
        onBackClicked = { setShowQuitDialog(true) },
        title = strings.title,
        message = strings.message,
        showBackButton = true,
        showCloseButton = false,
        primaryLargeButtonText = strings.primaryButton,
        onPrimaryLargeButtonClicked = onPrimaryButton,
        content = content,
        secondaryText = strings.secondaryButton,
        onSecondaryButtonClicked = onSecondaryButton
    )
}

@Composable
private fun errorScreenWithoutQuitDialog(
    onPrimaryButton: () -> Unit,
    onSecondaryButton: (() -> Unit)? = null,
    onQuitButton: () -> Unit,
    strings: ErrorStrings,
    content: (@Composable () -> Unit)? = null
) {
    // Back calls onQuitButton at once with no confirmation step; every other argument matches the
    // quit-dialog variant.
    IHSGenericErrorScreen(
        onBackClicked = onQuitButton,
        title = strings.title,
        message = strings.message,
        showBackButton = true,
        showCloseButton = false,
        primaryLargeButtonText = strings.primaryButton,
        onPrimaryLargeButtonClicked = onPrimaryButton,
        content = content,
        secondaryText = strings.secondaryButton,
        onSecondaryButtonClicked = onSecondaryButton
    )
}

@Composable
private fun quitDialog(
    onQuit: () -> Unit,
    onDismiss: () -> Unit
) {
    // The left button quits, while the right button and any dismiss request both call onDismiss,
    // which only hides the dialog again.
    PelneTroAlertDialog(
        modifier = Modifier.padding(16.dp),
        title = stringResource(id = R.string.error_screen_dialog_title),
        text = stringResource(id = R.string.error_screen_dialog_description),
        rightButtonText = stringResource(id = R.string.back_button_cd),
        leftButtonText = stringResource(id = R.string.error_screen_dialog_button),
        onRightClick = onDismiss,
        onLeftClick = onQuit,
        onDismissRequest = onDismiss
    )
}
