/*
 * Every flag and callback comes from the caller, and the screen only draws them. When the retrieve
 * error is set, it replaces everything else. Otherwise a Scaffold holds the top bar, a bottom dock
 * with Continue and create-custom-location, and a body with an optional banner dialog above either
 * a spinner or the radio list. The save error and quit dialogs are drawn after the Scaffold, so
 * they sit above it. A tapped row is only reported through onSelectLocation, and the caller
 * decides the next selectedLocation.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons

/**
 * Choosing where a device is: the house's locations (one picked), or a new custom location.
 * While the list loads a spinner shows; a list that could not be loaded offers retry; a location
 * that could not be saved says so. In a setup flow the top bar quits (asking first) instead of
 * going back, and the location must be chosen before going on when it is required.
 */
@Composable
fun DeviceLocationScreen(
    bannerState: BannerState,
    iconResId: Int,
    locations: List<UniversalDeviceLocation>,
    selectedLocation: UniversalDeviceLocation?,
    isLocationRequired: Boolean,
    isSaving: Boolean,
    showQuitDialog: Boolean,
    showSaveError: Boolean,
    showRetrieveError: Boolean,
    isLoading: Boolean,
    isSetupFlow: Boolean,
    onSaveErrorDismissed: () -> Unit,
    onQuitSetup: () -> Unit,
    onRetryRetrieveError: () -> Unit,
    onCancelRetrieveError: () -> Unit,
    onCancelLeaving: () -> Unit,
    onBannerDismissed: () -> Unit,
    onBackPressed: () -> Unit,
    onAlertQuit: () -> Unit,
    onSelectLocation: (UniversalDeviceLocation) -> Unit,
    onCreateCustomLocation: () -> Unit,
    onSelectLocationExisting: () -> Unit,
) {
    // This is checked first and returns, so while the list could not be retrieved nothing else is
    // composed, not even the save error or quit dialog, whatever their flags say.
    if (showRetrieveError) {
        ErrorScreen(
            title = stringResource(R.string.settings_device_details_location_title),
            showPrimaryButton = true,
            primaryButtonText = stringResource(R.string.button_retry),
            onPrimaryButtonClick = onRetryRetrieveError,
            showSecondaryButton = true,
            secondaryButtonText = stringResource(R.string.cancel_text),
            onSecondaryButtonClick = onCancelRetrieveError,
        )
        return
    }
    // The back arrow is always shown. The close icon exists only in a setup flow, so onAlertQuit
    // can only be reached there. Continue is enabled when nothing is being saved and either no
    // location is required or one is picked. For example, isSaving false, isLocationRequired true
    // and selectedLocation null gives a disabled Continue, and tapping a row enables it.
    Scaffold(
        topBar = {
            PelneTroTopBar(
                title = stringResource(R.string.settings_device_details_location_title),
                navIcon = Icons.ARROW_LEFT.resId,
                onNavClick = onBackPressed,
                trailingIcon = if (isSetupFlow) Icons.XMARK.resId else null,
                onTrailingClick = onAlertQuit,
            )
        },
        bottomBar = {
            PelneTroDoubleButtonDock(
                primaryButton = {
                    PelneTroPrimaryButton(
                        text = stringResource(R.string.common_button_text_continue),
                        enabled = !isSaving && (!isLocationRequired || selectedLocation != null),
                        onClick = onSelectLocationExisting,
                    )
                },
                secondaryButton = {
                    PelneTroTertiaryButton(text = stringResource(R.string.create_custom_location), onClick = onCreateCustomLocation)
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Any banner other than NO_BANNER is shown as a dialog. BANNER_SUCCESS picks the
            // custom-location text, and BANNER_FAILURE falls to the other string. The dialog stays
            // until onBannerDismissed lets the caller reset bannerState.
            if (bannerState != BannerState.NO_BANNER) {
                PelneTroAlertDialog(
                    text = stringResource(
                        if (bannerState == BannerState.BANNER_SUCCESS) R.string.settings_wa_custom_location_title else R.string.settings_device_details_location_title
                    ),
                    rightButtonText = stringResource(R.string.common_ok),
                    onRightClick = onBannerDismissed,
                )
            }
            // Saving also puts the spinner in place of the list, so no row can be picked while a
            // save runs.
            if (isLoading || isSaving) {
                PelneTroProgressSpinner()
            } else {
                LazyColumn {
                    // A row is checked when it equals selectedLocation by ==, so the picked value
                    // must compare equal to its list entry.
                    items(locations) { location ->
                        PelneTroRadioItem(
                            title = location.locationName,
                            selected = location == selectedLocation,
                            onSelect = { onSelectLocation(location) },
                        )
                    }
                }
            }
        }
    }
    // This stays while showSaveError is true, until onSaveErrorDismissed lets the caller clear it.
    if (showSaveError) {
        PelneTroAlertDialog(
            text = stringResource(R.string.settings_device_details_location_title),
            rightButtonText = stringResource(R.string.common_ok),
            onRightClick = onSaveErrorDismissed,
        )
    }
    // Cancel and quit only call back, and the caller must clear showQuitDialog itself.
    if (showQuitDialog) {
        QuitConfirmationAlertDialog.Compose(
            type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
            onCancel = onCancelLeaving,
            onQuit = onQuitSetup,
        )
    }
}
