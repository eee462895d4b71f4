/*
 * Shows and toggles vacation mode for one lock. The activity builds its view model from the lock
 * id in the launching intent, then hands Compose a stateful composable. That composable collects
 * the view model's view state and turns each state into local flags for the switch, the full error
 * screen and the save-error banner. A no-remote-connection state opens a confirm dialog, and
 * accepting it launches wifi setup for the lock. An OK result from that setup fetches vacation
 * mode again, while the initial fetch runs once when the composable first enters composition.
 */
package com.brabefen.luna.ui.settings.vacationMode

import androidx.activity.ComponentActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.setup.setupWifi.StartWifiSetupActivity
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class VacationModeSettingsActivity : ComponentActivity() {

    // The lock id from the launching intent is handed to the assisted view model factory.
    val viewModel: VacationModeViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<VacationModeViewModelFactory> { factory ->
            factory.create(intent?.getStringExtra(LOCK_EXTRAS_KEY).orEmpty())
        }
    })

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the activity result API requires. Only an OK result refetches; cancelled and other result
     * codes are just logged.
     */
    private val wifiSetupLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        when (result.resultCode) {
            // A refetch pushes a new state through viewState, so the composable updates without
            // further wiring.
            Activity.RESULT_OK -> viewModel.getVacationMode()
            Activity.RESULT_CANCELED -> logger.debug("Wifi setup flow cancelled. Do nothing.")
            else -> logger.debug("Wifi setup activity finished with result code ${result.resultCode}")
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // The status bar colour is passed as a raw int and later becomes the banner's
            // background colour.
            VacationModeStateFull(
                window.statusBarColor,
                viewModel,
                { finishActivity() },
                { showConfirmDialog() }
            )
        }
    }

    private fun finishActivity() {
        finish()
    }

    private fun showConfirmDialog() {
        MaterialDialog.Builder(this)
            .title(getString(R.string.vacation_mode_settings_module_confirm_leave_dialog_title))
            .content(getString(R.string.vacation_mode_settings_module_confirm_leave_dialog_content))
            .positiveText(getString(R.string.all_yes))
            .onPositive(this::onConfirmPositive)
            .negativeText(getString(R.string.all_no)).show()
    }

    /**
     * The view model may have no lock; in that case wifi setup is not launched and only an error
     * is logged.
     */
    private fun onConfirmPositive(dialog: MaterialDialog, which: DialogAction) {
        viewModel.getLock()?.run {
            wifiSetupLauncher.launch(StartWifiSetupActivity.createIntent(this@VacationModeSettingsActivity, getID()))
        } ?: run{
            logger.error("Failed to fetch Lock Info")
        }
    }


    companion object {

        /**
         * This key is shared by createIntent and the view model extras producer; a launch without
         * it gives the factory an empty id through orEmpty.
         */
        const val LOCK_EXTRAS_KEY = "lock_extras"

        /**
         * Only the lock's id goes into the intent, not the Lock object, so the view model has to
         * resolve the lock from that id.
         */
        @JvmStatic
        fun createIntent(context: Context, lock: Lock): Intent {
            val intent = Intent(context, VacationModeSettingsActivity::class.java)
            intent.putExtra(LOCK_EXTRAS_KEY, lock.getID())
            return intent
        }

        private val logger = LoggerFactory.getLogger(VacationModeSettingsActivity::class.java)
    }
}

/**
 * Try again refetches vacation mode, and the secondary button, labelled with the settings string,
 * is wired by the caller to close the screen.
 */
@Composable
fun VacationModeErrorScreen(onTryAgainClicked: () -> Unit, onSkipClicked: () -> Unit) {
    ErrorScreen(
        errorTitle = stringResource(R.string.error_generic_title),
        errorMessage = stringResource(R.string.error_vacation_mode_message),
        showPrimaryButton = true,
        showSecondaryButton = true,
        showTertiaryButton = false,
        secondaryButtonText = stringResource(R.string.label_settings),
        onTryAgain = onTryAgainClicked,
        onSecondaryButtonClick = onSkipClicked)
}

