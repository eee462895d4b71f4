/*
 * Shows the keypad settings screen for one device: three switches, links to emergency credentials
 * and disconnect, device details, battery level and a troubleshooting link. Content gets a view
 * model built from the device address and collects two streams from it: viewState, the result of
 * the latest request, and cachedSettings, the last known settings. Each switch tap or retry clears
 * the overlay flags, shows a spinner, stamps the time and calls the view model. The effect keyed
 * on viewState then resyncs the switches, opens an error dialog chosen by error code or starts the
 * troubleshooting activity, and hides the spinner no sooner than the minimum duration after the
 * stamp.
 */
package com.brabefen.luna.ui.settings.keypad

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.keypad.components.BleConnectionFailedDialog
import com.brabefen.luna.ui.settings.keypad.viewmodel.MercurySettingsViewModel
import com.brabefen.luna.ui.settings.keypad.viewmodel.MercurySettingsViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer32
import com.pelnetro.design.composables.PelneTroVerticalSpacer96
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroCompactSwitchItem
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Milliseconds. It is compared against differences of System.currentTimeMillis and passed to
 * delay, so the spinner stays up at least this long after a request starts.
 */
const val SPINNER_MINIMUM_DISPLAY_DURATION = 500L

/**
 * Used only when a retry is confirmed while the view state is not a Failure.
 */
private val log: Logger = LoggerFactory.getLogger("MercurySettingsScreen")

/**
 * Wraps the content in the theme, a full-size surface and a scaffold whose top bar calls onBack.
 * The two navigation callbacks are built here, so Content only raises events. The
 * emergency-credentials route carries deviceAddress, while disconnect goes to a fixed route
 * string.
 */
@Composable
fun MercurySettingsScreen(
    deviceAddress: String = "",
    navController: NavController = rememberNavController(),
    onBack: () -> Unit = {}
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { SettingTopBar(onBack) }
            ) { paddingValues ->
                Content(
                    modifier = Modifier.padding(paddingValues),
                    deviceAddress = deviceAddress,
                    onManageEmergencyCredentialsClick = {
                        navController.navigate(Screen.EmergencyCredentialsList(deviceAddress).route)
                    },
                    onDisconnectClick = { navController.navigate("DISCONNECT_KEYPAD") }
                )
            }
        }
    }
}

/**
 * Top bar with the screen title and a back arrow that calls onBack.
 */
@Composable
@Suppress("FunctionName", "FunctionNaming")
private fun SettingTopBar(onBack: () -> Unit) =
    PelneTroTopBar(
        title = stringResource(id = R.string.mercury_settings),
        navigationIcon = Icons.ARROW_LEFT.resId,
        onNavigationClick = onBack
    )

/**
 * Holds all screen state: three switch values seeded from cachedSettings, the start time of the
 * last request (0 when none), and three overlay flags. The switch values are written on tap before
 * the request finishes and are overwritten from cachedSettings when a matching Success arrives.
 * They use remember, not rememberSaveable, so after recreation they restart at false until
 * cachedSettings seeds them again.
 */
