/*
 * Opens the fingerprint keypad's settings from an intent that carries a lock id and a serial
 * number, and hosts all of its pages in one Compose navigation graph. onCreate reads both extras
 * and passes them, with finish as the close action, to PandoraSettingsNavHost. The host turns the
 * settings view model's results into page state, a refusal dialog or a read-error snackbar. The
 * reset routes share one activity-wide reset view model. The reset page and the code page each
 * begin a step on it and then open the progress page, which runs that step.
 */
package com.brabefen.luna.ui.settings.keypad.pandora

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.ui.settings.keypad.pandora.model.PandoraSettingsState
import com.brabefen.luna.ui.settings.keypad.pandora.view.ContentScaffold
import com.brabefen.luna.ui.settings.keypad.pandora.view.LoadingScaffold
import com.brabefen.luna.ui.settings.keypad.pandora.view.PandoraBrightnessScreen
import com.brabefen.luna.ui.settings.keypad.pandora.view.PandoraResetCodeScreen
import com.brabefen.luna.ui.settings.keypad.pandora.view.PandoraResetKeypadScreen
import com.brabefen.luna.ui.settings.keypad.pandora.view.PandoraResetProgressScreen
import com.brabefen.luna.ui.settings.keypad.pandora.view.PandoraShortTermSettingScreen
import com.brabefen.luna.ui.settings.keypad.pandora.view.PandoraWakeupDistanceScreen
import com.brabefen.luna.ui.settings.keypad.pandora.viewmodel.PandoraResetViewModel
import com.brabefen.luna.ui.settings.keypad.pandora.viewmodel.PandoraResetViewModelFactory
import com.brabefen.luna.ui.settings.keypad.pandora.viewmodel.PandoraSettingsViewModel
import com.brabefen.luna.ui.settings.keypad.pandora.viewmodel.PandoraSettingsViewModelFactory
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/**
 * The settings of a fingerprint keypad (the device row of such a keypad opens them with its lock's id and its serial
 * number): the settings page, the keypad's own settings pages, and its reset, whose pages share one reset.
 */
@AndroidEntryPoint
class PandoraSettingsActivity : AppCompatActivity() {

    /**
     * createIntent stores both values under the same extras keys that onCreate reads back, so a
     * change to either key must be made on both sides.
     */
    companion object {
        @JvmStatic
        fun createIntent(context: Context, lockId: String, serialNumber: String): Intent =
            Intent(context, PandoraSettingsActivity::class.java)
                .putExtra(LunaIntents.LOCK_EXTRAS_KEY, lockId)
                .putExtra(LunaIntents.KEYPAD_SERIAL_EXTRAS_KEY, serialNumber)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string rather than null, so both view models are still
        // created, with "" as the id or serial.
        val lockId = intent.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY).orEmpty()
        val serialNumber = intent.getStringExtra(LunaIntents.KEYPAD_SERIAL_EXTRAS_KEY).orEmpty()
        setContent {
            MainTheme {
                // finish() is the close action used by the top bar's back arrow, the loading page
                // and the success page's Done button.
                PandoraSettingsNavHost(lockId, serialNumber) { finish() }
            }
        }
    }
}

