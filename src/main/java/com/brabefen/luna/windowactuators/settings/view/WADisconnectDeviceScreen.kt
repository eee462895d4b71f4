/*
 * Compose screen that runs a device disconnect for a window actuator or its remote and reacts to
 * the settings view model's results. Each new viewState value is handed to handleProcessing,
 * handleSuccess or handleFailure. These write to the shared allowToCancel and showActionFail state
 * holders, which in turn gate back navigation and the failure banner. A second view model supplies
 * the product image URL for the content. When the screen leaves composition, the settings view
 * model is reset.
 */
package com.brabefen.luna.windowactuators.settings.view

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.FactoryResetError
import com.brabefen.luna.windowactuators.navroute.WADeviceSettingsRoute
import com.brabefen.luna.windowactuators.settings.WADeviceSettingsActivity
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModelFactory
import com.google.accompanist.systemuicontroller.SystemUiController
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WADisconnectDeviceScreen")

/**
 * Every callback defaults to a no-op, so callers (such as the preview) only need to supply
 * deviceId, deviceType and deviceName; navigation after success still happens through controller.
 */
@Composable
fun WADisconnectDeviceScreen(
    navBgColor: Int = android.graphics.Color.TRANSPARENT,
    model: WADeviceSettingsViewModel = hiltViewModel(creationCallback = { factory: WADeviceSettingsViewModelFactory -> factory.create() }),
    deviceId: String,
    deviceType: AAEDeviceType,
    deviceName: String?,
    controller: NavController = rememberNavController(),
    onDisconnectFromRemoteDeviceSettingsPage: () -> Unit = ::onPrimaryNoop,
    onDisconnectFromWADeviceSettingsPage: () -> Unit = ::onTertiaryNoop,
    onFallbackWeb: (Intent) -> Unit = ::onIntentIgnored,
    resourceModel: DeviceResourceViewModel = hiltViewModel(creationCallback = { factory: DeviceResourceViewModelFactory ->
        factory.create(
            when (deviceType) {
                // Only the two window actuator types map to a universal id; any other deviceType
                // passes null to the resource factory.
                AAEDeviceType.WINDOW_ACTUATOR_REMOTE -> UniversalDeviceId.WINDOW_ACTUATOR_REMOTE.value
                AAEDeviceType.WINDOW_ACTUATOR_WA -> UniversalDeviceId.WINDOW_ACTUATOR_ACTUATOR.value
                else -> null
            }
        )
    }),
) {
    val deviceState = model.viewState.collectAsState()
    val showActionFail = remember { mutableStateOf(false) }
    // Not read or written in this function; it is only passed through to DisconnectScreenContent.
    val allowToBack = remember { mutableStateOf(false) }
    // Becomes true when a "disconnect_device_reset" is processing, and false again on a
    // FactoryResetError; while true, back presses are swallowed.
    val allowToCancel = remember { mutableStateOf(false) }
    // Stays empty until a resource Success arrives, and also if mainImageUrls or productImage is
    // null, because orEmpty maps null to "".
    val productImageUrl = remember { mutableStateOf("") }
    val systemUiController = rememberSystemUiController()
    val deviceResourceState = resourceModel.deviceResource.observeAsState()

    // Keyed on controller so the same lambda survives recompositions; it reads allowToCancel when
    // invoked, not when created.
    val onBack: () -> Unit = remember(controller) { { popBackUnlessConfirmed(controller, allowToCancel) } }
    BackHandler(onBack = onBack)

    // Restarts whenever the resource result changes; the initial null value, before any result
    // arrives, also takes the else branch and logs.
    LaunchedEffect(deviceResourceState.value) {
        when (val result = deviceResourceState.value) {
            is ViewModelResult.Success -> {
                productImageUrl.value = result.value.mainImageUrls?.productImage.orEmpty()
            }
            else -> {
                logger.error(" Fail to loaded product image")
            }
        }
    }

    // Registered after the handler above, so while allowToCancel is true this enabled no-op
    // handler receives back presses first and the screen is not popped.
    BackHandler(enabled = allowToCancel.value, onBack = ::onSecondaryNoop)
    // Keyed on the state value, so a handler runs once per distinct result; the same value emitted
    // again does not restart the effect.
    LaunchedEffect(deviceState.value) {
        when (val result = deviceState.value) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
                handleProcessing(allowToCancel, result.tag)
            }
            is ViewModelResult.Success -> {
                handleSuccess(
                    viewModelResult = result,
                    systemUiController = systemUiController,
                    bgColor = navBgColor,
                    deviceType = deviceType,
                    navController = controller,
                    onDisconnectFromRemoteDeviceSettingsPage = onDisconnectFromRemoteDeviceSettingsPage,
                    onDisconnectFromWADeviceSettingsPage = onDisconnectFromWADeviceSettingsPage,
                    onFallbackWeb = onFallbackWeb,
                    model = model,
                )
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${result.error}")
                handleFailure(result, allowToCancel, showActionFail)
            }
        }
    }

    MainTheme {
        Surface(
            modifier = Modifier
                .fillMaxSize(),
        ) {
            // The content receives the same MutableState holders, so it shares the flags that the
            // result handlers change.
            DisconnectScreenContent(
                deviceType,
                controller,
                allowToCancel,
                model,
                deviceId,
                deviceName,
                productImageUrl,
                allowToBack,
            ).renderContent()
        }

        // Only WINDOW_ACTUATOR_WA gets the WA text; the remote and every other type fall to the
        // remote text, and a null name becomes an empty string.
        val text = when (deviceType) {
            AAEDeviceType.WINDOW_ACTUATOR_WA -> stringResource(id = R.string.label_disconnect_fail_wa_banner, (deviceName ?: ""))
            else -> stringResource(id = R.string.label_disconnect_fail_remote_banner, (deviceName ?: ""))
        }

        // Visibility follows showActionFail, and dismissing the banner writes false back through
        // onVisibleChange, so a later FactoryResetError can show it again.
        PelneTroNegativeBanner(
            text = text,
            visible = showActionFail.value,
            color = Color(navBgColor),
            showIcon = true,
            dismissible = true,
            onVisibleChange = { show -> showActionFail.value = show }
        )
    }

    // Unit as key makes this run once per entry into composition; model.reset() is called when the
    // screen is disposed.
    DisposableEffect(key1 = Unit) {
        onDispose {
            model.reset()
        }
    }
}