@Composable
@Suppress("FunctionName", "FunctionNaming")
private fun Content(
    modifier: Modifier = Modifier,
    deviceAddress: String,
    onManageEmergencyCredentialsClick: () -> Unit,
    onDisconnectClick: () -> Unit
) {
    // Captured here because it is also needed outside composition, to start the troubleshooting
    // activity and to resolve the battery level text.
    val context = LocalContext.current

    // The factory receives deviceAddress, so the view model works on the device this screen was
    // opened for.
    val viewModel = hiltViewModel<MercurySettingsViewModel, MercurySettingsViewModelFactory> { factory ->
        factory.create(deviceAddress)
    }

    // Until the first emission the state counts as processing, so every switch row shows
    // processing text instead of a switch.
    val state = viewModel.viewState.collectAsState(ViewModelResult.Processing.forInitialization())
    // Holds an empty KeypadSettingsViewData until the view model emits. It also feeds the device
    // details, the battery row and the lock name in the dialogs.
    val cachedSettings = viewModel.cachedSettings.collectAsState(
        MercurySettingsViewModel.ViewState.KeypadSettingsViewData()
    )

    // Local copies of the switch states; a tap sets them at once so the switch moves before the
    // device answers.
    val keypadEnabled = remember { mutableStateOf(false) }
    val oneTouchLockEnabled = remember { mutableStateOf(false) }
    val powerSavingModeEnabled = remember { mutableStateOf(false) }

    // Wall-clock start of the current request in ms. A value of 0 means none, which makes the
    // elapsed time in the effect below large and hides the spinner at once.
    val lastUpdateTimestamp = remember { mutableStateOf(0L) }
    val showSpinner = remember { mutableStateOf(false) }
    val showUpdateSettingsError = remember { mutableStateOf(false) }
    val showBleConnectError = remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()

    // Seeds the switches again whenever the cached settings value changes, discarding any tapped
    // value that was not yet confirmed.
    LaunchedEffect(cachedSettings.value) {
        keypadEnabled.value = cachedSettings.value.enabledKeypad
        oneTouchLockEnabled.value = cachedSettings.value.enabledOneTouchLock
        powerSavingModeEnabled.value = cachedSettings.value.enabledPowerSavingMode
    }

    // Restarts on each new viewState; a state equal to the previous one does not restart it.
    LaunchedEffect(state.value) {
        when (val result = state.value) {
            is ViewModelResult.Success -> {
                // Only the three Enabled results resync the switches. KeypadSettingsViewModelData
                // does nothing here, and the rows show processing text for it instead.
                when (result.value) {
                    is MercurySettingsViewModel.ViewState.TroubleshootingIntent -> {
                        // Runs once per distinct TroubleshootingIntent state, using the
                        // composition's context.
                        context.startActivity(
                            result.value.intent
                        )
                    }
                    is MercurySettingsViewModel.ViewState.EnabledKeypad,
                    is MercurySettingsViewModel.ViewState.EnabledOneTouchLock,
                    is MercurySettingsViewModel.ViewState.EnabledPowerSavingMode -> {
                        // Takes the values from cachedSettings rather than from the result, so the
                        // switches show what the cache holds after the update, not what the user
                        // tapped.
                        keypadEnabled.value = cachedSettings.value.enabledKeypad
                        oneTouchLockEnabled.value = cachedSettings.value.enabledOneTouchLock
                        powerSavingModeEnabled.value = cachedSettings.value.enabledPowerSavingMode
                    }
                    is MercurySettingsViewModel.ViewState.KeypadSettingsViewModelData -> {
                    }
                }
            }
            is ViewModelResult.Failure -> {
                // Clears every overlay before picking one, so only one dialog is shown.
                resetUpdateFlags(showSpinner, showUpdateSettingsError, showBleConnectError)
                // Codes 0 and 1 open the BLE dialog. Any other code opens the update-error dialog,
                // including the codes the retry below handles.
                when (result.suplErrCode) {
                    // connection errors
                    0, 1 -> {
                        showBleConnectError.value = true
                    }
                    else -> {
                        showUpdateSettingsError.value = true
                    }
                }
            }
            else -> {
                // nothing to do while processing
            }
        }

        // This block runs after every new state, whatever its type, including Processing and
        // Failure.
        val currentSpinningTime = System.currentTimeMillis()
        val lastSpinTime = lastUpdateTimestamp.value
        // Example: a request stamped at 10000 with a state arriving at 10200 gives a difference of
        // 200, so the spinner hides after 300 more ms. With the stamp at 0 the difference is the
        // whole epoch time, so the spinner hides now.
        val spinningTimeDiff = currentSpinningTime - lastSpinTime

        // keep the spinner visible for at least SPINNER_MINIMUM_DISPLAY_DURATION before hiding it
        if (spinningTimeDiff < SPINNER_MINIMUM_DISPLAY_DURATION) {
            // Launched in the composition scope rather than in the effect, so the delayed hide
            // still runs if a newer state restarts this effect.
            scope.launch {
                delay(SPINNER_MINIMUM_DISPLAY_DURATION - spinningTimeDiff)

                // Resets the stamp so that a later state arriving without a new request hides the
                // spinner at once.
                lastUpdateTimestamp.value = 0L
                showSpinner.value = false
            }
        } else {
            lastUpdateTimestamp.value = 0L
            showSpinner.value = false
        }
    }

    // Scrollable column; every row reads the state values above, so a change to any of them
    // recomposes it.
    Column(modifier = modifier.verticalScroll(rememberScrollState())) {
        PelneTroSectionHeader(title = stringResource(id = R.string.mercury_keypad_settings))

        // All three switch rows share the same viewState. A Failure from any request turns every
        // row into a retry row, and each row's retry reads all settings again with getSetting.
        CompactSwitchListItem(
            title = stringResource(id = R.string.mercury_settings_enable_keypad),
            checked = keypadEnabled.value,
            state = state.value,
            tag = "enableKeypadSwitch",
            onCheckedChange = {
                resetUpdateFlags(showSpinner, showUpdateSettingsError, showBleConnectError)
                showSpinner.value = true
                lastUpdateTimestamp.value = System.currentTimeMillis()
                keypadEnabled.value = it
                viewModel.setKeypadUnlock(it)
            },
            onConnectionFailure = {
                resetUpdateFlags(showSpinner, showUpdateSettingsError, showBleConnectError)
                showSpinner.value = true
                lastUpdateTimestamp.value = System.currentTimeMillis()
                viewModel.getSetting()
            }
        )

        // Same flow as the keypad row: clear the overlays, show the spinner, stamp the time, set
        // the local value, then call setKeypadOneTouchLock.
        CompactSwitchListItem(
            title = stringResource(id = R.string.mercury_settings_one_touch_lock),
            checked = oneTouchLockEnabled.value,
            state = state.value,
            tag = "oneTouchLockSwitch",
            onCheckedChange = {
                resetUpdateFlags(showSpinner, showUpdateSettingsError, showBleConnectError)
                showSpinner.value = true
                lastUpdateTimestamp.value = System.currentTimeMillis()
                oneTouchLockEnabled.value = it
                viewModel.setKeypadOneTouchLock(it)
            },
            onConnectionFailure = {
                resetUpdateFlags(showSpinner, showUpdateSettingsError, showBleConnectError)
                showSpinner.value = true
                lastUpdateTimestamp.value = System.currentTimeMillis()
                viewModel.getSetting()
            }
        )

        // Uses the full-size list item so the description can show under the title; otherwise it
        // behaves like the rows above.
        SwitchListItem(
            title = stringResource(id = R.string.mercury_settings_power_saving_mode),
            description = stringResource(id = R.string.mercury_settings_power_saving_mode_description),
            checked = powerSavingModeEnabled.value,
            state = state.value,
            tag = "powerSavingModeSwitch",
            onCheckedChange = {
                resetUpdateFlags(showSpinner, showUpdateSettingsError, showBleConnectError)
                showSpinner.value = true
                lastUpdateTimestamp.value = System.currentTimeMillis()
                powerSavingModeEnabled.value = it
                viewModel.setKeypadPowerSavingMode(it)
            },
            onConnectionFailure = {
                resetUpdateFlags(showSpinner, showUpdateSettingsError, showBleConnectError)
                showSpinner.value = true
                lastUpdateTimestamp.value = System.currentTimeMillis()
                viewModel.getSetting()
            }
        )

        PelneTroVerticalSpacer32()

        PelneTroSectionHeader(title = stringResource(id = R.string.mercury_emergency_credentials))
        // Navigation only; there is no view model call.
        PelneTroCompactItem(
            title = stringResource(id = R.string.mercury_manage_emergency_credentials),
            onClick = onManageEmergencyCredentialsClick
        )

        PelneTroVerticalSpacer32()

        PelneTroSectionHeader(title = stringResource(id = R.string.mercury_device_details))

        // Both detail rows read straight from cachedSettings, so they show the default data until
        // the first emission.
        PelneTroCompactItem(
            title = stringResource(id = R.string.mercury_device_model),
            trailing = cachedSettings.value.serialNumber
        )
        PelneTroCompactItem(
            title = stringResource(id = R.string.mercury_firmware_version),
            trailing = cachedSettings.value.firmwareVersion
        )

        PelneTroVerticalSpacer32()

        // Icon and text each test the resolved battery level for "Full" and choose their resource
        // from that result.
        PelneTroCompactItem(
            title = stringResource(id = R.string.mercury_battery_level),
            trailing = stringResource(id = getBatteryTextRes(context, cachedSettings)),
            icon = getBatteryIconRes(context, cachedSettings),
            iconColor = MainTheme.colors.contentSecondary
        )

        // Only requests the intent. The activity starts later, when the effect sees a
        // TroubleshootingIntent success.
        PelneTroCompactItem(
            title = stringResource(id = R.string.mercury_troubleshooting_guidelines),
            icon = Icons.SQUARE_ARROW_UP.resId,
            onClick = {
                viewModel.getTroubleshootingIntent()
            }
        )

        PelneTroCompactItem(
            title = stringResource(id = R.string.disconnect),
            onClick = onDisconnectClick
        )

        PelneTroVerticalSpacer96()

        // overlays and dialogs
        if (showSpinner.value) {
            // Modal spinner over the screen, titled with the cached lock name.
            PelneTroProgressSpinnerModal(
                title = stringResource(
                    id = R.string.mercury_lock_processing,
                    cachedSettings.value.lockName
                )
            )
        }

        if (showUpdateSettingsError.value) {
            // Retry sends the current local value of the switch chosen by the failure code again;
            // cancel only closes the dialog.
            UpdateSettingErrorDialog(
                onDismiss = {
                    showUpdateSettingsError.value = false
                },
                onConfirm = {
                    if (showUpdateSettingsError.value) {
                        showUpdateSettingsError.value = false
                    }

                    when (state.value) {
                        is ViewModelResult.Failure -> {
                            // retry the setting whose update failed
                            when ((state.value as ViewModelResult.Failure).suplErrCode) {
                                // Code 2 sends the keypad unlock value again, 3 the one-touch lock
                                // value and 4 the power-saving value; other codes only close the
                                // dialog.
                                2 -> {
                                    resetUpdateFlags(showSpinner, showUpdateSettingsError, showBleConnectError)
                                    showSpinner.value = true
                                    lastUpdateTimestamp.value = System.currentTimeMillis()

                                    // Sends the local value, which holds the user's last tap
                                    // unless cachedSettings or a success has resynced it since.
                                    viewModel.setKeypadUnlock(keypadEnabled.value)
                                }
                                3 -> {
                                    resetUpdateFlags(showSpinner, showUpdateSettingsError, showBleConnectError)
                                    showSpinner.value = true
                                    lastUpdateTimestamp.value = System.currentTimeMillis()

                                    viewModel.setKeypadOneTouchLock(oneTouchLockEnabled.value)
                                }
                                4 -> {
                                    resetUpdateFlags(showSpinner, showUpdateSettingsError, showBleConnectError)
                                    showSpinner.value = true
                                    lastUpdateTimestamp.value = System.currentTimeMillis()

                                    viewModel.setKeypadPowerSavingMode(powerSavingModeEnabled.value)
                                }
                                else -> {
                                }
                            }
                        }
                        else -> {
                            // Reached when the state has changed away from Failure while the
                            // dialog stayed open.
                            log.error("retry failed due to incorrect view state")
                        }
                    }
                }
            )
        }

        if (showBleConnectError.value) {
            // Scanning again re-reads the settings behind the spinner. Dismissing it only closes
            // the dialog.
            BleConnectionFailedDialog(
                lockName = cachedSettings.value.lockName,
                onDismiss = {
                    showBleConnectError.value = false
                },
                onScanAgain = {
                    resetUpdateFlags(showSpinner, showUpdateSettingsError, showBleConnectError)
                    showSpinner.value = true
                    lastUpdateTimestamp.value = System.currentTimeMillis()

                    viewModel.getSetting()
                }
            )
        }
    }
}

