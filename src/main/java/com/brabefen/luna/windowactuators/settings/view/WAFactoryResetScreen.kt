/*
 * Shows the factory reset screen for the window actuator hub and turns two view model streams into
 * local UI flags. One effect fills the product image URL from the hub's device resource. The other
 * reacts to the settings view model's Processing, Success and Failure results. While a reset
 * tagged "factory_reset" runs, it locks actions and back navigation. Afterwards it calls the
 * matching owner callback or raises an error banner. The flag holders themselves, not their
 * values, are handed to factoryResetContent, so that content can read and write the same state.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.FactoryResetError
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModelFactory
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WAFactoryResetScreen")

/**
 * Both view models default to Hilt instances: the settings one from its factory with no arguments,
 * the resource one keyed by the hub's universal device id. color is an ARGB Int used only for the
 * banner background. Exactly one callback runs after a successful reset, chosen by which success
 * state arrives.
 */
@Composable
fun WAFactoryResetScreen(
    model: WADeviceSettingsViewModel = hiltViewModel(creationCallback = { factory: WADeviceSettingsViewModelFactory ->
        factory.create()
    }),
    resourceModel: DeviceResourceViewModel = hiltViewModel(creationCallback = { factory: DeviceResourceViewModelFactory ->
        factory.create(UniversalDeviceId.WINDOW_ACTUATOR_HUB.value)
    }),
    controller: NavController = rememberNavController(),
    color: Int,
    productName: String = "",
    onOwnHouse: () -> Unit = {},
    onNotOwnHouse: () -> Unit = {}
) {
    // Read through .value in the effect below, so each new emission restarts that effect.
    var viewState = model.viewState.collectAsState()
    // These holders are kept with remember, so they survive recomposition but are lost when the
    // activity is recreated.
    var showBanner = remember { mutableStateOf(false) }
    var actionEnabled = remember { mutableStateOf(true) }
    var successShown = remember { mutableStateOf(false) }
    // Set only when a HasLinkedLock success arrives and never cleared in this screen.
    var hasLinkedLock = remember { mutableStateOf(false) }
    var factoryResetProcessing = remember { mutableStateOf(false) }
    var productImageUrl = remember { mutableStateOf("") }
    // Null until the LiveData first emits; that null falls into the else branch below and logs an
    // error.
    val deviceResourceState by resourceModel.deviceResource.observeAsState()
    // Block back navigation while a factory reset is running
    BackHandler(
        enabled = factoryResetProcessing.value,
        onBack = { }
    )
    LaunchedEffect(deviceResourceState) {
        when (val result = deviceResourceState) {
            is ViewModelResult.Success -> {
                // A missing mainImageUrls or productImage leaves the URL empty rather than null.
                productImageUrl.value = result.value.mainImageUrls?.productImage ?: ""
            }

            else -> {
                logger.error(" Fail to loaded product image")
            }
        }
    }
    // Restarts only when the key changes by equals, so an equal result arriving again does not
    // rerun the callbacks.
    LaunchedEffect(viewState.value) {
        val state = viewState.value
        when (state) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
                // Only this tag locks the screen; Processing with any other tag leaves every flag
                // as it was.
                if (state.tag == "factory_reset") {
                    factoryResetProcessing.value = true
                    actionEnabled.value = false
                } else {
                    logger.debug("Processing with no tag")
                }
            }

            is ViewModelResult.Success -> {
                // Both reset successes clear the lock before navigating, so the flags are
                // consistent if the callback is a no-op.
                when (val value = state.value) {
                    is WADeviceSettingsViewModel.ViewState.NotOwnHouseFactoryResetSuccess -> {
                        factoryResetProcessing.value = false
                        actionEnabled.value = true
                        onNotOwnHouse()
                    }

                    is WADeviceSettingsViewModel.ViewState.OwnHouseFactoryResetSuccess -> {
                        factoryResetProcessing.value = false
                        actionEnabled.value = true
                        onOwnHouse()
                    }

                    is WADeviceSettingsViewModel.ViewState.HasLinkedLock -> {
                        hasLinkedLock.value = true
                    }

                    else -> logger.debug("Types that do not need to be processed")
                }
            }

            is ViewModelResult.Failure -> {
                logger.error("view model fail ${state.error}")
                // Dispatches on the cause, not the error text. Only the three reset error types
                // unlock actions and show the banner; any other cause only logs, leaving the flags
                // unchanged.
                when (state.cause) {
                    is FactoryResetError.FetchConnectedLockException,
                    is FactoryResetError.FactoryResetHubError,
                    is FactoryResetError.ResetError -> {
                        factoryResetProcessing.value = false
                        actionEnabled.value = true
                        showBanner.value = true
                    }

                    else -> logger.error("Failure with no tag")
                }

            }
        }
    }
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            factoryResetContent(
                controller,
                factoryResetProcessing,
                actionEnabled,
                model,
                productName,
                productImageUrl,
                successShown,
                hasLinkedLock
            )
        }
        // onDismiss writes back whatever Boolean the banner reports, so the banner hides itself.
        // It reappears only on a later failure with one of the three causes.
        PelneTroNegativeBanner(
            message = stringResource(id = R.string.banner_message_generic_move),
            showBanner = showBanner.value,
            backgroundColor = Color(color),
            showIcon = true,
            showCloseButton = true,
            onDismiss = {
                showBanner.value = it
            }
        )
    }
}

@Preview
@Composable
fun WAFactoryResetScreenPreview() {
    // Relies on the default Hilt view models and a fresh NavController, so only color must be
    // given.
    WAFactoryResetScreen(
        color = 0
    )
}

/**
 * Passes a back arrow icon only when shouldDisplayBackButton is true and null otherwise. onBack is
 * forwarded either way.
 */
@Composable
private fun SettingTopBar(
    onBack: () -> Unit,
    title: String = "",
    shouldDisplayBackButton: Boolean = true
) {
    PelneTroTopBar(
        title = title,
        navigationIcon = if (shouldDisplayBackButton) Icons.ARROW_LEFT.resId else null,
        onBackClick = onBack
    )
}
