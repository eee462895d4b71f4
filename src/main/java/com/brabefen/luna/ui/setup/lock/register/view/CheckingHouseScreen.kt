/*
 * Shows a loading screen while a view model, built for this house only, supplies the house's
 * owners as LiveData, and passes that set to onCompleted once it arrives. The composable observes
 * the LiveData and reacts to each value it emits. Page exposure and duration are logged on resume
 * and pause. Back presses are consumed while the screen is shown.
 */
package com.brabefen.luna.ui.setup.lock.register.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.brabefen.luna.Injector
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.setup.common.deviceSetupAddOwners.DeviceSetupAddOwnersViewModel
import com.brabefen.luna.ui.setup.common.deviceSetupAddOwners.DeviceSetupAddOwnersViewModelFactory

@Composable
fun CheckingHouseScreen(
    houseId: String,
    productImageUrl: String,
    onCompleted: (users: HashSet<User>) -> Unit,
) {
    // Only houseId is given to the factory, and the repository comes from the app entry point
    // instead of being injected by Hilt.
    val viewModel: DeviceSetupAddOwnersViewModel = hiltViewModel { factory: DeviceSetupAddOwnersViewModelFactory ->
        return@hiltViewModel factory.create(
            lockId = null, doorbellId = null, houseId = houseId,
            deviceOwnerRepository = Injector.getAppEntryPoint().deviceSetupAddOwnersRepository(),
        )
    }

    // remember keeps one LiveData across recompositions; without it each recomposition would call
    // getAllOwnerListForDevice again and observe a new source.
    val associatedUsers by remember { viewModel.getAllOwnerListForDevice() }.observeAsState()

    // Keyed on the observed value, so onCompleted runs once for each distinct non-null set; the
    // initial null before the first emission is skipped.
    LaunchedEffect(associatedUsers) {
        associatedUsers?.let { users ->
            onCompleted(users)
        }
    }

    ProgressScreen(
        headerText = stringResource(R.string.check_device_compatibility_loading_screen_header),
        descriptionText = stringResource(R.string.check_device_compatibility_loading_screen_description),
        imageUrl = productImageUrl,
        contentScale = ContentScale.Fit,
    )

    DisposableEffectWithLifecycle(
        onResume = ::logEventsPageExposure,
        onPause = ::logEventsPageDuration,
    )

    // An empty handler consumes back presses, so the user cannot leave while the check runs.
    BackHandler {
        // NO-OP - Back button is disabled
    }
}

// ======================================================
// Analytics helper functions
// ======================================================
fun logEventsPageExposure() {
    SetupDevicesFlowAnalytic.logEventPageStart(
        eventParam = PageTracking.LOADING_PAGE,
        eventID = EventId.CHECKING_HOUSE_LOADING_PAGE,
    )
}

fun logEventsPageDuration() {
    // Uses the same LOADING_PAGE parameter as logEventsPageExposure and differs only in the event
    // id.
    SetupDevicesFlowAnalytic.logEventPageDuration(
        eventParam = PageTracking.LOADING_PAGE,
        eventID = EventId.CHECKING_HOUSE_LOADING_PAGE_DURATION,
    )
}
