/*
 * Runs a multi-step hub setup guide in Compose. The screen asks the view model for registration
 * instructions and copies four instruction entries into per-step state. It then reacts to each
 * view state the model emits by changing the step, flagging a permission request, navigating to a
 * named route or calling a host callback. The current step is the shared state: the top-level
 * getters use it to pick the title, description, background image and back icon from the matching
 * entry. Back presses only step back from the third page to the second and from the second to the
 * first, and leaving composition ends page-view analytics on the model.
 */
package com.brabefen.luna.windowactuators.setup.view

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsContent
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsInfo
import com.brabefen.luna.model.deviceResourceModel.ModuleRegisterInstructionsMedia
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.HubScanException
import com.brabefen.luna.windowactuators.model.setup.HubSetupStep
import com.brabefen.luna.windowactuators.model.setup.ScanErrorType
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.LoggerFactory

private val LOG = LoggerFactory.getLogger("WindowActuatorHubSetupGuideScreen")

@Composable
fun WindowActuatorHubSetupGuideScreen(
    model: WindowActuatorSetupHubViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    houseName: String? = null,
    onBackClick: () -> Unit = { },
    onOpenPermissionSetting: () -> Unit = { },
    onWebPageIntent: (Intent) -> Unit = { }
) {
    // Reading state.value below ties the keyed LaunchedEffect to each new value the model emits.
    val state = model.viewState.collectAsState()

    // Keyed on Unit, so the resource is requested once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        model.getRegistrationResource()
    }

    // rememberSaveable keeps the step across configuration changes, while the holders below use
    // plain remember and go back to their defaults; the guide always opens on SETUP_DEVICE_FOUND.
    val step = rememberSaveable { mutableStateOf(HubSetupStep.SETUP_DEVICE_FOUND) }
    val quitDialogShown = remember { mutableStateOf(false) }
    // Each of the four instruction holders starts with an all-empty entry and is replaced only
    // when RegistrationResourceData arrives, so the getters read this entry until loading
    // finishes.
    val deviceFoundInfo = remember {
        mutableStateOf(
            ModuleRegisterInstructionsInfo(
                ModuleRegisterInstructionsMedia("", ""),
                ModuleRegisterInstructionsContent("", "", "", "")
            )
        )
    }
    val removeBatteryInfo = remember {
        mutableStateOf(
            ModuleRegisterInstructionsInfo(
                ModuleRegisterInstructionsMedia("", ""),
                ModuleRegisterInstructionsContent("", "", "", "")
            )
        )
    }
    val pressHubInfo = remember {
        mutableStateOf(
            ModuleRegisterInstructionsInfo(
                ModuleRegisterInstructionsMedia("", ""),
                ModuleRegisterInstructionsContent("", "", "", "")
            )
        )
    }
    val scanInfo = remember {
        mutableStateOf(
            ModuleRegisterInstructionsInfo(
                ModuleRegisterInstructionsMedia("", ""),
                ModuleRegisterInstructionsContent("", "", "", "")
            )
        )
    }
    // Set only when the model emits NeedRequestPermission, then handed to ScaffoldContent along
    // with the launcher.
    val permissionRequested = remember { mutableStateOf(false) }

    // Permission request launcher; the result is handed to the view model.
    val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>> = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // The result maps each requested permission name to whether it was granted.
        model.registerForActivityResult(it)
    }

    // On SETUP_DEVICE_FOUND and SETUP_SCAN the handler only logs, so the step stays the same.
    BackHandler {
        // Back Press
        when (step.value) {
            HubSetupStep.SETUP_REMOVE_BATTERY -> {
                // Back to first page
                step.value = HubSetupStep.SETUP_DEVICE_FOUND
            }
            HubSetupStep.SETUP_PRESS_HUB -> {
                // Back to second page
                step.value = HubSetupStep.SETUP_REMOVE_BATTERY
            }
            else -> LOG.debug("Type that do not need to be handled")
        }
    }

    // Keyed on the current view state, so this block runs again only when a different value
    // arrives, and each navigation fires once per emitted value.
    LaunchedEffect(state.value) {
        when (val viewState = state.value) {
            is ViewModelResult.Success -> {
                when (val viewStateType = viewState.value) {
                    is WindowActuatorSetupHubViewModel.ViewState.RegistrationResourceData -> {
                        // The list must hold at least four entries in a fixed order (0 device
                        // found, 1 remove battery, 2 press hub, 3 scan); a shorter list throws
                        // IndexOutOfBoundsException here.
                        deviceFoundInfo.value = viewStateType.info[0]
                        removeBatteryInfo.value = viewStateType.info[1]
                        pressHubInfo.value = viewStateType.info[2]
                        scanInfo.value = viewStateType.info[3]
                    }
                    is WindowActuatorSetupHubViewModel.ViewState.MultipleHubsData -> {
                        controller.navigate("MULTIPLE_HUBS")
                    }
                    is WindowActuatorSetupHubViewModel.ViewState.SingleHubData -> {
                        // Nothing navigates on this branch. Navigation to a house route happens
                        // only when a later NavigateToHouseCreate, NavigateToHouseSelect or
                        // ContinueWithHouse state reaches this block.
                        model.prepareNavigateToHouse()
                    }
                    is WindowActuatorSetupHubViewModel.ViewState.NeedRequestPermission -> permissionRequested.value =
                        true
                    is WindowActuatorSetupHubViewModel.ViewState.HasPermission -> step.value =
                        HubSetupStep.SETUP_SCAN
                    is WindowActuatorSetupHubViewModel.ViewState.NavigateToHouseCreate ->
                        controller.navigate("CREATE_HOUSE/${false}")
                    is WindowActuatorSetupHubViewModel.ViewState.NavigateToHouseSelect ->
                        controller.navigate("CHOOSE_HOUSE")
                    is WindowActuatorSetupHubViewModel.ViewState.ContinueWithHouse -> {
                        controller.navigate("DEVICE_LOCATION")
                    }
                    is WindowActuatorSetupHubViewModel.ViewState.OpenPermissionSetting -> onOpenPermissionSetting.invoke()
                    is WindowActuatorSetupHubViewModel.ViewState.WebPageIntent -> {
                        onWebPageIntent.invoke(viewStateType.intent)
                        model.reset()
                    }
                    else -> LOG.debug("Types that do not need to be processed")
                }
            }
            is ViewModelResult.Failure -> {
                LOG.error("view model fail ${viewState.error}")
                // Routes are built from the enum name, so a NotHubFound cause navigates to
                // "SCAN_ERROR/NO_FOUND"; any other cause is only logged and the screen stays put.
                when (viewState.cause) {
                    is HubScanException.NotHubFound ->
                        controller.navigate("SCAN_ERROR/${ScanErrorType.NO_FOUND}")
                    is HubScanException.WiFiDisabled ->
                        controller.navigate("SCAN_ERROR/${ScanErrorType.WIFI_DISABLED}")
                    else -> LOG.debug("Types of failures that do not need to be handled")
                }
            }
            is ViewModelResult.Processing -> LOG.debug("Processing")
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // ScaffoldContent receives the MutableState holders themselves, not their current
            // values.
            ScaffoldContent(
                step,
                deviceFoundInfo,
                removeBatteryInfo,
                pressHubInfo,
                scanInfo,
                quitDialogShown,
                onBackClick,
                launcher,
                model,
                houseName,
                permissionRequested
            ).content()
        }
    }

    // Keyed on Unit, so the onDispose block runs once, when the screen leaves composition, and the
    // analytics end call comes after the two log lines.
    DisposableEffect(Unit) {
        this.onDispose {
            LOG.debug("${HubSetupStep.SETUP_DEVICE_FOUND.getAnalyticsScreenName()} onDispose")
            LOG.debug("${step.value} onDispose")
            model.onPageViewAnalyticsEnd()
        }
    }
}

