/*
 * Shows the window-actuator devices (a hub, remotes and actuators) as a tappable settings list,
 * loading them from the view model on first composition. Each viewState value the model emits is
 * routed to handleProcessing, handleSuccess or handleFailure. Those handlers write into state
 * holders remembered by the screen, which drive the UI: a spinner while loading, otherwise the
 * device list or an empty view. A success banner after a device reset and a retryable network
 * error screen are declared beside the list, and leaving composition calls model.reset().
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.GetWindowDevicesError
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuator
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemote
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModelFactory
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.listItem.PelneTroLargeIconListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The model comes from Hilt through the assisted factory's create(). The value argument is turned
 * into the banner's background Color. onBack serves both the top bar arrow and the error screen's
 * back action.
 */
@Composable
fun WADevicesSettingsScreen(
    systemId: String,
    value: Int,
    model: WADeviceSettingsViewModel = hiltViewModel(
        creationCallback = { factory: WADeviceSettingsViewModelFactory -> factory.create() }
    ),
    controller: NavController = rememberNavController(),
    onBack: () -> Unit = { }
) {
    // These two are written together by handleSuccess's delayed coroutine, and the banner's
    // onDismiss clears successBanner again.
    val successBanner = remember { mutableStateOf(false) }
    val resetName = remember { mutableStateOf("") }

    val viewState = model.viewState.collectAsState()
    val scope = rememberCoroutineScope()

    val networkError = remember { mutableStateOf(false) }

    // Starts true so the spinner shows before the first result arrives. Only handleSuccess (on a
    // devices result) and handleFailure set it back to false.
    val loading = remember { mutableStateOf(true) }

    // A placeholder hub with empty fields until real data arrives. neverEqualPolicy makes every
    // write to hub.value notify readers, even when the new hub equals the old one.
    val hub = remember {
        val hubLocation = UniversalDeviceLocation("", "")
        mutableStateOf(
            WindowActuatorHub(
                "",
                "",
                "",
                hubLocation,
                "", null
            ),
            neverEqualPolicy()
        )
    }

    val remotes = remember { mutableStateOf<List<WindowActuatorRemote>>(emptyList()) }
    val actuators = remember { mutableStateOf<List<WindowActuatorActuator>>(emptyList()) }

    // Readers recompose only when this boolean flips, not on every hub write. It stays false while
    // the placeholder above is held.
    val hasHub = remember { derivedStateOf { hub.value.hubId != "" } }

    // The Unit key runs this once each time the screen enters composition. Later reloads come only
    // from the error screen's retry button.
    LaunchedEffect(key1 = Unit) {
        model.getWindowActuatorInfo()
    }

    // Restarts whenever viewState.value changes by equality. An equal consecutive state does not
    // re-run the handlers. The handlers do not suspend, so each run finishes at once.
    LaunchedEffect(key1 = viewState.value) {
        when (val state = viewState.value) {
            is ViewModelResult.Processing -> handleProcessing(loading, state)
            is ViewModelResult.Success -> handleSuccess(scope, loading, hub, remotes, actuators, model, resetName, successBanner, state)
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${state.error}")
                handleFailure(loading, networkError, state)
            }
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { SettingTopBar { onBack() } },
                content = { paddingValues ->
                    if (loading.value) {
                        // While loading, a centred spinner replaces the whole list area, so stale
                        // rows are never shown under it.
                        Column(
                            modifier = Modifier.padding(paddingValues).fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            ProgressSpinnerModalDefaultText()
                        }
                    } else {
                        // The Box lets NoDevicesView occupy the same area as the list, drawn over
                        // it.
                        Box(
                            modifier = Modifier,
                            contentAlignment = Alignment.TopStart
                        ) {
                            LazyColumn(
                                modifier = Modifier
                                    .padding(paddingValues)
                                    .fillMaxSize()
                            ) {
                                // Rows appear in a fixed order: the hub first (if any), then all
                                // remotes, then all actuators.
                                if (hasHub.value) {
                                    item {
                                        // The subtitle falls back to a generic location string
                                        // when there is no location name. Tapping navigates to a
                                        // route built from the hub's ID.
                                        PelneTroLargeIconListItem(
                                            title = hub.value.hubName,
                                            subtitle = hub.value.location?.locationName ?: stringResource(
                                                R.string.WA_settings_location
                                            ),
                                            imageRes = Icons.DEVICE_WA_HUB,
                                            onItemClick = { controller.navigate(route = "HUB_SETTINGS/${hub.value.ID}") }
                                        )
                                    }
                                }

                                // Each remote becomes its own item in list order. Tapping it opens
                                // the route REMOTE_SETTINGS followed by that remote's ID.
                                remotes.value.forEach {
                                    item {
                                        PelneTroLargeIconListItem(
                                            title = it.remoteName,
                                            subtitle = it.location?.locationName ?: stringResource(
                                                R.string.WA_settings_location
                                            ),
                                            imageRes = Icons.DEVICE_WA_REMOTE,
                                            onItemClick = { controller.navigate(route = "REMOTE_SETTINGS/${it.ID}") }
                                        )
                                    }
                                }

                                // Each actuator becomes its own item. Tapping it navigates to
                                // WA_SETTINGS with that actuator's ID.
                                actuators.value.forEach {
                                    item {
                                        PelneTroLargeIconListItem(
                                            title = it.actuatorName,
                                            subtitle = it.location?.locationName ?: stringResource(
                                                R.string.WA_settings_location
                                            ),
                                            imageRes = Icons.DEVICE_WA_CLOSED,
                                            onItemClick = { controller.navigate(route = "WA_SETTINGS/${it.ID}") }
                                        )
                                    }
                                }
                            }

                            // The empty view appears only after loading ends and when all three
                            // sources are empty. For example, a non-network failure on the first
                            // load leaves the placeholder hub and empty lists, so this view shows.
                            if (remotes.value.isEmpty() && actuators.value.isEmpty() && !hasHub.value) {
                                NoDevicesView(
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        }
                    }
                }
            )
        }

        // Shown after a device reset, with the reset device's name
        PelneTroPositiveBanner(
            text = stringResource(2132088030, resetName.value),
            backgroundColor = Color(value),
            isVisible = successBanner.value,
            autoDismiss = true,
            onDismiss = { successBanner.value = false }
        )

        // Visible only while networkError is true. Retry first sets loading so the spinner covers
        // old content, then hides the error and requests again. The new result comes back through
        // the viewState effect. The close callback does nothing.
        ErrorScreen(
            title = stringResource(2132084353),
            description = stringResource(2132086062),
            isVisible = networkError.value,
            showSecondaryButton = false,
            showCloseIcon = false,
            buttonText = stringResource(2132087429),
            onBackClick = onBack,
            onClose = { },
            onButtonClick = {
                loading.value = true
                networkError.value = false
                model.getWindowActuatorInfo()
            }
        )
    }

    // Runs once when the screen leaves composition. It logs at warn level and calls model.reset().
    DisposableEffect(key1 = Unit) {
        onDispose {
            logger.warn("WADevicesSettingsScreen leave composition")
            model.reset()
        }
    }
}

