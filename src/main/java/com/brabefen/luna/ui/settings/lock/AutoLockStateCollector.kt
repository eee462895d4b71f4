/*
 * Turns each UI state emitted by the auto-lock view model into dialog and view changes on
 * AutoLockSettingsActivity. It holds the two dialogs the activity built: a loading progress dialog
 * and a saving spinner. Processing states show one dialog and close the other, while results and
 * errors close them. Data states copy values into the activity's internal fields and then call its
 * redraw methods, so those fields are the state the two classes share.
 */
package com.brabefen.luna.ui.settings.lock

import android.view.View
import com.brabefen.luna.R
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.BaseScheduledActionViewModel.BaseScheduledActionUIState
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.LockAtATimeViewState
import com.brabefen.luna.utils.libextensions.Lunabar
import kotlinx.coroutines.flow.FlowCollector

class AutoLockStateCollector(private val progressDialog: MaterialDialog,
                             private val activity: AutoLockSettingsActivity,
                             private val spinnerDialog: MaterialDialog) : FlowCollector<BaseScheduledActionUIState> {

    override suspend fun emit(value: BaseScheduledActionUIState) {
        handleState(value)
    }

    private suspend fun handleState(state: BaseScheduledActionUIState) {
        when (state) {
            // Hides rather than dismisses the loading dialog, which a later Processing state may
            // show again.
            BaseScheduledActionUIState.ClearErrorState -> {
                progressDialog.hide()
            }
            // A conflict closes both dialogs and explains it in a dialog that only offers OK.
            BaseScheduledActionUIState.ConflictErrorState -> {
                progressDialog.hide()
                spinnerDialog.dismiss()
                MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.lock_conflict_message))
                    .content(R.string.switch_off_first)
                    .positiveText(activity.getString(R.string.ok))
                    .onPositive { dialog1, _ -> dialog1.dismiss() }
                    .show()
            }
            BaseScheduledActionUIState.ErrorState -> {
                progressDialog.hide()
                spinnerDialog.dismiss()
                Lunabar.with(activity.binding.coordinatorLayoutA)
                    .message(R.string.error_generic_message)
                    .show()
            }
            // A successful save closes the screen.
            BaseScheduledActionUIState.ChangesSavedState -> {
                spinnerDialog.dismiss()
                activity.finish()
            }
            is BaseScheduledActionUIState.Processing -> {
                // Saving and loading swap dialogs, so only one of the two is visible.
                if (state.isSaving) {
                    spinnerDialog.show()
                    progressDialog.dismiss()
                } else {
                    spinnerDialog.dismiss()
                    progressDialog.show()
                }
            }
            is BaseScheduledActionUIState.ActiveScheduleState -> {
                // An active schedule switches to at-a-time mode, keeps the 90-second default as
                // the timed duration, and draws the schedule's days and time.
                progressDialog.hide()
                activity.atATimeMode = true
                activity.instantAutoLock = false
                activity.selectedDuration = AutoLockSettingsActivity.AUTO_LOCK_TIMINGS[3]
                activity.enableSaveButton()
                activity.showAtATimeMode()
                activity.bindSchedule(activity.binding, state.schedule)
            }
            is BaseScheduledActionUIState.UnSavedChanges -> {
                // Unsaved changes enable save and redraw the schedule. With the switch off, the
                // schedule controls are hidden and the off message returns.
                progressDialog.hide()
                val binding = activity.binding
                binding.autoLockSettingsSave.isEnabled = true
                activity.enableSaveButton()
                activity.bindSchedule(binding, state.schedule)
                if (!binding.autoLockSettingsSwitch.isChecked){
                    binding.autoLockSettingsWhenContainer.visibility = View.GONE
                    binding.scheduleUnlockDowSelector.root.visibility = View.GONE
                    activity.showMessage(if (activity.autoCloseMode) R.string.no_auto_close else R.string.no_auto_lock)
                }
            }
            BaseScheduledActionUIState.LockReady ->{
                // Starts loading lock info, and only then binds the activity's click listeners.
                activity.viewModel.loadLockInfo(activity)
                activity.bindClickListeners()
            }
            is LockAtATimeViewState.AutoLockInfoViewState -> {
                // Lock info leaves at-a-time mode and copies the instant flag and duration before
                // updateUi. The delete confirmation opens first when the data asks for it.
                activity.atATimeMode = false
                val data = state.autoLockInfoData
                activity.instantAutoLock = data.instantEnabled
                activity.selectedDuration = data.autoLockDuration
                if (data.showDialog){
                    activity.showDeleteConfirmation()
                }
                activity.updateUi()
                progressDialog.dismiss()
            }
            BaseScheduledActionUIState.Initialization -> {
                // Save stays disabled until a later state enables it.
                activity.binding.autoLockSettingsSave.isEnabled = false
                progressDialog.hide()
            }

            // A lock that fails to load closes the screen after the message.
            BaseScheduledActionUIState.ErrorInitializingLock -> {
                progressDialog.hide()
                spinnerDialog.dismiss()
                Lunabar.with(activity.binding.coordinatorLayoutA)
                    .message(R.string.error_loading_lock)
                    .show()
                activity.finish()
            }

            BaseScheduledActionUIState.ErrorNoBLConnection -> {
                spinnerDialog.dismiss()
                progressDialog.hide()
                Lunabar.with(activity.binding.coordinatorLayoutA)
                    .message(R.string.msg_reconnect_bluetooth)
                    .show()
            }

            // Only logged, and both dialogs are left as they are.
            BaseScheduledActionUIState.ErrorNoNetworkConnection -> {
                AutoLockSettingsActivity.LOG.debug("[AutoLockSettings] No network connection")
            }
        }
    }
}