/**
 * Maps the resolved battery level to an icon: exactly "Full" gives the full icon, and any other
 * value gives the low icon.
 */
private fun getBatteryIconRes(
    context: Context,
    cachedSettings: State<MercurySettingsViewModel.ViewState.KeypadSettingsViewData>
): Int {
    return when (cachedSettings.value.batteryLevel.resolve(context)) {
        "Full" -> Icons.BATTERY_FULL.resId
        else -> Icons.BATTERY_LOW.resId
    }
}

/**
 * Uses the same test as the icon and returns the full or normal text resource. It is called during
 * composition, so the level is resolved on each recomposition.
 */
private fun getBatteryTextRes(
    context: Context,
    cachedSettings: State<MercurySettingsViewModel.ViewState.KeypadSettingsViewData>
): Int {
    return when (cachedSettings.value.batteryLevel.resolve(context)) {
        "Full" -> R.string.mercury_battery_level_text_full
        else -> R.string.mercury_battery_level_text_normal
    }
}

/**
 * Alert with retry and cancel buttons; the caller decides what each one does.
 */
@Composable
@Suppress("FunctionName", "FunctionNaming")
private fun UpdateSettingErrorDialog(
    onConfirm: () -> Unit = {},
    onDismiss: () -> Unit = {}
) {
    PelneTroAlertDialog(
        title = stringResource(id = R.string.mercury_update_settings_error_title),
        text = stringResource(id = R.string.mercury_update_settings_error_message),
        confirmButtonText = stringResource(id = R.string.common_retry),
        dismissButtonText = stringResource(id = R.string.common_cancel),
        onConfirm = onConfirm,
        onDismiss = onDismiss
    )
}