/**
 * A null tag or any other tag leaves allowToCancel unchanged, so only this one tag blocks back
 * navigation.
 */
private fun handleProcessing(allowToCancel: MutableState<Boolean>, tag: Any?) {
    when (tag) {
        "disconnect_device_reset" -> {
            allowToCancel.value = true
        }
        else -> {
            // In-progress types that do not need to be processed
            logger.debug("In-progress types that do not need to be processed")
        }
    }
}

/**
 * On ResetDeviceSuccess this first recolors the status bar, then calls the callback for the device
 * type, then returns to DEVICE_SETTINGS. Types other than the two actuator types get only the
 * status bar change.
 */
private fun handleSuccess(
    viewModelResult: ViewModelResult.Success<WADeviceSettingsViewModel.ViewState>,
    systemUiController: SystemUiController,
    bgColor: Int,
    deviceType: AAEDeviceType,
    navController: NavController,
    onDisconnectFromRemoteDeviceSettingsPage: () -> Unit,
    onDisconnectFromWADeviceSettingsPage: () -> Unit,
    onFallbackWeb: (Intent) -> Unit,
    model: WADeviceSettingsViewModel
) {
    when (val state = viewModelResult.value) {
        // Handle Factory Reset Success
        is WADeviceSettingsViewModel.ViewState.ResetDeviceSuccess -> {
            systemUiController.setStatusBarColor(Color(bgColor))
            if (deviceType == AAEDeviceType.WINDOW_ACTUATOR_REMOTE) {
                onDisconnectFromRemoteDeviceSettingsPage()
                // Returns true when a DEVICE_SETTINGS entry was on the back stack and everything
                // above it was popped, with that entry kept; returns false and changes nothing
                // when the route is absent.
                val skipWir = navController.popBackStack(
                    route = "DEVICE_SETTINGS",
                    inclusive = false
                )
                if (!skipWir) {
                    // Fallback when DEVICE_SETTINGS was not on the stack: push it and remove the
                    // REMOTE_SETTINGS route and everything above it. getValue throws
                    // NoSuchElementException if routesMap has no entry for the key.
                    navController.navigate(route = "DEVICE_SETTINGS") {
                        // pop up to the device settings route
                        popUpTo(WADeviceSettingsActivity.routesMap.getValue(WADeviceSettingsRoute.REMOTE_SETTINGS)) {
                            // with inclusive pop
                            inclusive = true
                        }
                    }
                }
            }
            if (deviceType == AAEDeviceType.WINDOW_ACTUATOR_WA) {
                onDisconnectFromWADeviceSettingsPage()
                // Same sequence as the remote branch, but the fallback clears back to the
                // WA_SETTINGS route instead.
                val skipWir = navController.popBackStack(
                    route = "DEVICE_SETTINGS",
                    inclusive = false
                )
                if (!skipWir) {
                    navController.navigate(route = "DEVICE_SETTINGS") {
                        // pop up to the device settings route
                        popUpTo(WADeviceSettingsActivity.routesMap.getValue(WADeviceSettingsRoute.WA_SETTINGS)) {
                            // with inclusive pop
                            inclusive = true
                        }
                    }
                }
            }
        }
        // Handle WEB_PAGE Intent
        is WADeviceSettingsViewModel.ViewState.WebPageIntent -> {
            // After the caller receives the intent, the model is reset, which moves viewState away
            // from this WebPageIntent value.
            onFallbackWeb.invoke(state.intent)
            model.reset()
        }
        else -> {
            // Types that do not need to be processed
            logger.debug("Types that do not need to be processed")
        }
    }
}

