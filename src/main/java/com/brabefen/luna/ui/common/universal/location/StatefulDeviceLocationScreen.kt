/*
 * Wraps the stateless DeviceLocationScreen with the picked location, the saving flag and the save
 * error held in remembered state. The flags it does not use (banner, quit dialog, retrieve error,
 * loading) are fixed to off. Continue either hands the location straight on or waits for onSubmit
 * first.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.common.universal.location.viewmodel.UniversalLocationViewModel
import com.brabefen.luna.utils.AuResult
import com.pelnetro.design.theme.Icons
import kotlinx.coroutines.launch

/**
 * The house's locations from [deviceLocationViewModel], one to pick. Going on hands the picked
 * location to [onSubmit] when given (a failed save says so) and then to [onLocationSelected]. In a
 * setup ([shouldShowExtra]) the top bar's close asks the caller to quit.
 */
@Composable
fun StatefulDeviceLocationScreen(
    deviceLocationViewModel: UniversalLocationViewModel,
    onAttemptQuitRegistrationClicked: () -> Unit,
    shouldShowExtra: Boolean,
    onLocationSelected: ((UniversalDeviceLocation) -> Unit)?,
    onNavigateToCreateLocationScreen: () -> Unit,
    onNavigateBack: () -> Unit,
    onSubmit: (suspend (UniversalDeviceLocation) -> AuResult<SuccessResponse>)?,
    extraResId: Int?,
    iconResId: Int?,
    title: String?,
    subtitle: String?,
) {
    // The scope is bound to this composition, so leaving the screen cancels a save in progress and
    // its result is never handled.
    val scope = rememberCoroutineScope()
    // This starts null and isLocationRequired is passed as true, so Continue stays disabled until
    // a row is tapped.
    var selectedLocation by remember { mutableStateOf<UniversalDeviceLocation?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    var showSaveError by remember { mutableStateOf(false) }

    // The list is read from the view model's Compose state, so the screen recomposes when its load
    // finishes. Until then the list shows empty, because isLoading is fixed to false.
    DeviceLocationScreen(
        bannerState = BannerState.NO_BANNER,
        iconResId = iconResId ?: Icons.ARROW_LEFT.resId,
        locations = deviceLocationViewModel.cachedHouseLocations,
        selectedLocation = selectedLocation,
        isLocationRequired = true,
        isSaving = isSaving,
        showQuitDialog = false,
        showSaveError = showSaveError,
        showRetrieveError = false,
        isLoading = false,
        isSetupFlow = shouldShowExtra,
        onSaveErrorDismissed = { showSaveError = false },
        onQuitSetup = onAttemptQuitRegistrationClicked,
        onRetryRetrieveError = {},
        onCancelRetrieveError = {},
        onCancelLeaving = {},
        onBannerDismissed = {},
        onBackPressed = onNavigateBack,
        onAlertQuit = onAttemptQuitRegistrationClicked,
        onSelectLocation = { selectedLocation = it },
        onCreateCustomLocation = onNavigateToCreateLocationScreen,
        onSelectLocationExisting = {
            selectedLocation?.let { location ->
                if (onSubmit == null) {
                    onLocationSelected?.invoke(location)
                } else {
                    scope.launch {
                        // This is set before the suspend call, so Continue is disabled and the
                        // spinner replaces the list, which keeps a second tap from sending another
                        // save.
                        isSaving = true
                        val saved = onSubmit(location)
                        isSaving = false
                        // Any result other than AuResult.Success counts as a failure and shows the
                        // save error. The selection is kept, so Continue can be tried again.
                        if (saved is AuResult.Success) onLocationSelected?.invoke(location) else showSaveError = true
                    }
                }
            }
        },
    )
}
