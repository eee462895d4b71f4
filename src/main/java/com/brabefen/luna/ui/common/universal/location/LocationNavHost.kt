/*
 * Builds an animated two-screen navigation flow for picking or changing a device location. It
 * starts on the "DEVICE_LOCATION" screen and can push "SUB_CREATE_LOCATION" on top of it. The two
 * public entry points differ in isSelectionMode and in which callbacks they supply. Both feed the
 * private LocationNavHost, which passes everything to defineLocationDestinations to register the
 * two routes. Both screens receive the same UniversalLocationViewModel instance.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.universal.location.viewmodel.UniversalLocationViewModel
import com.brabefen.luna.ui.common.universal.location.viewmodel.UniversalLocationViewModelFactory
import com.brabefen.luna.utils.AuResult
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.pelnetro.design.theme.Icons

/**
 * Change flow: isSelectionMode is false, so shouldShowExtra and showCloseIcon are false. No quit
 * callback is passed, so the quit actions on both screens do nothing. Icon, title and subtitle
 * come from LocationNavHost's defaults. The default model can use houseId and locationId because
 * Kotlin defaults may refer to earlier parameters.
 */
@Composable
fun ChangeLocationNavHost(
    houseId: String,
    locationId: String?,
    controller: NavHostController = rememberAnimatedNavController(),
    model: UniversalLocationViewModel =
        hiltViewModel<UniversalLocationViewModel, UniversalLocationViewModelFactory> { factory ->
            createLocationViewModel(houseId = houseId, locationId = locationId, factory = factory)
        },
    extraResId: Int,
    onSubmit: (suspend (UniversalDeviceLocation) -> AuResult<SuccessResponse>)?,
    onLocationSelected: ((UniversalDeviceLocation) -> Unit)? = null,
    onNavigateBack: () -> Unit,
) = LocationNavHost(
    controller = controller,
    model = model,
    isSelectionMode = false,
    onLocationSelected = onLocationSelected,
    onNavigateBack = onNavigateBack,
    onSubmit = onSubmit,
    extraResId = extraResId,
)

@Composable
fun ChooseLocationNavHost(
    houseId: String,
    controller: NavHostController = rememberAnimatedNavController(),
    model: UniversalLocationViewModel =
        hiltViewModel<UniversalLocationViewModel, UniversalLocationViewModelFactory> { factory ->
            createChooseLocationViewModel(houseId = houseId, factory = factory)
        },
    onAttemptQuitRegistrationClicked: () -> Unit,
    onLocationSelected: (UniversalDeviceLocation) -> Unit,
    onNavigateBack: () -> Unit,
    iconResId: Int? = Icons.ARROW_LEFT.resId,
    title: String? = stringResource(R.string.einrichten),
    subtitle: String? = stringResource(R.string.where_is_it_located),
) = LocationNavHost(
    controller = controller,
    model = model,
    onAttemptQuitRegistrationClicked = onAttemptQuitRegistrationClicked,
    isSelectionMode = true,
    onLocationSelected = onLocationSelected,
    onNavigateBack = onNavigateBack,
    iconResId = iconResId,
    title = title,
    subtitle = subtitle,
)

/**
 * locationId is handed to the factory under the name deviceId; null is passed through unchanged.
 */
private fun createLocationViewModel(
    houseId: String,
    locationId: String?,
    factory: UniversalLocationViewModelFactory,
): UniversalLocationViewModel = factory.create(
    houseId = houseId,
    deviceId = locationId,
)

/**
 * Always creates the model with deviceId null, whatever the caller holds.
 */
private fun createChooseLocationViewModel(
    houseId: String,
    factory: UniversalLocationViewModelFactory,
): UniversalLocationViewModel = factory.create(
    houseId = houseId,
    deviceId = null,
)

/**
 * Registers both routes on builder. The route strings must match the startDestination in
 * LocationNavHost and the target in navigateToCreateLocation.
 */
private fun defineLocationDestinations(
    model: UniversalLocationViewModel,
    onAttemptQuitRegistrationClicked: (() -> Unit)?,
    isSelectionMode: Boolean,
    onLocationSelected: ((UniversalDeviceLocation) -> Unit)?,
    controller: NavHostController,
    onNavigateBack: () -> Unit,
    onSubmit: (suspend (UniversalDeviceLocation) -> AuResult<SuccessResponse>)?,
    extraResId: Int?,
    iconResId: Int?,
    title: String?,
    subtitle: String?,
    builder: NavGraphBuilder,
) {
    // The nullable quit callback is wrapped so the screen always gets a non-null lambda; when the
    // callback is null, invoking the wrapper is a no-op.
    builder.defaultTransitionComposable("DEVICE_LOCATION") {
        StatefulDeviceLocationScreen(
            deviceLocationViewModel = model,
            onAttemptQuitRegistrationClicked = { onAttemptQuitRegistrationClicked?.invoke() },
            shouldShowExtra = isSelectionMode,
            onLocationSelected = onLocationSelected,
            onNavigateToCreateLocationScreen = { navigateToCreateLocation(controller) },
            onNavigateBack = onNavigateBack,
            onSubmit = onSubmit,
            extraResId = extraResId,
            iconResId = iconResId,
            title = title,
            subtitle = subtitle,
        )
    }

    // Both creation and back press pop one entry, returning to "DEVICE_LOCATION" beneath it.
    // Leaving the whole flow happens only through onNavigateBack on the list screen.
    builder.defaultTransitionComposable("SUB_CREATE_LOCATION") {
        StatefulCreateLocationScreen(
            universalLocationViewModel = model,
            onLocationCreated = { controller.popBackStack() },
            onAttemptQuitRegistrationClicked = { onAttemptQuitRegistrationClicked?.invoke() },
            onBackPressed = { controller.popBackStack() },
            showCloseIcon = isSelectionMode,
        )
    }
}

/**
 * A mismatch with the registered "SUB_CREATE_LOCATION" route would make navigate fail at runtime.
 */
private fun navigateToCreateLocation(controller: NavHostController) =
    controller.navigate("SUB_CREATE_LOCATION")

/**
 * The shared host. Its icon, title and subtitle defaults apply only to ChangeLocationNavHost,
 * since ChooseLocationNavHost always passes its own values.
 */
@Composable
private fun LocationNavHost(
    controller: NavHostController,
    model: UniversalLocationViewModel,
    onAttemptQuitRegistrationClicked: (() -> Unit)? = null,
    isSelectionMode: Boolean,
    onLocationSelected: ((UniversalDeviceLocation) -> Unit)? = null,
    onNavigateBack: () -> Unit,
    onSubmit: (suspend (UniversalDeviceLocation) -> AuResult<SuccessResponse>)? = null,
    extraResId: Int? = null,
    iconResId: Int? = Icons.ARROW_LEFT.resId,
    title: String? = stringResource(R.string.einrichten),
    subtitle: String? = stringResource(R.string.where_is_it_located),
) = AnimatedNavHost(
    navController = controller,
    startDestination = "DEVICE_LOCATION",
    modifier = Modifier.fillMaxSize(),
) {
    // this is the NavGraphBuilder receiver of AnimatedNavHost's graph lambda.
    defineLocationDestinations(
        model = model,
        onAttemptQuitRegistrationClicked = onAttemptQuitRegistrationClicked,
        isSelectionMode = isSelectionMode,
        onLocationSelected = onLocationSelected,
        controller = controller,
        onNavigateBack = onNavigateBack,
        onSubmit = onSubmit,
        extraResId = extraResId,
        iconResId = iconResId,
        title = title,
        subtitle = subtitle,
        builder = this,
    )
}
