/*
 * Builds the Compose screens for creating a location. CreateLocationScreen holds no state of its
 * own beyond focus handling: it takes every value and callback as a parameter and forwards them to
 * CreateLocationScreenContent inside the app theme. StatefulCreateLocationScreen reads the view
 * model's creation state, emits an error screen, a spinner or a one-shot completion effect to
 * match it, and always emits the name input, which sends each entered name back to the view model.
 * CreateLocationTopBar is a standalone bar with a back arrow and a close icon.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.universal.location.viewmodel.UniversalLocationViewModel
import com.brabefen.luna.ui.common.universal.setup.NameInputScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Both the focus requester and the focus flag are remembered here, so they survive recomposition
 * and are handed down as the same instances each time.
 */
@Composable
fun CreateLocationScreen(
    nameValue: String,
    hint: String,
    isNameEnabled: Boolean,
    isLoading: Boolean,
    isProcessing: Boolean,
    showBackDialog: Boolean,
    maxNameLength: Int,
    onQuitDialogClickQuit: () -> Unit,
    onQuitDialogClickCancel: () -> Unit,
    onBackDialogClickExit: () -> Unit,
    onBackDialogClickCancel: () -> Unit,
    onErrorPageClickRetry: () -> Unit,
    onErrorPageClickClose: () -> Unit,
    handleBack: () -> Unit,
    handleQuit: () -> Unit,
    onNameChanged: (String) -> Unit,
    onClickTrailing: () -> Unit,
    onCreateLocation: () -> Unit,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    onFocusChanged: (Boolean) -> Unit = {},
) {
    val focusRequester = remember { FocusRequester() }
    // Passed down as the state object itself, not its value, so the content composable can both
    // read and set it.
    val isFocusRequested = remember { mutableStateOf(false) }

    if (isFocusRequested.value) {
        nameValue.length
    }

    MainTheme {
        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            CreateLocationScreenContent(
                showPelneTroDialog = showBackDialog,
                onErrorClose = onErrorPageClickClose,
                onErrorRetry = onErrorPageClickRetry,
                onTopBarDone = handleQuit,
                onTopBarBack = handleBack,
                showQuitDialog = isProcessing,
                onQuitDismiss = onQuitDialogClickCancel,
                onQuitConfirm = onQuitDialogClickQuit,
                showErrorScreen = isLoading,
                onPelneTroDismiss = onBackDialogClickCancel,
                onPelneTroConfirm = onBackDialogClickExit,
                focusRequester = focusRequester,
                onFocusChanged = onFocusChanged,
                layoutKey = maxNameLength,
                locationName = nameValue,
                onLocationNameChange = onNameChanged,
                isNameEnabled = isNameEnabled,
                interactionSource = interactionSource,
                label = hint,
                onClearClick = onClickTrailing,
                hasFocus = isFocusRequested,
                onSaveClick = onCreateLocation
            )
        }
    }
}

@Composable
fun StatefulCreateLocationScreen(
    universalLocationViewModel: UniversalLocationViewModel,
    onLocationCreated: () -> Unit,
    onAttemptQuitRegistrationClicked: () -> Unit,
    onBackPressed: () -> Unit,
    showCloseIcon: Boolean,
) {
    // This is re-read on every emission, so each change in the view model's state recomposes the
    // whole screen and re-runs the branch selection below.
    val viewState by universalLocationViewModel.createHouseLocationViewState.collectAsState()
    // Remembers the last typed name so the retry button on the failure screen can resend it
    // without asking the user again.
    val inputText = remember { mutableStateOf("") }

    // Only Failure, Processing and Success add anything. Any other state falls through to the
    // empty branch, leaving just the name input.
    when (val result = viewState) {
        is ViewModelResult.Failure -> {
            val msg = stringResource(R.string.error_failed_add_accessory_message)
            // Emitted alongside the NameInputScreen below, not in place of it.
            ErrorScreen(
                errorTitle = stringResource(R.string.error_general_title),
                primaryButtonText = msg,
                secondaryButtonText = stringResource(R.string.close),
                showCloseButton = showCloseIcon,
                showPrimaryButton = true,
                onClose = onAttemptQuitRegistrationClicked,
                onPrimaryButtonClicked = {
                    universalLocationViewModel.createLocationInHouse(inputText.value)
                }
            )
        }

        is ViewModelResult.Processing -> {
            PelneTroProgressSpinnerModal(title = stringResource(R.string.missing_screen_title))
        }

        is ViewModelResult.Success -> {
            // Keyed on Unit, so it runs once while the state stays Success and is not restarted by
            // recomposition. It runs again only after the state leaves Success and later returns
            // to it. It navigates first and then calls clearChangeSaved on the view model.
            LaunchedEffect(Unit) {
                onLocationCreated()
                universalLocationViewModel.clearChangeSaved()
            }
        }

        else -> {}
    }

    // A null icon id is passed when showCloseIcon is false.
    val closeLocationIcon = if (showCloseIcon) {
        Icons.XMARK.resId
    } else null

    // Each name reported here is stored and then immediately passed to createLocationInHouse.
    // mapNotNull drops cached locations that have a null name, so only real names are passed on
    // for comparison.
    NameInputScreen(
        subTitle = "",
        trailingIconResId = closeLocationIcon,
        title = stringResource(R.string.create_location_screen_title),
        onNameChanged = { text ->
            inputText.value = text
            universalLocationViewModel.createLocationInHouse(inputText.value)
        },
        onTrailingClick = onAttemptQuitRegistrationClicked,
        onBackPressed = onBackPressed,
        showBackArrow = true,
        existingNames = universalLocationViewModel.cachedHouseLocations.mapNotNull { it.locationName }
    )
}

/**
 * Uses the same title resource as the stateful screen. It always shows both the back arrow and the
 * close icon, and each icon only calls back to the caller.
 */
@Composable
fun CreateLocationTopBar(
    onNavigationClick: () -> Unit,
    onTrailingClick: () -> Unit,
) {
    PelneTroTopBar(
        title = stringResource(id = R.string.create_location_screen_title),
        navigationIcon = Icons.ARROW_LEFT.resId,
        onNavigationClick = onNavigationClick,
        trailingIcon = Icons.XMARK.resId,
        onTrailingClick = onTrailingClick
    )
}
