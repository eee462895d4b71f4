/*
 * Shows a lock that is integrated with another system and drives two flows on it. First, it
 * watches the view model's lock status; a LOCKED or UNLOCKED report prompts a factory reset, which
 * then sends the user home. Second, while resumed, it takes firmware update events from the bus
 * and shows an announcement dialog, a progress bar and the final result. A wake lock is held for
 * as long as progress events arrive. The fields wakeLock, firmwareDialog and announceDialogShown
 * carry firmware state between events. The bus registration in onResume and onPause bounds when
 * any of this runs.
 */
package com.brabefen.luna.ui.main.house.lock.integrationMode

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.brabefen.luna.R
import com.brabefen.luna.ble2.CheckAndInstallFirmwareUpdates
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.databinding.FragmentLockIntegrationModeBinding
import com.brabefen.luna.main.home.HomeActivity
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.ui.setup.lock.LockUpdateActivity
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.busEvents.FirmwareUpdateEvent
import com.brabefen.luna.utils.libextensions.LunaBus
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.viewmodel.throwNotAllowed
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.squareup.otto.Subscribe
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import kotlin.jvm.JvmStatic
import kotlin.math.floor
import org.slf4j.LoggerFactory

/**
 * The Hilt entry point is what lets the viewModels delegate below hand an assisted factory to
 * withCreationCallback.
 */
@AndroidEntryPoint
class LockIntegrationModeFragment : Fragment() {

    companion object {
        private val logger = LoggerFactory.getLogger(LockIntegrationModeFragment::class.java)

        @JvmStatic
        fun newInstance(
            lockID: String,
        ): LockIntegrationModeFragment {
            // The lock ID must be stored under the same key that createViewModel reads, or view
            // model creation fails.
            return LockIntegrationModeFragment().apply {
                arguments =
                    Bundle().apply {
                        putString("com.brabefen.lock_extras_key", lockID)
                    }
            }
        }
        /**
         * The progress bar's maximum, which matches the 100.0 multiplier used to turn the event's
         * fraction into a percentage.
         */
        const val MAX_PROGRESS = 100
    }