/**
 * Composable because stringResource needs composition. On the device-found step with a house name,
 * the description and the name are formatted into the resource string. If the name or the
 * description is null, the raw description is returned and may itself be null. Example: houseName
 * "Home" and description "X" give the formatted string, while houseName null gives "X".
 */
@Composable
fun getDescriptionText(
    houseName: String?,
    step: MutableState<HubSetupStep>,
    deviceFoundInfo: MutableState<ModuleRegisterInstructionsInfo>,
    removeBatteryInfo: MutableState<ModuleRegisterInstructionsInfo>,
    pressHubInfo: MutableState<ModuleRegisterInstructionsInfo>,
    scanInfo: MutableState<ModuleRegisterInstructionsInfo>
) = when (step.value) {
    HubSetupStep.SETUP_REMOVE_BATTERY -> removeBatteryInfo.value.contents?.description
    HubSetupStep.SETUP_PRESS_HUB -> pressHubInfo.value.contents?.description
    HubSetupStep.SETUP_DEVICE_FOUND -> houseName?.let {
        deviceFoundInfo.value.contents?.description?.let { description ->
            stringResource(
                R.string.window_actuator_setup_device_found_description,
                description,
                it
            )
        }
    } ?: deviceFoundInfo.value.contents?.description
    HubSetupStep.SETUP_SCAN -> scanInfo.value.contents?.description
}

