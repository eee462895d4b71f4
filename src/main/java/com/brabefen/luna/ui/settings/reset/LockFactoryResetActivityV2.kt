/*
 * Shows one of three Compose screens chosen by a single step value: a confirmation, a progress
 * screen, or an error with retry. The reset work is delegated to a view model built for the lock
 * in the intent.
 */
package com.brabefen.luna.ui.settings.reset

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.main.house.lock.integrationMode.LockIntegrationModeViewModel
import com.brabefen.luna.ui.main.house.lock.integrationMode.LockIntegrationModeViewModelFactory
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * Factory reset of one lock, opened from the lock's settings and from the lost-key flow: once the
 * user confirms, the lock is hard-reset over Bluetooth, then on the server, and leaves its house
 * ([LockIntegrationModeViewModel.factoryResetIntegratedLock]). Finishes with RESULT_OK when both
 * resets succeeded; a failure offers a retry.
 */
@AndroidEntryPoint
class LockFactoryResetActivityV2 : ComponentActivity() {

    /**
     * Confirm leads to Resetting through reset(). Resetting ends either by finishing the activity
     * or by moving to Failed, and Failed goes back to Resetting on retry.
     */
    enum class Step { Confirm, Resetting, Failed }

    /**
     * The view model comes from its assisted factory through Hilt's creation callback, so it is
     * built with the lock id.
     */
    private val viewModel: LockIntegrationModeViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<LockIntegrationModeViewModelFactory> {
                // The factory needs a non-null String, so a missing extra is passed on as an empty
                // id.
                it.create(intent.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY).orEmpty())
            }
        }
    )

    /**
     * Compose state: each assignment recomposes setContent into the screen for the new step. Only
     * this activity can change it.
     */
    var step by mutableStateOf(Step.Confirm)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MainTheme {
                // Cancel and back on the confirmation, and cancel on the error, finish the
                // activity without setting a result. The caller therefore gets RESULT_CANCELED.
                when (step) {
                    Step.Confirm -> DoubleButtonInformationScreen(
                        title = stringResource(R.string.lock_manager_factory_reset_dialog_title),
                        message = stringResource(R.string.lock_manager_factory_reset_dialog_message),
                        primaryButtonText = stringResource(R.string.factory_reset),
                        secondaryButtonText = stringResource(R.string.cancel),
                        onPrimaryButtonClick = ::reset,
                        onSecondaryButtonClick = ::finish,
                        onNavigateBack = ::finish,
                    )
                    // This screen has no buttons; it stays until the reset result arrives.
                    Step.Resetting -> ProgressScreen(message = stringResource(R.string.factory_reset_loading))
                    // Try again calls reset() once more, so a new reset request starts from the
                    // Resetting step.
                    Step.Failed -> ErrorScreen(
                        title = stringResource(R.string.factory_reset),
                        message = stringResource(R.string.common_error_generic_message),
                        primaryButtonText = stringResource(R.string.try_again),
                        onPrimaryButtonClick = ::reset,
                        showSecondaryButton = true,
                        secondaryButtonText = stringResource(R.string.cancel),
                        onSecondaryButtonClick = ::finish,
                    )
                }
            }
        }
    }

    /** Runs the reset; only a confirmed reset on both the lock and the server ends the screen with RESULT_OK. */
    fun reset() {
        // Set before the request so that the progress screen shows while the reset runs.
        step = Step.Resetting
        // Observed with the activity as lifecycle owner, so results are delivered only while the
        // activity is active.
        viewModel.factoryResetIntegratedLock().observe(this) { result ->
            if (result is ViewModelResult.Success) {
                // Set before finish so the caller receives RESULT_OK.
                setResult(RESULT_OK)
                finish()
            } else {
                // Every result other than Success leads to the error screen.
                step = Step.Failed
            }
        }
    }

    companion object {
        /**
         * The lock id may be null here; it is then stored as a null extra and read back as an
         * empty id.
         */
        @JvmStatic
        fun createIntent(context: Context, lockId: String?): Intent =
            Intent(context, LockFactoryResetActivityV2::class.java).putExtra(LunaIntents.LOCK_EXTRAS_KEY, lockId)
    }
}
