/*
 * Shows a camera picker for integration flows, choosing between an empty-list error, a progress
 * screen, a failure screen and the selection list from the camera list and a ViewModelResult.
 * SelectCamerasScreen owns the outer state: it picks the screen, fires onSuccess when result
 * becomes Success, and holds the unsaved-changes dialog opened from the failure screen.
 * SelectCamerasScreenContent owns the selection, keeping one chosen id (radio list, when
 * multiSelect is true) or a list of ids (checkbox list), and passes them to onConfirm. Selections
 * leave only through onConfirmButton, and progress, failure and success come back in only through
 * result.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroCheckboxItem
import com.pelnetro.design.composables.listItem.PelneTroLargeIconCheckboxItem
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Picks one screen per recomposition. An empty allCameras wins over every result state, Processing
 * and Failure replace the list, and null, Success or any other result shows the list.
 */
@Composable
public fun SelectCamerasScreen(
    multiSelect: Boolean,
    title: String? = null,
    allSelectable: Boolean = true,
    messageRes: Int,
    titleRes: Int = R.string.integrations_doorbell_select_camera_feeds_paragraph,
    onBackPressed: () -> Unit,
    onSuccess: () -> Unit = {},
    onConfirmButton: (deviceIds: List<String>) -> Unit,
    allCameras: List<Doorbell>,
    selectedCameras: List<String>,
    result: ViewModelResult<*>? = null,
    onRetry: (() -> Unit)? = {},
) {
    // Only the failure screen's back action sets this to true. The dialog's two buttons reset it.
    var isDialogVisible by remember {
        mutableStateOf(false)
    }

    // Discard path of the unsaved-changes dialog: hides the dialog, then leaves through
    // onBackPressed.
    fun onConfirmClick() = run {
        isDialogVisible = false
        onBackPressed()
    }

    // Passed as the failure screen's back action, so back there asks for confirmation instead of
    // leaving at once.
    fun showErrorDialog() = run {
        isDialogVisible = true
    }

    fun onBackHandled() {
        onBackPressed()
    }
    // Keyed on result, so onSuccess runs once each time a different result object arrives. A new
    // Success instance fires it again, and recomposing with the same instance does not. It is
    // placed before the empty-list return, so it still runs when there are no cameras.
    LaunchedEffect(key1 = result) {
        if (result is ViewModelResult.Success<*>) {
            onSuccess()
        }
    }

    // With no cameras there is nothing to select. Both the screen's button (passed as onRetry) and
    // back call onBackPressed.
    if (allCameras.isEmpty()) {
        ErrorScreen(
            onBackPressed = onBackPressed,
            title = stringResource(R.string.add_camera_no_devices_title),
            message = stringResource(R.string.add_camera_no_devices_paragraph),
            showTopBar = true,
            showCloseButton = false,
            showSecondaryButton = false,
            buttonText = stringResource(R.string.error_screen_back_to_dashboard_button_title),
            onRetry = onBackPressed,
        )
        BackHandler {
            onBackHandled()
        }
        // Early return skips the dialog, the result handling and the trailing back handler, so
        // only the handler above is registered here.
        return
    }

    // Drawn in addition to whichever screen follows, so the dialog sits over the failure screen.
    if (isDialogVisible) {
        PelneTroAlertDialog(
            title = stringResource(R.string.alert_unsaved_changes_title),
            message = stringResource(R.string.alert_unsaved_changes_paragraph),
            leftButtonText = stringResource(R.string.generic_keep),
            rightButtonText = stringResource(R.string.generic_discard),
            onRightClick = ::onConfirmClick,
            onLeftClick = { isDialogVisible = false }
        )
    }

    // Any result not handled below, including null and Success, falls through to the selection
    // list.
    when (result) {
        is ViewModelResult.Processing -> {
            ProgressScreen(
                title = stringResource(R.string.camera_settings_finalize_integration),
                message = stringResource(R.string.generic_menu_pairing_loader_text),
                showBackButton = false,
            )
        }

        is ViewModelResult.Failure -> {
            // A null onRetry becomes a no-op, so the retry button stays shown but does nothing.
            ErrorScreen(
                onBackPressed = ::showErrorDialog,
                title = stringResource(R.string.add_camera_no_devices_title),
                message = stringResource(R.string.doorbell_failed_integration_paragraph),
                showTopBar = true,
                showCloseButton = false,
                showSecondaryButton = false,
                buttonText = stringResource(R.string.error_screen_back_to_dashboard_button_title),
                onRetry = onRetry ?: {},
            )
        }


        else -> {
            // allCameras is a List<Doorbell> passed where List<AAEDevice> is expected, which
            // compiles only because Doorbell is an AAEDevice.
            SelectCamerasScreenContent(
                multiSelect = multiSelect,
                title = title,
                allSelectable = allSelectable,
                messageRes = messageRes,
                titleRes = titleRes,
                onBackClick = onBackPressed,
                onConfirm = onConfirmButton,
                allCameras = allCameras,
                selectedCameras = selectedCameras,
            )
        }
    }

    // Registered for every state except empty, and it calls onBackPressed directly, without the
    // unsaved-changes dialog.
    BackHandler {
        onBackHandled()
    }
}

