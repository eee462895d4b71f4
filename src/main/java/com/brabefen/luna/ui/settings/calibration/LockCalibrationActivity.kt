/*
 * Runs lock calibration. onCreate reads a lock id from the intent, loads the lock and its
 * capabilities from the repository, and finishes at once if any of these is missing. When the view
 * model delivers calibration resources for the lock, a calibrator chosen from the capabilities
 * supplies a queue of steps. A step performer built with this activity and those resources runs
 * the steps one at a time in a coroutine. The suspend dialog methods pause that run until the user
 * picks retry, which refills the queue, or quit, which finishes the activity and stops the loop.
 */
package com.brabefen.luna.ui.settings.calibration

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.viewModels
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.TaskStackBuilder
import androidx.lifecycle.lifecycleScope
import base.LunaBaseActivity

import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupMetrics.DoorSenseCalibrationMetrics
import com.brabefen.luna.analytics.setupMetrics.LockCalibrationMetrics
import com.brabefen.luna.databinding.ActivityCalibrationBinding
import com.brabefen.luna.main.home.HomeActivity
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.calibration.calibrationModels.CalibrationTypeResourcesModel
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStepFactory
import com.brabefen.luna.model.calibration.calibrationstep.CalibrationStepPerformer
import com.brabefen.luna.model.calibration.calibrationstep.MultiTurnCalibrationStepPerformer
import com.brabefen.luna.model.calibration.calibrators.Calibrator
import com.brabefen.luna.model.calibration.calibrators.CalibratorFactory
import com.brabefen.luna.model.calibration.calibrators.MultiTurnCalibrator
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.firstRun.onboarding.OnboardingType
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.utils.AuResult
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

import javax.inject.Inject

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.slf4j.LoggerFactory

@AndroidEntryPoint
class LockCalibrationActivity : LunaBaseActivity() {

    @Inject
    lateinit var lockRepository: LockRepository

    /**
     * These views are bound from the inflated layout in onCreate. Reading any of them before that
     * throws, because they are lateinit.
     */
    lateinit var actionbarTitle: TextView
    lateinit var backButton: ImageView
    lateinit var contentTextView: TextView
    lateinit var coordinatorLayout: CoordinatorLayout
    lateinit var fragmentFrame: FrameLayout
    lateinit var heroImageView: ImageView
    lateinit var neutralButton: TextView
    lateinit var positiveButton: TextView
    lateinit var progressBar: ProgressBar