/**
 * Reads the device-found entry on every step, so the message title never changes with the step.
 */
fun getMessageTitle(deviceFoundInfo: MutableState<ModuleRegisterInstructionsInfo>) =
    deviceFoundInfo.value.contents?.messageTitle

/**
 * Returns null when the entry for the current step has no mediaUrls; before loading it returns the
 * placeholder's empty value.
 */
fun getBackgroundImageUrl(
    step: MutableState<HubSetupStep>,
    deviceFoundInfo: MutableState<ModuleRegisterInstructionsInfo>,
    removeBatteryInfo: MutableState<ModuleRegisterInstructionsInfo>,
    pressHubInfo: MutableState<ModuleRegisterInstructionsInfo>,
    scanInfo: MutableState<ModuleRegisterInstructionsInfo>
) = when (step.value) {
    HubSetupStep.SETUP_REMOVE_BATTERY -> removeBatteryInfo.value.mediaUrls?.backgroundImage
    HubSetupStep.SETUP_PRESS_HUB -> pressHubInfo.value.mediaUrls?.backgroundImage
    HubSetupStep.SETUP_DEVICE_FOUND -> deviceFoundInfo.value.mediaUrls?.backgroundImage
    HubSetupStep.SETUP_SCAN -> scanInfo.value.mediaUrls?.backgroundImage
}

/**
 * Only the two middle pages show a back arrow, matching the steps the BackHandler moves back from.
 * The first and scan pages get null, meaning no icon resource id.
 */
fun getBackIconResId(step: MutableState<HubSetupStep>) =
    when (step.value) {
        HubSetupStep.SETUP_REMOVE_BATTERY -> Icons.ARROW_LEFT.resId
        HubSetupStep.SETUP_PRESS_HUB -> Icons.ARROW_LEFT.resId
        HubSetupStep.SETUP_DEVICE_FOUND -> null
        HubSetupStep.SETUP_SCAN -> null
    }

/**
 * Picks the title from the entry matching the current step in the same way the description and
 * background getters do, returning null when that entry has no contents.
 */
fun getTitleText(
    step: MutableState<HubSetupStep>,
    deviceFoundInfo: MutableState<ModuleRegisterInstructionsInfo>,
    removeBatteryInfo: MutableState<ModuleRegisterInstructionsInfo>,
    pressHubInfo: MutableState<ModuleRegisterInstructionsInfo>,
    scanInfo: MutableState<ModuleRegisterInstructionsInfo>
) = when (step.value) {
    HubSetupStep.SETUP_REMOVE_BATTERY -> removeBatteryInfo.value.contents?.title
    HubSetupStep.SETUP_PRESS_HUB -> pressHubInfo.value.contents?.title
    HubSetupStep.SETUP_DEVICE_FOUND -> deviceFoundInfo.value.contents?.title
    HubSetupStep.SETUP_SCAN -> scanInfo.value.contents?.title
}