/**
 * Chooses the row form from the shared request state: processing text while busy, a switch through
 * CompactSwitchOnSuccess on success, and a tappable retry row on failure.
 */
@Composable
@Suppress("FunctionName", "FunctionNaming")
private fun CompactSwitchListItem(
    title: String,
    checked: Boolean,
    state: ViewModelResult<MercurySettingsViewModel.ViewState>,
    tag: String,
    onCheckedChange: (Boolean) -> Unit,
    onConnectionFailure: () -> Unit
) {
    when (state) {
        is ViewModelResult.Processing -> {
            PelneTroCompactItem(
                title = title,
                trailing = stringResource(id = R.string.common_processing)
            )
        }

        is ViewModelResult.Success -> {
            CompactSwitchOnSuccess(title, state, tag, checked, onCheckedChange)
        }

        is ViewModelResult.Failure -> {
            PelneTroCompactItem(
                title = title,
                trailing = stringResource(id = R.string.mercury_settings_retry),
                onClick = onConnectionFailure
            )
        }
    }
}

/**
 * A Success holding KeypadSettingsViewModelData still shows processing text. Any other success
 * shows the switch bound to the local checked value and the tag.
 */
@Composable
@Suppress("FunctionName", "FunctionNaming")
private fun CompactSwitchOnSuccess(
    title: String,
    state: ViewModelResult.Success<MercurySettingsViewModel.ViewState>,
    tag: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    when (state.value) {
        is MercurySettingsViewModel.ViewState.KeypadSettingsViewModelData -> {
            PelneTroCompactItem(
                title = title,
                trailing = stringResource(id = R.string.common_processing)
            )
        }

        else -> {
            PelneTroCompactSwitchItem(
                title = title,
                tag = tag,
                checked = checked,
                onCheckedChange = onCheckedChange
            )
        }
    }
}