/**
 * Selection list with two modes. With multiSelect true it shows radio items backed by selectedId
 * and confirms a one-element list. Otherwise it shows checkboxes backed by selectedIds and
 * confirms that list.
 */
@Composable
fun SelectCamerasScreenContent(
    multiSelect: Boolean,
    title: String?,
    allSelectable: Boolean,
    messageRes: Int,
    titleRes: Int,
    allCameras: List<AAEDevice>,
    selectedCameras: List<String>,
    onBackClick: () -> Unit,
    onConfirm: (deviceIds: List<String>) -> Unit,
) {
    // Keyed on allCameras, so a new, unequal camera list drops the user's picks and starts again
    // from selectedCameras.
    var selectedIds by remember(
        key1 = allCameras
    ) { mutableStateOf(selectedCameras) }

    // Unkeyed, so it keeps its first value across camera list changes. The start value is the
    // first preselected id, else the first camera's id, else an empty string. Example:
    // selectedCameras = [] and cameras [a, b] starts at "a".
    var selectedId by remember {
        mutableStateOf(
            when {
                selectedCameras.isNotEmpty() -> selectedCameras.first()
                allCameras.isNotEmpty() -> allCameras.first().getID()
                else -> ""
            }
        )
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = title ?: stringResource(
                            if (multiSelect) R.string.select_all_cameras_title_default else R.string.select_camera_title
                        ),
                        iconResId = Icons.ARROW_LEFT.resId,
                        onIconClick = onBackClick
                    )
                },
                bottomBar = {
                    PelneTroButtonDock {
                        // The button label comes from titleRes. In radio mode it is always
                        // enabled, since selectedId always holds a value. In checkbox mode it
                        // needs at least one ticked camera.
                        PelneTroPrimaryButton(
                            title = stringResource(titleRes),
                            enabled = selectedIds.isNotEmpty() || multiSelect,
                            onClick = {
                                if (multiSelect) {
                                    // Radio mode reads selectedId, never selectedIds.
                                    onConfirm(listOf(selectedId))
                                } else {
                                    onConfirm(selectedIds)
                                }
                            }
                        )
                    }
                },
                content = { paddingValues ->
                    LazyColumn(
                        modifier = Modifier.padding(paddingValues),
                    ) {
                        item {
                            PelneTroVerticalSpacer28()
                            PelneTroParagraphMediumText(
                                Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                                messageRes
                            )
                            PelneTroVerticalSpacer20()
                        }
                        // Each branch is keyed by getID(). Lazy list keys must be unique, so every
                        // camera needs a distinct id.
                        if (multiSelect) {
                            items(allCameras, key = { device -> device.getID() }) { device ->
                                PelneTroRadioItem(
                                    title = device.getName().orEmpty(),
                                    checked = selectedId == device.getID(),
                                    onSelect = { selectedId = device.getID() },
                                )
                            }
                        } else {
                            item {
                                // Shown only when allSelectable is set and there are at least two
                                // cameras. The item is still emitted, empty, otherwise.
                                if (allSelectable && allCameras.size > 1) {
                                    PelneTroCheckboxItem(
                                        title = stringResource(R.string.camera_selection_all),
                                        checkboxState = if (selectedIds.size == allCameras.size) CheckboxState.CHECKED else CheckboxState.UNCHECKED,
                                        onCheckedChange = { checkboxState ->
                                            if (checkboxState == CheckboxState.UNCHECKED) {
                                                // The handler treats the state it receives as the
                                                // current one, so UNCHECKED selects every camera and
                                                // CHECKED clears them. Example: cameras [a, b, c]
                                                // with [a] ticked shows UNCHECKED, and a tap gives
                                                // [a, b, c], which then matches the size and shows
                                                // CHECKED.
                                                selectedIds = allCameras.map { it.getID() }
                                            } else if (checkboxState == CheckboxState.CHECKED) {
                                                selectedIds = emptyList()
                                            }
                                        },
                                    )
                                }
                            }
                            // Non-Doorbell devices get no location text and a question-mark icon,
                            // and so does a Doorbell whose icon is null.
                            items(allCameras, key = { device -> device.getID() }) { device ->
                                PelneTroLargeIconCheckboxItem(
                                    leadingText = device.getName(),
                                    trailingText = (device as? Doorbell)?.locationName,
                                    icon = (device as? Doorbell)?.icon?.resId ?: Icons.QUESTION_MARK_CIRCLE.resId,
                                    checkboxValue = if (selectedIds.contains(device.getID())) CheckboxState.CHECKED else CheckboxState.UNCHECKED,
                                    onStateChange = { checkboxState ->
                                        if (checkboxState == CheckboxState.CHECKED) {
                                            // As with the select-all row, the received state is
                                            // the current one. CHECKED removes the id, UNCHECKED
                                            // adds it, so a camera is never added twice.
                                            selectedIds = selectedIds - device.getID()
                                        } else if (checkboxState == CheckboxState.UNCHECKED) {
                                            selectedIds = selectedIds + device.getID()
                                        }
                                    },
                                )
                            }
                        }
                    }
                },
            )
        }
    }
}