/**
 * Loading is always cleared here. Only a NetworkError cause raises the error screen. Any other
 * cause is just logged, so whatever hub and lists were last shown remain.
 */
private fun handleFailure(
    loading: MutableState<Boolean>,
    networkError: MutableState<Boolean>,
    state: ViewModelResult.Failure<WADeviceSettingsViewModel.ViewState>
) {
    loading.value = false
    if (state.cause is GetWindowDevicesError.NetworkError)
        networkError.value = true
    else logger.warn("viewState failure with no tag in WADevicesSettingsScreen")
}

/**
 * Only the "get_wa_devices" tag turns the spinner on, and this handler never turns it off.
 * Processing states with other tags leave the screen unchanged.
 */
private fun handleProcessing(
    loading: MutableState<Boolean>,
    state: ViewModelResult.Processing<WADeviceSettingsViewModel.ViewState>
) {
    when (state.tag) {
        "get_wa_devices" -> {
            loading.value = true
        }

        else -> logger.debug("tags that do not need to be processed in handleProcessing")
    }
}

private fun handleSuccess(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    hub: MutableState<WindowActuatorHub>,
    remotes: MutableState<List<WindowActuatorRemote>>,
    actuators: MutableState<List<WindowActuatorActuator>>,
    viewModel: WADeviceSettingsViewModel,
    resetName: MutableState<String>,
    successBanner: MutableState<Boolean>,
    state: ViewModelResult.Success<WADeviceSettingsViewModel.ViewState>
) {
    // Only the WindowActuatorDevices view state updates the screen. Other success types leave
    // loading and the lists as they were.
    when (val data = state.value) {
        is WADeviceSettingsViewModel.ViewState.WindowActuatorDevices -> {
            loading.value = false
            // The hub is replaced only when the result carries one, so a result without hubInfo
            // keeps the previous hub and hasHub. Remotes and actuators are always overwritten, so
            // empty lists clear them.
            data.hubInfo?.let {
                hub.value = it
            }
            remotes.value = data.remotesList
            actuators.value = data.devicesList
            // The banner needs both the flag and a non-blank device name. A blank name suppresses
            // it even when the flag is set.
            if (data.shouldShowResetBanner && !data.resetDeviceName.isNullOrBlank()) {
                // Launched in the remembered composition scope rather than the LaunchedEffect's. A
                // following viewState change, which cancels the effect, therefore does not cancel
                // the pending banner; only leaving composition does. After 300 ms it sets the
                // name, shows the banner, then calls resetSuccessBanner on the model.
                scope.launch {
                    delay(300)
                    resetName.value = data.resetDeviceName
                    successBanner.value = true
                    viewModel.resetSuccessBanner()
                }
            }
        }
        else -> {
            logger.debug("Types that do not need to be processed")
        }
    }
}

/**
 * A centred icon above a label. The caller's modifier sets the area it fills, which is full size
 * when used by the screen.
 */
@Composable
fun NoDevicesView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The same iconSizeDp is used for height and width, giving a square icon.
        PelneTroIcon(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .height(iconSizeDp)
                .width(iconSizeDp),
            icon = Icons.DEVICE_WA_GROUP
        )
        // Spaced from the icon by the theme's 24 spacing and centred for multi-line text.
        PelneTroLabelSmallText(
            modifier = Modifier.padding(top = MainTheme.dimens.spacing24),
            text = stringResource(R.string.common_label_no_devices),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * A top bar titled with the devices string, whose back arrow invokes onBack.
 */
@Composable
private fun SettingTopBar(onBack: () -> Unit) {
    PelneTroTopBar(
        title = stringResource(R.string.icon_devices),
        navigationIcon = Icons.ARROW_LEFT.resId,
        onNavigationClick = onBack
    )
}

/**
 * Passes an empty systemId and 0 for value. Every other parameter keeps its default, including the
 * hiltViewModel lookup and a fresh NavController.
 */
@Composable
@Preview
fun WADevicesSettingsScreenPreview() {
    WADevicesSettingsScreen("", 0)
}

/**
 * Shared size for the empty-view icon.
 */
private val iconSizeDp = 72.dp
/**
 * One logger, named after the screen, shared by all functions here.
 */
private val logger: Logger = LoggerFactory.getLogger("WADevicesSettingsScreen")
