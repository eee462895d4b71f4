package com.brabefen.luna.ui.settings.vacationMode

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.ui.setup.setupWifi.StartWifiSetupActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class VacationModeSettingsActivity : Hilt_VacationModeSettingsActivity() {

    // The lock id from the launching intent is handed to the assisted view model factory.
    val viewModel: VacationModeViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<VacationModeViewModelFactory> { factory ->
            factory.create(intent?.getStringExtra(LOCK_EXTRAS_KEY).orEmpty())
        }
    })

    /**
     * Registered as a property initializer so the launcher exists before the activity reaches
     * STARTED, which the Activity Result API requires.
     */
    private val wifiSetupLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        when (result.resultCode) {
            // A completed Wifi setup may have changed the lock, so vacation mode is fetched again
            // rather than reusing the shown state.
            Activity.RESULT_OK -> viewModel.getVacationMode()
            Activity.RESULT_CANCELED -> logger.debug("Wifi setup flow cancelled. Do nothing.")
            else -> logger.debug("Wifi setup activity finished with result code ${result.resultCode}")
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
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

    /**
     * Only the positive answer starts Wifi setup; the negative button has no handler.
     */
    private fun showConfirmDialog() {
        MaterialDialog.Builder(this)
            .title(getString(R.string.vacation_mode_settings_module_confirm_leave_dialog_title))
            .content(getString(R.string.vacation_mode_settings_module_confirm_leave_dialog_content))
            .positiveText(getString(R.string.all_yes))
            .onPositive(this::onConfirmPositive)
            .negativeText(getString(R.string.all_no)).show()
    }

    private fun onConfirmPositive(dialog: MaterialDialog, which: DialogAction) {
        // When no lock is loaded, Wifi setup is not launched and only an error is logged.
        viewModel.getLock()?.run {
            wifiSetupLauncher.launch(StartWifiSetupActivity.createIntent(this@VacationModeSettingsActivity, getID()))
        } ?: run{
            logger.error("Failed to fetch Lock Info")
        }
    }


    companion object {

        const val LOCK_EXTRAS_KEY = "lock_extras"

        @JvmStatic
        fun createIntent(context: Context, lock: Lock): Intent {
            val intent = Intent(context, VacationModeSettingsActivity::class.java)
            // Only the lock id travels in the intent; the view model factory receives it, or an
            // empty string when the extra is missing.
            intent.putExtra(LOCK_EXTRAS_KEY, lock.getID())
            return intent
        }

        private val logger = LoggerFactory.getLogger(VacationModeSettingsActivity::class.java)
    }
}
