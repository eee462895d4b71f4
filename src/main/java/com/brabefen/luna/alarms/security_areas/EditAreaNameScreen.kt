/*
 * Lets the user rename the selected security area and reports the outcome. EditAreaNameScreen
 * keeps the edited name and the dialog, spinner and banner flags in remembered state, loads the
 * hub's areas once on entry, and maps the model's securityAreaViewState onto those flags: Success
 * hides the spinner and shows the positive banner, and Failure hides it and shows the negative
 * banner. Saving checks the name against existing areas, stages it on updatedProperties and starts
 * the update. Leaving with unsaved edits goes through a confirmation dialog. InputField wraps the
 * name field, focuses it shortly after it appears and reports through onFocusChange whether the
 * empty-name hint should show.
 */
package com.brabefen.luna.alarms.security_areas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroInputHint
import com.pelnetro.design.composables.PelneTroNameInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.delay

/**
 * color is an Int turned into a Color for both banners' status bar. onConfirmLeave is called from
 * the positive banner's visibility callback, and onBack from navigation or the leave dialog.
 */
@Composable
fun EditAreaNameScreen(
    model: SecurityAreasViewModel,
    color: Int,
    initialName: String,
    onConfirmLeave: () -> Unit,
    onBack: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    // Passed to the Surface's clickable together with indication = null, so taps on the background
    // clear focus without a visual indication.
    val focusedDecorMinWidth = remember { MutableInteractionSource() }
    // Starts as initialName, and every comparison against initialName decides whether there are
    // unsaved edits.
    val name = remember { mutableStateOf(initialName) }
    // True means the empty-name hint is shown; only InputField's onFocusChange sets it, never
    // typing.
    val showEmptyNameError = remember { mutableStateOf(false) }
    val showNameTakenErrorDialog = remember { mutableStateOf(false) }
    val showLeaveWithoutSavingDialog = remember { mutableStateOf(false) }

    // Once true, the save button stays disabled and BackHandler no longer intercepts back.
    val changesSaved = remember { mutableStateOf(false) }
    val changesError = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }

    // Starts as null, which falls into the else branch below, so no flag changes until the model
    // emits a result.
    val securityAreaViewState = model.securityAreaViewState.collectAsState(null)
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition; the false argument is
        // passed as is.
        model.getAlarmHubSecurityAreas(model.selectedSecurityArea.alarmId, false)
    }
    // Runs on each recomposition; any Success ends the spinner and marks the changes saved, and
    // any Failure ends it and raises the error banner.
    when (securityAreaViewState.value) {
        is ViewModelResult.Success -> {
            isSaving.value = false
            changesSaved.value = true
        }
        is ViewModelResult.Failure -> {
            isSaving.value = false
            changesError.value = true
        }
        else -> {}
    }

    MainTheme {
        // Tapping outside the input field clears its focus
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .clickable(interactionSource = focusedDecorMinWidth, indication = null) {
                    focusManager.clearFocus()
                }
        ) {
            Box {
                // name.value is formatted into the message, so the dialog repeats the name that
                // was rejected.
                if (showNameTakenErrorDialog.value) {
                    PelneTroAlertDialog(
                        title = stringResource(2132086022),
                        text = stringResource(2132087576, name.value),
                        confirmButtonText = stringResource(2132082994),
                        onConfirm = { showNameTakenErrorDialog.value = false }
                    )
                }
                // Confirming leaves through onBack without saving, while dismissing only closes
                // the dialog and keeps the edit.
                if (showLeaveWithoutSavingDialog.value) {
                    PelneTroAlertDialog(
                        title = stringResource(2132084613),
                        text = stringResource(2132086748),
                        dismissButtonText = stringResource(2132082931),
                        confirmButtonText = stringResource(2132088203),
                        onDismiss = { showLeaveWithoutSavingDialog.value = false },
                        onConfirm = {
                            showLeaveWithoutSavingDialog.value = false
                            onBack()
                        }
                    )
                }
                // Drawn inside the Box before the Scaffold while a save is in flight.
                if (isSaving.value) {
                    PelneTroProgressSpinnerModal(stringResource(2132086756))
                }
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(2132084610),
                            navigationIcon = Icons.ARROW_LEFT.resId,
                            onNavClick = {
                                if (initialName == name.value) {
                                    // Nothing was edited, so no confirmation is needed.
                                    onBack()
                                } else {
                                    // Returning to the original text counts as unedited, because
                                    // the test compares values and not whether typing happened.
                                    showLeaveWithoutSavingDialog.value = true
                                }
                            }
                        )
                    },
                    bottomBar = {
                        PelneTroButtonDock {
                            // Enabled only for a non-blank name that differs from initialName and
                            // has not been saved yet; with initialName "Garage", "Garage " is
                            // enabled, while "   " is blank and keeps the button disabled.
                            PelneTroPrimaryButton(
                                text = stringResource(2132086747),
                                enabled = !name.value.isNullOrBlank() && name.value != initialName && !changesSaved.value,
                                onClick = {
                                    if (model.containsSecurityAreaName(name.value)) {
                                        // A taken name saves nothing, and isSaving stays false.
                                        showNameTakenErrorDialog.value = true
                                    } else {
                                        // The spinner stays up until the view state reports
                                        // Success or Failure.
                                        isSaving.value = true
                                        // The name is added to updatedProperties first, and the
                                        // update call is started after it.
                                        model.updatedProperties.addProperty("name", name.value)
                                        model.updateAlarmHubSecurityArea()
                                    }
                                }
                            )
                        }
                    },

                    content = { padding ->
                        Column(
                            modifier = Modifier
                                .padding(padding)
                                .fillMaxSize()
                                .padding(horizontal = MainTheme.dimens.spacing16),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Fixed description text above the input, passed as a resource id.
                            PelneTroParagraphMediumText(
                                modifier = Modifier.padding(vertical = MainTheme.dimens.spacing20),
                                text = 2132084622
                            )
                            // Stays empty unless showEmptyNameError is set, and the same flag
                            // enables the hint and feeds isParentFocused.
                            var inputHint = ""
                            if (showEmptyNameError.value) {
                                inputHint = stringResource(2132084660)
                            }
                            PelneTroInputHint(hint = inputHint, enabled = showEmptyNameError.value) {
                                InputField(
                                    text = name.value,
                                    isParentFocused = showEmptyNameError.value,
                                    onFocusChange = { showEmptyNameError.value = it },
                                    onValueChanged = { value -> name.value = value }
                                )
                            }
                        }
                    }
                )
                // onConfirmLeave is called on every onVisibleChange report from this banner, after
                // the flag is updated.
                PelneTroPositiveBanner(
                    text = stringResource(2132086754),
                    isVisible = changesSaved.value,
                    statusBarColor = Color(color),
                    autoHide = true,
                    onVisibleChange = {
                        changesSaved.value = it
                        onConfirmLeave()
                    }
                )
                // Only clears its flag, so the user stays on the screen with the edited name and
                // can press save again.
                PelneTroNegativeBanner(
                    text = stringResource(2132084858),
                    isVisible = changesError.value,
                    statusBarColor = Color(color),
                    autoHide = true,
                    isDismissible = true,
                    onVisibleChange = { changesError.value = it }
                )
            }
        }
    }
    // Back is intercepted only while the name differs from initialName and is unsaved, and then it
    // opens the leave dialog.
    BackHandler(initialName != name.value && !changesSaved.value) {
        showLeaveWithoutSavingDialog.value = true
    }
}