@Composable
private fun PandoraSettingsNavHost(lockId: String, serialNumber: String, onClose: () -> Unit) {
    val navController = rememberNavController()
    // Made here, so every page of the reset follows the same reset.
    val resetViewModel = hiltViewModel<PandoraResetViewModel, PandoraResetViewModelFactory> { it.create(lockId, serialNumber) }
    // Route names here must match the strings that PandoraSettingsBody and the reset screens pass
    // to navigate.
    NavHost(navController = navController, startDestination = "DEVICE_SETTINGS") {
        composable("DEVICE_SETTINGS") {
            // Inside a route, hiltViewModel is scoped to that route's back stack entry, so this
            // view model lives only while the settings page is on the stack. The reset view model
            // above belongs to the activity instead.
            val viewModel = hiltViewModel<PandoraSettingsViewModel, PandoraSettingsViewModelFactory> {
                it.create(lockId, serialNumber)
            }
            val result = viewModel.viewState.collectAsState()
            val resources = viewModel.resources.collectAsState()
            // These states are remembered in this route and passed down as MutableState, so
            // PandoraSettingsBody writes them directly when the switch flips or the dialog or
            // snackbar closes.
            val state = remember { mutableStateOf(PandoraSettingsState()) }
            val toggleState = remember { mutableStateOf(false) }
            val showDialog = remember { mutableStateOf(false) }
            val showSnackBar = remember { mutableStateOf(false) }
            // The firmware may have changed after an update: the keypad is read again.
            val firmwareUpdateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                viewModel.getSettings()
            }
            // The result is ignored; a launcher is only needed to start the help page.
            val troubleshootingLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

            // A new result re-runs this block. A failure while reading the settings
            // (INITIALIZATION) shows the snackbar with retry. Any other failure, such as a refused
            // switch change, shows the dialog. Processing changes nothing here.
            LaunchedEffect(result.value) {
                when (val value = result.value) {
                    is ViewModelResult.Success -> {
                        state.value = value.value
                        // On each success the switch is set back to the keypad's reported value,
                        // which overrides the optimistic flip made by the switch itself.
                        toggleState.value = value.value.keypadEnabled
                    }
                    is ViewModelResult.Failure -> {
                        if (value.operationType == OperationType.INITIALIZATION) {
                            showSnackBar.value = true
                        } else {
                            showDialog.value = true
                        }
                    }
                    is ViewModelResult.Processing -> {}
                }
            }

            // Only the first read shows the loading page. While a later operation is processing,
            // the content stays on screen.
            val loading = result.value.let { it is ViewModelResult.Processing && it.operationType == OperationType.INITIALIZATION }
            if (loading) {
                LoadingScaffold(onClose)
            } else {
                // state.value.lockName supplies the section header; it stays "" until the first
                // success, because that is PandoraSettingsState's default.
                ContentScaffold(
                    onClose,
                    viewModel,
                    navController,
                    viewModel::getSettings,
                    LocalContext.current,
                    state.value.lockName,
                    resources.value,
                    firmwareUpdateLauncher,
                    troubleshootingLauncher,
                    state,
                    toggleState,
                    showDialog,
                    showSnackBar
                )
            }
        }
        // These pages receive only the nav controller, not the lock id or serial number.
        composable("BRIGHTNESS") { PandoraBrightnessScreen(navController) }
        composable("WAKEUP_DISTANCE") { PandoraWakeupDistanceScreen(navController) }
        composable("SHORT_TERM_SETTING") { PandoraShortTermSettingScreen(navController) }
        composable("RESET_KEYPAD") {
            // Cancel on the reset page pops back to the settings page.
            PandoraResetKeypadScreen(resetViewModel, navController, 0) { navController.popBackStack() }
        }
        composable("RESET_KEYPAD_PROGRESS") {
            // This runs once each time the route enters composition, starting the lazy step stored
            // by resetKeypad or completeReset. runPendingStep clears that step, so a later entry
            // without a new step starts nothing.
            LaunchedEffect(Unit) { resetViewModel.runPendingStep() }
            PandoraResetProgressScreen(resetViewModel, navController)
        }
        composable("RESET_KEYPAD_ENTER_CODE") {
            // completeReset stores its pending step before navigate runs, so the progress page's
            // effect finds the step when it starts.
            PandoraResetCodeScreen(
                model = resetViewModel,
                controller = navController,
                onDone = {
                    // The progress page follows the keypad's removal, to the end page or back to the reset page.
                    resetViewModel.completeReset()
                    navController.navigate("RESET_KEYPAD_PROGRESS")
                },
                onGetHelp = resetViewModel::getHelpIntent
            )
        }
        // Done closes the whole activity instead of popping back to the settings page.
        composable("RESET_KEYPAD_SUCCESS") {
            SingleButtonInformationScreen(
                title = stringResource(R.string.settings_pandora_keypad_reset),
                infoMessage = stringResource(R.string.pandora_reset_success_message),
                primaryButtonText = stringResource(R.string.done),
                onPrimaryButtonClick = onClose
            )
        }
    }
}