    lateinit var binding: FragmentLockIntegrationModeBinding
    /**
     * The view model is built lazily through the factory callback, which reads the fragment
     * arguments, so the fragment needs the argument set by newInstance.
     */
    val viewModel: LockIntegrationModeViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<LockIntegrationModeViewModelFactory> {
            createViewModel(it)
        }
    })
    private val lunaBus: LunaBus = LunaBus.getInstance()
    /**
     * Copied from the view model in onCreate and used for the mandatory update check and the
     * LockUpdateActivity intent.
     */
    private lateinit var integratedLockID: String
    /**
     * Non-null only while an update is reported in progress; it is released and cleared on a done
     * event or in onStop.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Holds the announcement dialog while it is shown; the dismiss listener clears it, and it
     * blocks a second dialog.
     */
    private var firmwareDialog: MaterialDialog? = null
    /**
     * Once set it stays true for the fragment's life, so later progress events never announce
     * again, even after the dialog is dismissed.
     */
    private var announceDialogShown: Boolean = false
    /**
     * Kept as a field so onLockStatusChanged can remove exactly this observer.
     */
    lateinit var lockStatusObserver: Observer<ViewModelResult<LockStatus>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the view model here forces its creation, so the arguments must already be
        // present in onCreate.
        integratedLockID = viewModel.integratedLockID
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding = FragmentLockIntegrationModeBinding.inflate(inflater)
        return binding.root
    }

    @Subscribe
    // The wake lock tag below does not follow the recommended tag format.
    @SuppressLint("InvalidWakeLockTag")
    fun onFirmwareUpdateEvent(firmwareUpdateEvent: FirmwareUpdateEvent) {
        activity?.let {
            // Sanity checks first
            if (firmwareUpdateEvent.lockId.equals(viewModel.integratedLock?.ID, true)) {
                if (!BrabeFenUtils.isFragmentDetached(this)) {
                    if (firmwareUpdateEvent.progressEvent.isDone) {
                        // The announcement dialog goes before the result dialog is shown.
                        firmwareDialog?.dismiss()
                        if (binding.lockmanFirmwareProgressBar == null) {
                            return
                        }
                        binding.lockmanFirmwareProgressLayout.visibility = View.GONE
                        // Release stayAwake since we're done
                        wakeLock?.apply {
                            release()
                            wakeLock = null
                        }

                        // Show the result to the user
                        when (firmwareUpdateEvent.result) {
                            CheckAndInstallFirmwareUpdates.Result.Success -> {
                                MaterialDialog.Builder(it)
                                    .title(R.string.lock_firmware_update_succeeded_dialog_title)
                                    .content(getString(R.string.lock_firmware_update_succeeded_dialog_body))
                                    .positiveText(R.string.lock_firmware_update_succeeded_dialog_ok_button)
                                    .show()
                            }
                            CheckAndInstallFirmwareUpdates.Result.Failed -> {
                                val progressDialog =
                                    MaterialDialog.Builder(requireActivity())
                                        .apply {
                                            title(R.string.lock_firmware_update_dialog_title_failed)
                                            content(R.string.lock_firmware_update_fail_message)
                                            positiveText(R.string.lock_firmware_update_dialog_ok_button)
                                        }
                                        .build()

                                progressDialog.show()
                            }
                            // A done event with no finished result is only logged; no dialog
                            // appears.
                            CheckAndInstallFirmwareUpdates.Result.NotFinished -> {
                                logger.warn("Inside onFirmwareUpdateEvent, FirmwareUpdateEvent.isDone() = true BUT result = NotFinished. Something is fishy. Perhaps we forgot to set the result? Or maybe the progress.Calculator is malfunctioning")
                            }
                            CheckAndInstallFirmwareUpdates.Result.NoUpdateNeeded -> {
                                // Nothing to report
                            }
                            else -> {
                                logger.error(
                                    "LockManagerFragment doesn't know how to handle firmware update result '{}'",
                                    firmwareUpdateEvent.result
                                )
                            }
                        }
                    } else {
                        // The redirect check runs on every progress event. When OTA is enforced
                        // and this lock's update is mandatory, control passes to
                        // LockUpdateActivity before any announcement, progress or wake lock is
                        // handled.
                        if (AppFeaturesModel.enforceOTA()) {
                            if (Prefs.isFirmwareUpdateMandatory(integratedLockID)) {
                                startActivity(LockUpdateActivity.createIntent(it, integratedLockID))
                                return
                            }
                        }

                        if (!announceDialogShown) {
                            showFirmwareUpdateDialog()
                            announceDialogShown = true
                        }

                        binding.lockmanFirmwareProgressLayout.visibility = View.VISIBLE
                        // The progress is a fraction; the progress bar takes a whole percentage
                        val progressFloat = firmwareUpdateEvent.progressEvent.progress
                        // For example, a progress of 0.457 gives 45.7, which floors to 45; a
                        // fraction of 1.0 gives exactly MAX_PROGRESS.
                        val progressInt = floor(100.0 * progressFloat).toInt()
                        logger.info("Setting firmware update progress bar to {}%", progressInt)
                        binding.lockmanFirmwareProgressBar.max = MAX_PROGRESS
                        binding.lockmanFirmwareProgressBar.progress = progressInt
                        binding.lockmanFirmwareProgressText.setText(R.string.lock_updating_lock_firmware)

                        val powerManager = it.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // The lock is taken without a timeout, so it stays held until a done event
                        // or onStop releases it. Repeated progress events reuse it.
                        if (wakeLock == null) {
                            logger.debug("Acquiring wake lock for firmware update")
                            wakeLock = powerManager.newWakeLock(
                                PowerManager.FULL_WAKE_LOCK,
                                "BrabeFen Firmware Update"
                            ).apply {
                                acquire()
                            }
                        } else {
                            logger.debug("Already Acquired Wake Lock")
                        }
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Once unregistered, events sent while paused never arrive, so the bar may lag behind
        // until the next event after resume.
        lunaBus.unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Registering here pairs with the unregister in onPause, so handlers never touch the view
        // while the fragment is not resumed.
        lunaBus.register(this)
    }

    override fun onStop() {
        // If the update is still running, the next progress event after the fragment returns
        // acquires a new wake lock.
        super.onStop()
        // Release stayAwake since we're done
        wakeLock?.run {
            release()
            wakeLock = null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The integrated state is shown at once, before the first status arrives from the view
        // model.
        binding.lockmanLockButtonLottie.setLockStatus(LockStatus.INTEGRATED_OTHER_SYSTEM)
        binding.lockmanLockStatusTextview.setText(R.string.lockman_lock_status_integrated)
        binding.lockmanLockNameTextview.text = viewModel.integratedLock?.name

        lockStatusObserver = Observer(::onLockStatusChanged)
        // The observation is tied to the view lifecycle, so it ends when the view is destroyed.
        viewModel.lockStatus.observe(viewLifecycleOwner, lockStatusObserver)
    }

    /**
     * A Failure is logged and turns into null, which leaves the UI unchanged. A Processing result
     * is handed to throwNotAllowed.
     */
    private fun onLockStatusChanged(result: ViewModelResult<LockStatus>) {
        val status = when (result) {
            is ViewModelResult.Success -> result.value
            is ViewModelResult.Processing -> throwNotAllowed(result)
            is ViewModelResult.Failure -> {
                logger.warn(result.error.localizedMessage)
                null
            }
        }

        if (status != null) {
            // The reset prompt appears at most once per observer: removing the observer stops
            // later LOCKED or UNLOCKED emissions from stacking more dialogs. Statuses other than
            // these three are ignored.
            if (status == LockStatus.UNLOCKED || status == LockStatus.LOCKED) {
                showFactoryResetDialog()
                viewModel.lockStatus.removeObserver(lockStatusObserver)
            } else if (status == LockStatus.INTEGRATED_OTHER_SYSTEM) {
                binding.lockmanLockStatusTextview.setText(R.string.lock_integrated_with_third_party)
            }
        }
    }

    private fun showFactoryResetDialog() {
        // The dialog cannot be cancelled, so the user must pick No (go home) or Yes (reset).
        MaterialDialog.Builder(requireContext())
            .title(R.string.lock_manager_factory_reset_dialog_title)
            .content(R.string.lock_manager_factory_reset_dialog_message)
            .positiveText(R.string.alert_yes)
            .negativeText(R.string.alert_no)
            .cancelable(false)
            .onNegative { dialog: MaterialDialog, action: DialogAction ->
                navigateToDashboard(dialog, action)
            }
            .onPositive { dialog: MaterialDialog, action: DialogAction ->
                onFactoryResetConfirmed(dialog, action)
            }
            .show()
    }

    private fun navigateToDashboard(dialog: MaterialDialog, action: DialogAction) {
        // go home
        if (AppFeaturesModel.isEnableNewDashboard()) {
            // Both targets are opened with CLEAR_TOP and NEW_TASK. Unlike onFactoryResetResult,
            // the host activity is not finished here.
            startActivity(HomeActivity.createIntent(requireContext(), *intArrayOf(Intent.FLAG_ACTIVITY_CLEAR_TOP, Intent.FLAG_ACTIVITY_NEW_TASK)))
        } else {
            startActivity(KeychainActivity.createIntent(requireContext(), *intArrayOf(Intent.FLAG_ACTIVITY_CLEAR_TOP, Intent.FLAG_ACTIVITY_NEW_TASK),))
        }
    }

    private fun onFactoryResetConfirmed(dialog: MaterialDialog, action: DialogAction) {
        // The prompt closes before the reset begins, so it cannot be pressed twice.
        dialog.cancel()

        val resetResult = viewModel.factoryResetIntegratedLock()
        // Every emission of the returned LiveData runs onFactoryResetResult, which navigates home
        // and finishes the activity.
        resetResult.observe(viewLifecycleOwner) { result ->
            onFactoryResetResult(result)
        }
    }

    private fun onFactoryResetResult(result: ViewModelResult<*>) {
        // Any result other than Success is logged as a failure. Either way, the user is sent home.
        if (result is ViewModelResult.Success<*>) {
            logger.info("Successfully reset integrated lock")
        } else {
            logger.error("Failed to reset integrated lock")
        }

        //go home
        if (AppFeaturesModel.isEnableNewDashboard()) {
            startActivity(HomeActivity.createIntent(
                requireContext(),
                *intArrayOf(Intent.FLAG_ACTIVITY_CLEAR_TOP, Intent.FLAG_ACTIVITY_NEW_TASK)
            ))
        } else {
            startActivity(KeychainActivity.createIntent(
                requireContext(), *intArrayOf(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
            ))
        }
        // The host activity is finished after the home activity starts, so back does not return to
        // this lock.
        requireActivity().finish()
    }

    private fun createViewModel(it: LockIntegrationModeViewModelFactory): LockIntegrationModeViewModel {
        val lockId = requireArguments().getString("com.brabefen.lock_extras_key")
        // The !! throws if the fragment was created without the lock ID argument.
        return it.create(lockId!!)
    }

    // region Firmware Update Dialogs
    private fun showFirmwareUpdateDialog() {
        // A dialog already on screen is kept rather than replaced.
        if (firmwareDialog != null) {
            return
        }
        // With no activity attached, nothing is shown and firmwareDialog stays null.
        activity?.run {
            firmwareDialog =
                MaterialDialog.Builder(this)
                    .title(R.string.lock_announce_firmware_update_title)
                    .content(R.string.lock_announce_firmware_update_body)
                    .positiveText(R.string.lock_announce_firmware_update_ok_button)
                    .neutralText(R.string.lock_announce_firmware_update_learn_more_button)
                    .dismissListener { di: DialogInterface? ->
                        onAnnounceDialogDismissed(
                            di
                        )
                    }
                    .onPositive { dialog: MaterialDialog, action: DialogAction ->
                        onAnnounceDialogOk(
                            dialog,
                            action
                        )
                    }
                    .onNeutral { dialog: MaterialDialog, action: DialogAction ->
                        onAnnounceDialogLearnMore(
                            dialog,
                            action
                        )
                    }
                    .show()
        }
    }

    private fun onAnnounceDialogDismissed(di: DialogInterface?) {
        // Clearing the field lets showFirmwareUpdateDialog build a new dialog.
        // onFirmwareUpdateEvent still won't call it again, because announceDialogShown is already
        // true.
        firmwareDialog = null
    }

    private fun onAnnounceDialogOk(dialog: MaterialDialog, action: DialogAction) {
        logger.debug("User clicked the OK button in the 'Announce Firmware Update' dialog")
        // Dismissing the dialog fires the dismiss listener, which resets firmwareDialog.
        dialog.dismiss()
    }

    private fun onAnnounceDialogLearnMore(dialog: MaterialDialog, action: DialogAction) {
        logger.debug("User clicked the LEARN MORE button in the 'Announce Firmware Update' dialog")
        // The Learn More button opens the branded firmware update page, then closes the dialog.
        val intent = viewModel.brandedUrlCreator.getBrandedIntent(Urls.LOCK_FIRMWARE_UPDATE)
        startActivity(intent)
        dialog.dismiss()
    }
    // endregion
}