@Composable
fun VacationModeSettingsScreen(isVacationModeEnabled: Boolean,
                               onVacationModeUpdated: (Boolean) -> Unit, onBackPressed: () -> Unit) {
    // With enabled false the BackHandler never fires, so system back follows the default dispatch,
    // and onBackPressed runs only from the top bar's nav icon.
    val intercept = false
    BackHandler(intercept) { onBackPressed.invoke() }

    Scaffold(topBar = {
        PelneTroTopBar(
            title = stringResource(R.string.title_vacation_mode),
            navIcon = Icons.ARROW_LEFT.resId,
            onNavClick = onBackPressed)
    }, content = {
        Column(modifier = Modifier.padding(it), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally) {
            PelneTroParagraphMediumText(
                text = stringResource(R.string.text_vacation_mode_desc),
                modifier = Modifier.padding(MainTheme.dimens.spacing20),
                textAlign = TextAlign.Start
            )
            // The switch only mirrors the flag it is given and forwards taps to the caller. It
            // visibly flips once a later Success state updates the flag.
            PelneTroSwitchItem(
                title = stringResource(R.string.title_vacation_mode),
                checked = isVacationModeEnabled,
                onCheckedChange = onVacationModeUpdated,
                modifier = Modifier.padding(vertical = MainTheme.dimens.spacing12)
            )
        }
    })
}

@Composable
fun VacationModeStateFull(bannerColor: Int, viewModel: VacationModeViewModel, onClose: () -> Unit,
                          onSetUpBridge: () -> Unit) {
    val state: State<VacationModeViewModel.VacationModeViewState> = viewModel.viewState.collectAsState()
    // These flags are remembered so they survive recomposition. A flag stays set until a later
    // branch or the banner clears it, not just while the matching state lasts.
    val isVacationModeEnabled = remember { mutableStateOf(false) }
    val showConnectionError = remember { mutableStateOf(false) }
    val showSaveError = remember { mutableStateOf(false) }

    // Keyed on Unit, so the fetch runs once per entry into composition rather than on every
    // recomposition.
    LaunchedEffect(key1 = Unit, block = { viewModel.getVacationMode() })

    Box(contentAlignment = Alignment.TopStart) {
        val viewState = state.value
        when {
            // Success hides any connection error and copies the enabled flag into local state that
            // drives the switch.
            viewState is VacationModeViewModel.VacationModeViewState.Success -> {
                showConnectionError.value = false
                isVacationModeEnabled.value = viewState.isVacationModeEnabled()
            }
            // Save failures only raise the banner over the still-usable switch, while any other
            // error replaces the whole screen with the error screen.
            viewState is VacationModeViewModel.VacationModeViewState.Error -> {
                if (viewState.isSaveError()) showSaveError.value = true else showConnectionError.value = true
            }
            viewState is VacationModeViewModel.VacationModeViewState.NoRemoteConnectError -> {
                showConnectionError.value = false
                // Keyed on the view state, so this runs once per state rather than on each
                // recomposition.
                LaunchedEffect(viewState) { onSetUpBridge.invoke() }
            }
            // This is called during composition, so it runs again on each recomposition for as
            // long as this state is current.
            viewState is VacationModeViewModel.VacationModeViewState.LockInitializationError -> onClose.invoke()
        }

        // For example, an Error that is not a save error sets showConnectionError, which swaps in
        // the error screen until Success, Processing or NoRemoteConnectError clears the flag.
        if (!showConnectionError.value)
            VacationModeSettingsScreen(isVacationModeEnabled.value,
                onVacationModeUpdated = { viewModel.updateVacationMode(it) },
                onBackPressed = { onClose.invoke() })
        else VacationModeErrorScreen(onTryAgainClicked = { viewModel.getVacationMode() }, onSkipClicked = { onClose.invoke() })

        // Box stacks later children on top, so the spinner overlays whichever screen is drawn. Its
        // text depends on whether the view model reports a save or a connection attempt.
        if (viewState is VacationModeViewModel.VacationModeViewState.Processing) {
            showConnectionError.value = false
            PelneTroProgressSpinnerModal(text = if (viewState.isSaving())
                stringResource(R.string.text_vacation_bridge_switching_vacation_mode) else
                stringResource(R.string.text_vacation_bridge_connecting_to_remote))
        }

        // Dismissing the banner resets the view model's UI state
        PelneTroNegativeBanner(text = stringResource(R.string.error_generic_message),
            onDismiss = {
                viewModel.resetUIState()
                showSaveError.value = it
            },
            visible = showSaveError.value,
            backgroundColor = Color(bannerColor),
            showIcon = true, showCloseButton = true)
    }
}