/**
 * The focus effect reports true to onFocusChange only when the field is unfocused with empty text,
 * and false for every other focus state.
 */
@Composable
fun InputField(
    text: String,
    isParentFocused: Boolean,
    modifier: Modifier = Modifier,
    onFocusChange: (Boolean) -> Unit,
    onValueChanged: (String) -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    val isFocused = remember { mutableStateOf(false) }

    // Reports an empty name once the field is no longer focused
    LaunchedEffect(isFocused.value) {
        // Example: the user clears "Garage" and taps the background, so isFocused is false and
        // text is empty, which reports true and shows the hint; focusing again reports false. The
        // effect also runs on first composition, so an empty initialName shows the hint at once.
        if (!isFocused.value && text.isEmpty()) {
            onFocusChange(true)
        } else {
            onFocusChange(false)
        }
    }
    LaunchedEffect(Unit) {
        // Waits 200 ms after first composition before asking for focus.
        delay(200)
        focusRequester.requestFocus()
    }
    // The focusRequester ties requestFocus calls to this field, and onFocusChanged updates
    // isFocused, which keys the effect above.
    PelneTroNameInputField(
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { isFocused.value = it.isFocused },
        value = text,
        onValueChange = onValueChanged,
        selection = CursorSelection.END,
        filters = mutableListOf(MaxLengthFilter(40)),
        // Clears the text while focused, otherwise focuses the field
        onClick = {
            if (isFocused.value) {
                // The empty text flows back through onValueChanged, so the parent's name becomes
                // blank and its save button disables.
                onValueChanged("")
            } else {
                // The first tap on an unfocused field only focuses it and leaves the text as it
                // is.
                focusRequester.requestFocus()
            }
        }
    )
}
