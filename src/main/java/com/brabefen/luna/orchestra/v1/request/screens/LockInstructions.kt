/*
 * Shows an edit screen for a lock's entry instructions, where the user can write, save or delete a
 * free-text description. LockInstructions keeps the draft text and the open or closed state of
 * each dialog in remembered Compose state. It computes from that state which buttons to show and
 * whether they are enabled, and passes the user's choices out through the onSave, onDelete and
 * onBack callbacks. DeleteDialog and QuitDialog are plain confirmation wrappers whose confirm and
 * cancel actions are supplied by LockInstructions.
 */
package com.brabefen.luna.orchestra.v1.request.screens

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.orchestra.util.simplified.LockInfo
import com.brabefen.luna.ui.common.components.ParagraphInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Leaving the screen always goes through QuitDialog first, because the top bar arrow only sets
 * showQuit and onBack is called only when the quit dialog is confirmed.
 */
@Composable
fun LockInstructions(
    onBack: () -> Unit,
    onSave: (LockInfo) -> Unit,
    onDelete: (key: String) -> Unit,
    lockInfo: LockInfo,
    lockInstruction: LockInstructionVariant,
    isRemoteLock: Boolean
) {
    // Only the RO variant makes the screen read-only, which disables the input field and hides
    // every button.
    val isReadOnly = lockInstruction is LockInstructionVariant.RO
    // May be null when no description exists yet, which is why later checks use isNullOrBlank and
    // the field falls back to an empty string.
    val currentDescription = lockInstruction.lockDescription
    var isLoading by remember { mutableStateOf(false) }
    // remember has no key, so the draft is seeded once from the first description and is not reset
    // if lockInstruction changes later.
    var textFieldValue by remember { mutableStateOf(currentDescription) }
    var showDelete by remember { mutableStateOf(false) }
    var showQuit by remember { mutableStateOf(false) }

    // Sends a copy of lockInfo whose lockDescription is the current draft; lockInfo itself is left
    // unchanged.
    fun saveLock() {
        onSave(lockInfo.copy(lockDescription = textFieldValue))
    }

    // Closes the dialog after handing the id out, so the dialog does not reappear on the next
    // recomposition.
    fun deleteLock() {
        onDelete(lockInfo.id)
        showDelete = false
    }

    // True only when an editable description already exists and the draft still matches it. For
    // example, with "Key under mat" saved and left untouched this is true, but after one typed
    // character it turns false and the delete button disappears.
    val changed = !isReadOnly && !currentDescription.isNullOrBlank() && textFieldValue == currentDescription

    // Requires a non-blank draft that differs from the stored text. With no stored description,
    // typing "abc" enables Save, while leaving the field empty or blank keeps it disabled.
    val saveEnabled =
        !isReadOnly && !textFieldValue.isNullOrBlank() && textFieldValue != currentDescription

    // The delete dialog's wording depends on isRemoteLock, so that flag is passed through.
    if (showDelete) {
        DeleteDialog(
            onDelete = ::deleteLock,
            onDismiss = { showDelete = false },
            isRemoteLock = isRemoteLock
        )
    }
    // Confirming calls onBack directly; cancelling only hides the dialog.
    if (showQuit) {
        QuitDialog(
            onBack = onBack,
            onDismiss = { showQuit = false }
        )
    }
    if (isLoading) {
        PelneTroProgressSpinnerModal(
            title = stringResource(R.string.msg_please_wait)
        )
    }

    MainTheme {
        Surface {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.lock_instructions),
                        navigationIcon = Icons.ARROW_LEFT.resId,
                        onNavigationClick = { showQuit = true }
                    )
                },
                content = { paddingValues ->
                    Box(Modifier.padding(paddingValues).fillMaxSize()) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                            modifier = Modifier.verticalScroll(
                                rememberScrollState()
                            )
                        ) {
                            PelneTroSectionHeader(title = lockInfo.name)
                            PelneTroParagraphMediumText(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                text = stringResource(
                                    R.string.lock_instructions_helpText
                                ).format(lockInfo.name, lockInfo.houseInfo.name)
                            )
                            PelneTroVerticalSpacer20()
                            // The field receives the stored description as its text, while edits
                            // flow back only through onValueChange into textFieldValue. A message
                            // resource is passed only for remote locks and is null otherwise.
                            ParagraphInputField(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                onValueChange = { textFieldValue = it },
                                placeholder = stringResource(R.string.lock_instructions_entry_title),
                                maxLength = 255,
                                enabled = !isReadOnly,
                                text = currentDescription ?: "",
                                dialogMessageRes = if (isRemoteLock)  R.string.ro_screen_edit_entry_instructions_no_changes_error else null
                            )
                            PelneTroVerticalSpacer20()
                            PelneTroParagraphSmallText(
                                modifier = Modifier.padding(horizontal = 16.dp),
                                text = stringResource(R.string.lock_instructions_entry_underline)
                            )
                        }
                        if (!isReadOnly) {
                            PelneTroButtonDock(Modifier.align(Alignment.BottomCenter)) {
                                PelneTroPrimaryButton(
                                    text = stringResource(R.string.general_save),
                                    enabled = saveEnabled,
                                    onClick = {
                                        saveLock()

                                    }
                                )
                            }
                            // The tertiary delete button shows only while the stored description
                            // is unedited, as computed in changed.
                            if (changed) {
                                PelneTroButtonDock(Modifier.align(Alignment.BottomCenter)) {
                                    PelneTroTertiaryButton(
                                        text = stringResource(R.string.lock_instructions_delete_entry),
                                        onClick = { showDelete = true }
                                    )
                                }
                            }
                        }

                    }
                }
            )
        }
    }
}

/**
 * The body text switches between the remote-lock and non-remote-lock versions, while the title and
 * button labels stay the same for both.
 */
@Composable
fun DeleteDialog(onDelete: () -> Unit, onDismiss: () -> Unit, isRemoteLock: Boolean) {
    PelneTroAlertDialog(
        modifier = Modifier.padding(16.dp),
        title = stringResource(R.string.lock_instruction_delete_entry_title),
        body = if (isRemoteLock) {
            stringResource(R.string.lock_instruction_remote_delete_entry_body)
        } else {
            stringResource(R.string.lock_instruction_non_remote_delete_entry_body)
        },
        cancelLabel = stringResource(R.string.button_cancel),
        confirmLabel = stringResource(R.string.lock_instruction_delete_entry_button_delete_entry),
        onConfirmClick = onDelete,
        onCancelClick = onDismiss
    )
}

/**
 * Has no state of its own, so the caller decides what confirming and cancelling do.
 */
@Composable
fun QuitDialog(onBack: () -> Unit, onDismiss: () -> Unit) {
    PelneTroAlertDialog(
        modifier = Modifier.padding(16.dp),
        title = stringResource(R.string.lock_instruction_quit_title),
        body = stringResource(R.string.lock_instruction_quit_body),
        cancelLabel = stringResource(R.string.button_cancel),
        confirmLabel = stringResource(R.string.button_quit),
        onConfirmClick = onBack,
        onCancelClick = onDismiss
    )
}