/**
 * Decides by the type of cause, not by a tag: a FactoryResetError lifts the back-press block and
 * shows the banner, while any other failure is only logged.
 */
private fun handleFailure(
    viewModelResult: ViewModelResult.Failure<*>,
    allowToCancel: MutableState<Boolean>,
    showActionFail: MutableState<Boolean>
) {
    if (viewModelResult.cause is FactoryResetError) {
        allowToCancel.value = false
        showActionFail.value = true
    } else {
        logger.warn("viewState failure with no tag in WADisconnectDeviceScreen")
    }
}

/**
 * Pops only when no reset is being processed; otherwise the back press is consumed and nothing
 * happens.
 */
private fun popBackUnlessConfirmed(controller: NavController, allowToCancel: MutableState<Boolean>) {
    if (!allowToCancel.value) {
        controller.popBackStack()
    }
}

@Composable
@Preview
fun WADisconnectDeviceScreenPreview() {
    // Relies on the default hiltViewModel and no-op parameters, so the preview passes only the
    // three values without defaults.
    WADisconnectDeviceScreen(
        deviceId = "H2L999999",
        deviceType = AAEDeviceType.WINDOW_ACTUATOR_WA,
        deviceName = "PreviewName"
    )
}

/**
 * Default for onDisconnectFromRemoteDeviceSettingsPage; like the three functions below, it exists
 * so the parameters can default to a function reference.
 */
private fun onPrimaryNoop() {
    // Noop
}

private fun onSecondaryNoop() {
    // Noop
}

private fun onTertiaryNoop() {
    // Noop
}

/**
 * Default for onFallbackWeb; it ignores the intent it receives.
 */
private fun onIntentIgnored(intent: Intent) {
    // A noop function which takes a single argument
}
