/*
 * Hosts the Compose calibration flow and turns its callbacks into activity results and navigation.
 * The view model comes from viewModels, so its SavedStateHandle holds this activity's intent
 * extras, and createIntent must supply them under the keys the view model reads. Completing
 * answers RESULT_OK with the lock id. Cancelling answers RESULT_CANCELED. Quitting first asks the
 * view model to undo its work on the lock, then returns to the house screen.
 */
package com.brabefen.luna.ui.settings.calibration.reskin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.R
import com.brabefen.luna.ui.firstRun.onboarding.OnboardingType
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.settings.calibration.reskin.screens.LockCalibrationNavHost
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.utils.InstallInstructionsType
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint

/** Calibrates a lock (and its door sensor) screen by screen; answers RESULT_OK with the lock id once done. */
@AndroidEntryPoint
class LockCalibrationReskinnedActivity : AppCompatActivity() {

    private val viewModel: LockCalibrationReskinnedViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The user follows the steps at the door, away from the phone: the screen stays on.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            MainTheme {
                // Quitting starts the house screen with FLAG_ACTIVITY_CLEAR_TOP, which, when that
                // activity is already in the task, removes the activities above it rather than
                // adding a new copy.
                LockCalibrationNavHost(
                    viewModel = viewModel,
                    onGoToInstallationInstruction = ::openInstallationGuide,
                    finish = ::finish,
                    showToastError = {
                        Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show()
                    },
                    handleCompleteCalibration = { lockId ->
                        setResult(RESULT_OK, Intent().putExtra(EXTRA_LOCK_ID, lockId))
                        finish()
                    },
                    handleQuitCalibration = { houseId, lockId ->
                        viewModel.quitCalibration()
                        startActivity(HouseActivity.createIntent(this, houseId, lockId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        setResult(RESULT_CANCELED)
                        finish()
                    },
                    handleRetryCalibration = viewModel::retryCalibration,
                    handleViewInstallationGuide = ::openInstallationGuide,
                    handleCancelCalibration = {
                        setResult(RESULT_CANCELED)
                        finish()
                    },
                )
            }
        }
    }

    /**
     * Used both by a link in the instructions and by the guide button. Each opens the door sensor
     * guide at a fixed page for the lock's serial, which is null until the view model has its
     * calibrator.
     */
    private fun openInstallationGuide() {
        startActivity(
            DeviceInstallationWebviewActivity.createIntent(
                appContext = applicationContext,
                webAppURL = null,
                serialNumber = viewModel.calibrator?.lock?.serial,
                flowName = null,
                instructionPageNumber = 230,
                installInstructionsType = InstallInstructionsType.DoorSenseInstallInstructions
            )
        )
    }

    companion object {
        /**
         * The view model reads the lock id under this key, and the result sends it back under the
         * same key, so callers read the result with it too.
         */
        const val EXTRA_LOCK_ID = "com.brabefen.lock_extras_key"
        const val EXTRA_ONBOARDING_TYPE = "onboardingType"

        @JvmStatic
        fun createIntent(context: Context, lockId: String, @OnboardingType onboardingType: Int): Intent =
            Intent(context, LockCalibrationReskinnedActivity::class.java)
                .putExtra(EXTRA_LOCK_ID, lockId)
                .putExtra(EXTRA_ONBOARDING_TYPE, onboardingType)
    }
}