/**
 * Makes the same three-way choice as CompactSwitchListItem, using full list items that show an
 * optional description.
 */
@Composable
@Suppress("FunctionName", "FunctionNaming")
private fun SwitchListItem(
    title: String,
    description: String?,
    checked: Boolean,
    tag: String,
    state: ViewModelResult<MercurySettingsViewModel.ViewState>,
    onCheckedChange: (Boolean) -> Unit,
    onConnectionFailure: () -> Unit
) {
    when (state) {
        is ViewModelResult.Processing -> {
            PelneTroListItem(
                title = title,
                description = description,
                trailing = stringResource(id = R.string.common_processing)
            )
        }

        is ViewModelResult.Success -> {
            SwitchOnSuccess(title, description, state, tag, checked, onCheckedChange)
        }

        is ViewModelResult.Failure -> {
            PelneTroListItem(
                title = title,
                description = description,
                trailing = stringResource(id = R.string.mercury_settings_retry),
                onClick = onConnectionFailure
            )
        }
    }
}

/**
 * Makes the same choice as CompactSwitchOnSuccess, but both row forms carry the description.
 */
@Composable
@Suppress("FunctionName", "FunctionNaming")
private fun SwitchOnSuccess(
    title: String,
    description: String?,
    state: ViewModelResult.Success<MercurySettingsViewModel.ViewState>,
    tag: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    when (state.value) {
        is MercurySettingsViewModel.ViewState.KeypadSettingsViewModelData -> {
            PelneTroListItem(
                title = title,
                description = description,
                trailing = stringResource(id = R.string.common_processing)
            )
        }

        else -> {
            PelneTroSwitchItem(
                title = title,
                description = description,
                checked = checked,
                onCheckedChange = onCheckedChange
            )
        }
    }
}

/**
 * Sets all three overlay flags to false. Callers run it first and then set the one overlay they
 * need, so at most one is shown.
 */
private fun resetUpdateFlags(
    showSpinner: MutableState<Boolean>,
    showUpdateSettingsError: MutableState<Boolean>,
    showBleConnectFailure: MutableState<Boolean>
) {
    showSpinner.value = false
    showUpdateSettingsError.value = false
    showBleConnectFailure.value = false
}