    /**
     * The view model is built through the Hilt creation callback, which calls the factory's
     * create() with no arguments.
     */
    private val viewModel by viewModels<LockCalibrationViewModel>(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<LockCalibrationViewModelFactory> { it.create() }
        }
    )

    /**
     * These stay null until startCalibration and runCalibrationSteps assign them. The lifecycle
     * callbacks and dialog handlers reach them through ?., so they do nothing before calibration
     * starts.
     */
    private var calibrator: Calibrator? = null
    private var stepPrompter: CalibrationStepPrompter? = null
    private var stepPerformer: CalibrationStepPerformer? = null
    /**
     * Created on first use by showFinishingCalibration and reused after that. It is dismissed in
     * onDestroy so the dialog does not outlive the activity window it is attached to.
     */
    var finishingCalibrationDialog: MaterialDialog? = null
    private lateinit var lock: Lock
    private lateinit var lockCapabilities: LockCapabilities

    /**
     * Set from the intent only after the lock and its capabilities have loaded; otherwise it stays
     * 0.
     */
    @OnboardingType
    internal var onboardingType: Int = 0

    /**
     * The failure dialog is built only the first time it is needed. Dismissing it in any way sets
     * RESULT_CANCELED and finishes the activity.
     */
    private val finishingDialogLazy = lazy { createFinishingDialog() }
    private val requireFinishingDialog
        get() = finishingDialogLazy.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while steps run and dialogs wait for the user.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val binding = ActivityCalibrationBinding.inflate(layoutInflater)

        coordinatorLayout = binding.coordinatorLayoutA
        actionbarTitle = binding.headerActionBar.headerActionBarTitle
        backButton = binding.headerActionBar.headerActionBarButton
        contentTextView = binding.calibrateBody
        heroImageView = binding.calibrateHero
        neutralButton = binding.calibrateButtonNeutral
        positiveButton = binding.calibrateButtonPositive
        fragmentFrame = binding.calibrateFragmentFrame
        progressBar = binding.calibrateProgressBar

        // The header back arrow opens the same leave confirmation as the system back press.
        backButton.setOnClickListener { onPerformBackPress() }

        setContentView(binding.root)

        actionbarTitle.setText(R.string.lock_calibration_heading)

        // There are three guards: no lock id extra, no stored lock, or no capabilities. Each one
        // finishes without calibrating. lock and lockCapabilities are assigned only on the success
        // path, so code that reads them must not run after a guard has failed.
        if (intent.hasExtra("com.brabefen.lock_extras_key")) {
            lockRepository.lockFromDB(intent.getStringExtra("com.brabefen.lock_extras_key"))?.let { theLock ->
                lock = theLock

                theLock.capabilities?.let {
                    lockCapabilities = it

                    log.debug("Calibrating lock")
                    // When the extra is absent, the fallback value 212 is used.
                    onboardingType = intent.getIntExtra("onboardingType", 212)
                    startCalibration()
                } ?: run {
                    // We don't know about a lock's capabilities, so we can't calibrate it.
                    log.error("We don't know about lock's capabilities  Finishing!")
                    finish()
                }
            } ?: run {
                // We don't know about a lock at all, so we can't calibrate it.
                log.error("We don't know about lock Finishing!")
                finish()
            }
        } else {
            // Trying to calibrate no lock?  How did we get here?
            log.warn("Cannot calibrate a lock without a lock id.")
            finish()
        }
    }

    override fun onDestroy() {
        // Cleared after dismissing, so a later showFinishingCalibration call cannot reuse a dialog
        // tied to a destroyed window.
        finishingCalibrationDialog?.dismiss()
        finishingCalibrationDialog = null

        super.onDestroy()
    }

    override fun onPerformBackPress() {
        // OK only closes the dialog, and calibration goes on. Leave clears the calibrator's
        // orientation when a calibrator exists. It then navigates away using clear-top and task
        // flags, without calling finish() here.
        MaterialDialog.Builder(this)
            .title(R.string.lock_calibration_leave_confirm_title)
            .content(R.string.lock_calibration_leave_confirm_message)
            .positiveText(R.string.ok)
            .negativeText(R.string.lock_calibration_leave_confirm_leave_button)
            .onNegative { _, _ ->
                calibrator?.let {
                    // Skipped when calibration never started, because the calibrator is still
                    // null.
                    it.setOrientationRx(0)
                    log.info("Successfully cleared orientation")
                }

                // With the new dashboard, the app returns to HomeActivity for the lock's house.
                // Otherwise it rebuilds the task as Keychain with House on top.
                if (AppFeaturesModel.isEnableNewDashboard()) {
                    val intent = HomeActivity.createIntent(this, lock.houseID)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    startActivity(intent)
                } else {
                    val houseID = lock.houseID

                    val finishIntent = HouseActivity.createIntent(this, houseID, lock.id)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    // Keychain starts a new, cleared task, so back from House leads to Keychain
                    // and not to this calibration screen.
                    TaskStackBuilder.create(this)
                        .addNextIntent(
                            KeychainActivity.createIntent(
                                this,
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            )
                        )
                        .addNextIntent(finishIntent)
                        .startActivities()
                }
            }
            .show()
    }

    override fun onStart() {
        super.onStart()
        // The connection is pinged only while the activity is started, and onStop shuts it down.
        calibrator?.persistentLockConnection?.startNopPingJob()
    }

    override fun onStop() {
        calibrator?.persistentLockConnection?.shutdown()
        super.onStop()
    }

    // region CALIBRATION

    private fun startCalibration() {
        heroImageView.visibility = View.VISIBLE
        // The factory chooses the calibrator type from the capabilities. The step prompter is
        // bound to the body, hero, buttons and progress views.
        calibrator = CalibratorFactory.getCalibrationForLockCapability(lock, lockCapabilities)
        stepPrompter = CalibrationStepPrompter(heroImageView, contentTextView, positiveButton, neutralButton, progressBar)
        // The observer is tied to this activity's lifecycle. The step run is launched in
        // lifecycleScope, so destroying the activity cancels any step that is still suspended.
        viewModel.getLockCalibrationResources(lock.id).observe(this) { result ->
            when (result) {
                is AuResult.Success -> lifecycleScope.launch {
                    runCalibrationSteps(result.value)
                    // If a quit dialog has already called finish() and set RESULT_CANCELED or
                    // RESULT_MAG_FAIL, this returns early so RESULT_OK does not overwrite that
                    // result.
                    if (isFinishing) return@launch
                    setResult(RESULT_OK, Intent().putExtra("com.brabefen.lock_extras_key", lock.id))
                    finish()
                }

                is AuResult.Failure -> {
                    log.error("Error Fetching Lock Calibration Resource  " + result.error.localizedMessage)
                    // No step performer exists yet on this path, so only the lock metric is
                    // recorded, not the DoorSense one. The isShowing check stops a second emission
                    // from showing the dialog twice.
                    recordCalibrationStatus(isCalibrationSuccess = false)
                    if (!requireFinishingDialog.isShowing) requireFinishingDialog.show()
                }
            }
        }
    }

    suspend fun runCalibrationSteps(calibrationResources: CalibrationTypeResourcesModel) {
        // Returns without running anything if no calibrator was created.
        val mainCalibrator = calibrator ?: return

        // Multi-turn calibrators get their own performer. Both kinds receive this activity and the
        // fetched resources.
        stepPerformer = if (mainCalibrator is MultiTurnCalibrator) {
            MultiTurnCalibrationStepPerformer(mainCalibrator, this, calibrationResources)
        } else {
            CalibrationStepPerformer(mainCalibrator, this, calibrationResources)
        }

        // steps is re-read on every pass. When a retry dialog assigns a fresh list to
        // calibrator.steps, the same object as mainCalibrator, the loop starts over from the first
        // step. For example, with five steps and a retry on the third, the next step run is step
        // one of the new list. A quit sets isFinishing, and the loop exits with steps still
        // queued.
        while (mainCalibrator.steps.isNotEmpty() && !isFinishing) {
            val step = mainCalibrator.steps.removeAt(0)
            stepPerformer?.performCalibrationStep(step)
        }
        // A quit from an error dialog ends the loop, but the auto-lock turned off for calibration is still put back.
        if (isFinishing && stepPerformer?.resetAutoLock == true) mainCalibrator.resetAutoLockDuration()
    }

    /**
     * Sends the given latch time to the view model for this lock's id.
     */
    fun updateLatchTime(latchTime: Int) {
        viewModel.updateLatchTime(this.lock.id, latchTime)
    }

    private fun recordCalibrationStatus(isCalibrationSuccess: Boolean) {
        // DoorSense status is recorded only while the performer still has DoorSense enabled. The
        // general lock status is recorded every time.
        if (stepPerformer?.withDoorSense == true) {
            DoorSenseCalibrationMetrics.doorSenseCalibrationStatus(lock, isCalibrationSuccess)
        }
        LockCalibrationMetrics.lockCalibrationStatus(lock, isCalibrationSuccess)
    }
    // endregion CALIBRATION

    // region DIALOGS

    private fun createFinishingDialog(): MaterialDialog = MaterialDialog.Builder(this)
        .title(R.string.start_calibration_failed_title)
        .content(R.string.lock_calibration_error_title)
        .positiveText(R.string.dismiss)
        .onPositive { dialog, _ -> dialog.dismiss() }
        .dismissListener { setResult(RESULT_CANCELED); finish() }
        .build()

    /**
     * The dialog cannot be cancelled, so it ends only through a button, and each button resumes
     * the waiting step loop. The failure is recorded when the dialog is shown, even if the user
     * then retries.
     */
    suspend fun showExtentsCalibrationErrorDialog() = suspendCancellableCoroutine<Unit> { cont ->
        recordCalibrationStatus(isCalibrationSuccess = false)
        MaterialDialog.Builder(this)
            .cancelable(false)
            .title(R.string.lock_calibration_error_title)
            .content(R.string.lock_calibration_extents_message)
            .positiveText(R.string.retry_button)
            .negativeText(R.string.quit_calibration_message)
            .onPositive { _, _ ->
                calibrator?.steps = CalibrationStepFactory.getStepsForCapabilities(lockCapabilities)
                // The queue is refilled before resuming, so the loop's next check sees the full
                // list.
                cont.resume(Unit)
            }
            .onNegative { _, _ ->
                setResult(RESULT_CANCELED)
                // finish() runs before resume, so isFinishing is already true when the loop checks
                // its condition.
                finish()
                cont.resume(Unit)
            }
            .show()
    }

    /**
     * Same flow as the extents dialog, but quitting returns RESULT_MAG_FAIL so the caller can tell
     * this failure apart from an ordinary cancel.
     */
    suspend fun showCalibrationMagErrorDialog() = suspendCancellableCoroutine<Unit> { cont ->
        recordCalibrationStatus(isCalibrationSuccess = false)
        MaterialDialog.Builder(this)
            .cancelable(false)
            .title(R.string.lock_calibration_error_title)
            .content(R.string.lock_calibration_transmission_error_message)
            .positiveText(R.string.restart_calibration_message)
            .negativeText(R.string.lock_calibration_quit_button)
            .onPositive { _, _ ->
                calibrator?.steps = CalibrationStepFactory.getStepsForCapabilities(lockCapabilities)
                cont.resume(Unit)
            }
            .onNegative { _, _ ->
                setResult(RESULT_MAG_FAIL)
                finish()
                cont.resume(Unit)
            }
            .show()
    }

    /**
     * message is a string resource id used as the dialog body. Retry and quit behave as in the
     * extents dialog.
     */
    suspend fun showCalibrationDefaultErrorDialog(message: Int) = suspendCancellableCoroutine<Unit> { cont ->
        recordCalibrationStatus(isCalibrationSuccess = false)
        MaterialDialog.Builder(this)
            .cancelable(false)
            .title(R.string.lock_calibration_error_title)
            .content(message)
            .positiveText(R.string.retry_button)
            .negativeText(R.string.quit_calibration_message)
            .onPositive { _, _ ->
                calibrator?.steps = CalibrationStepFactory.getStepsForCapabilities(lockCapabilities)
                cont.resume(Unit)
            }
            .onNegative { _, _ ->
                setResult(RESULT_CANCELED)
                finish()
                cont.resume(Unit)
            }
            .show()
    }

    /**
     * A fixed-message variant of the default error dialog, with the same retry and quit behaviour.
     */
    suspend fun showUnlatchCalibrationErrorDialog() = suspendCancellableCoroutine<Unit> { cont ->
        recordCalibrationStatus(isCalibrationSuccess = false)
        MaterialDialog.Builder(this)
            .cancelable(false)
            .title(R.string.lock_calibration_error_title)
            .content(R.string.lock_calibration_unable_to_unlatch_message)
            .positiveText(R.string.retry_button)
            .negativeText(R.string.quit_calibration_message)
            .onPositive { _, _ ->
                calibrator?.steps = CalibrationStepFactory.getStepsForCapabilities(lockCapabilities)
                cont.resume(Unit)
            }
            .onNegative { _, _ ->
                setResult(RESULT_CANCELED)
                finish()
                cont.resume(Unit)
            }
            .show()
    }

    /**
     * The caller supplies the continuation and waits for the button the user chose.
     */
    fun showDisableDoorSenseDialog(cont: Continuation<DialogAction>) {
        MaterialDialog.Builder(this)
            .title(R.string.disable_doorsense_title)
            .content(R.string.disable_doorsense_message)
            .positiveText(R.string.ok)
            .negativeText(R.string.cancel)
            .cancelable(false)
            .onPositive { _, _ ->
                // Turn off DoorSense from the calibration point of view
                GlobalScope.launch { calibrator?.resetMagnetometerCalibration() }
                // Removes the DoorSense steps from the queue the step loop is consuming.
                // withDoorSense = false then drops DoorSense from later metrics and from the test
                // fragment.
                calibrator?.removeDoorsenseSteps()
                stepPerformer?.withDoorSense = false
                // The magnetometer reset is launched in GlobalScope, so it is not cancelled with
                // the activity and may still be running after this resume.
                cont.resume(DialogAction.POSITIVE)
            }
            .onNegative { _, _ ->
                cont.resume(DialogAction.NEGATIVE)
            }
            .show()
    }

    fun showFinishingCalibration() {
        // Shows the existing dialog again if it is hidden; otherwise it builds and shows an
        // indeterminate progress dialog.
        finishingCalibrationDialog?.let {
            if (!it.isShowing) it.show()
        } ?: run {
            finishingCalibrationDialog = MaterialDialog.Builder(this)
                .title(resources.getString(R.string.lock_calibration_finishing_title))
                .progress(true, 100)
                .onNegative { _, _ -> onPerformBackPress() }
                .show()
        }
    }

    /**
     * Shows the test fragment in the frame and hides the positive button. The caller waits until
     * the fragment reports completion.
     */
    suspend fun showTestCalibrationFragment() = suspendCancellableCoroutine<Unit> { cont ->
        fragmentFrame.visibility = View.VISIBLE
        positiveButton.visibility = View.INVISIBLE
        stepPerformer?.let { performer ->
            val fragment = TestLockCalibrationFragment.newInstance(lock, performer.withDoorSense)
            supportFragmentManager
                .beginTransaction()
                .replace(fragmentFrame.id, fragment)
                .commit()

            // Only a true emission resumes the caller and hides the frame; false values are
            // ignored.
            fragment.completion.observe(this) { complete ->
                if (complete) {
                    cont.resume(Unit)
                    fragmentFrame.visibility = View.GONE
                }
            }
        }
    }
    // endregion DIALOGS

    companion object {
        private val log = LoggerFactory.getLogger(LockCalibrationActivity::class.java)

        /**
         * Extra keys written by the createIntent overload that takes device, hardware and serial
         * ids.
         */
        const val UD_ID = "UD_ID"
        const val HH_ID = "HH_ID"
        const val SERIAL_ID = "SERIAL_ID"

        /**
         * RESULT_MAG_FAIL is set when the user quits from the transmission error dialog.
         */
        const val RESULT_RESTART = 3001
        const val RESULT_MAG_FAIL = 3002

        /**
         * Every overload stores the lock id under the key onCreate requires. Overloads that omit
         * onboardingType leave the activity to use its default.
         */
        @JvmStatic
        fun createIntent(context: Context, lockId: String, @OnboardingType onBoardingType: Int): Intent {
            return Intent(context, LockCalibrationActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lockId)
                .putExtra("onboardingType", onBoardingType)
        }

        @JvmStatic
        fun createIntent(
            context: Context,
            lockId: String,
            universalDeviceId: String?,
            hostHardwareId: String?,
            serialID: String?
        ): Intent {
            return Intent(context, LockCalibrationActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lockId)
                .putExtra(UD_ID, universalDeviceId)
                .putExtra(HH_ID, hostHardwareId)
                .putExtra(SERIAL_ID, serialID)
        }

        @JvmStatic
        fun createIntent(context: Context, lockId: String) = Intent(context, LockCalibrationActivity::class.java).putExtra("com.brabefen.lock_extras_key", lockId)
    }
}
