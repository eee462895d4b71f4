/*
 * Views and view model talk one way each. Taps on days, the switch, the time and Save go to the
 * view model as calls, and the view model's uiState is collected while the view is started and
 * drawn by render. The day labels live in one map that the click handlers and bindSchedule share.
 * Each label's selected flag holds the chosen days. The binding exists only between onCreateView
 * and onDestroyView.
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import biweekly.util.DayOfWeek
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentUnlockAtATimeBinding
import com.brabefen.luna.ui.pickers.TimePickerFragment
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.getFormattedScheduleTime
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.secondsToLocalTime
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.UiScheduledOperation
import com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime.viewModel.UnLockAtATimeViewModel
import com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime.viewModel.UnLockAtATimeViewModelFactory
import com.brabefen.luna.ui.settings.scheduledLockUnLock.viewModel.BaseScheduledActionViewModel.BaseScheduledActionUIState
import com.brabefen.luna.utils.LocaleUtils
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.launch

/**
 * The lock's unlock-at-a-time schedule, kept by the cloud (which has the lock's bridge unlock it):
 * the switch turns it on from the default schedule or off, the days and time are picked, and Save
 * stores the schedule (or deletes it when the switch is off). A saved change closes the screen.
 */
@AndroidEntryPoint
class UnlockAtATimeFragment : Fragment() {

    /**
     * Built through the assisted factory with the lock id from the navigation arguments;
     * fromBundle throws if the id is missing.
     */
    val viewModel: UnLockAtATimeViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<UnLockAtATimeViewModelFactory> {
            it.create(UnlockAtATimeFragmentArgs.fromBundle(requireArguments()).lockId)
        }
    })

    /**
     * Null outside the view's lifetime; render checks it so it does nothing once the view is gone.
     */
    private var binding: FragmentUnlockAtATimeBinding? = null
    /**
     * The subscription to the open time picker. It is replaced when the picker opens again and
     * disposed with the view.
     */
    private var timePicker: Disposable? = null
    /**
     * Filled in onViewCreated before collection starts, so render and bindSchedule can rely on it.
     */
    private lateinit var days: Map<DayOfWeek, TextView>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentUnlockAtATimeBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // onCreateView always sets the binding before this runs.
        val binding = binding!!
        val selector = binding.unlockAtATimeDowSelector
        days = mapOf(
            DayOfWeek.SUNDAY to selector.suDayPicker,
            DayOfWeek.MONDAY to selector.moDayPicker,
            DayOfWeek.TUESDAY to selector.tuDayPicker,
            DayOfWeek.WEDNESDAY to selector.weDayPicker,
            DayOfWeek.THURSDAY to selector.thDayPicker,
            DayOfWeek.FRIDAY to selector.frDayPicker,
            DayOfWeek.SATURDAY to selector.saDayPicker,
        )
        // Each label shows the localized day name. A tap toggles its selected flag and sends every
        // selected day in map order, Sunday first. For example, tapping Friday and then Monday
        // sends [MONDAY, FRIDAY].
        days.forEach { (day, text) ->
            text.text = LocaleUtils.getDayOfWeek(day)
            text.setOnClickListener {
                text.isSelected = !text.isSelected
                viewModel.onDaySelectionUpdated(days.filterValues { it.isSelected }.keys.toList())
            }
        }
        // The picker opens at the time the view model has staged, not at the time shown on the
        // label.
        selector.scheduleUnlockChooseTime.startTime.setOnClickListener { showTimePicker() }
        // Hides or shows the day and time selector along with the switch and reports the change.
        binding.unlockAtATimeSwitch.setOnCheckedChangeListener { _, enabled ->
            selector.root.visibility = if (enabled) View.VISIBLE else View.GONE
            viewModel.onSwitchStateUpdated(enabled)
        }
        // With the switch on, Save stores the staged schedule; with it off, Save removes the saved
        // one.
        binding.unlockAtATimeSave.setOnClickListener {
            if (binding.unlockAtATimeSwitch.isChecked) {
                viewModel.saveBeScheduledAction(deleteEntryOnFailedConfirmation = true)
            } else {
                viewModel.deleteBeScheduledAction()
            }
        }
        // Collection is tied to the view's lifecycle. It stops when the view drops below STARTED
        // and restarts when it returns, so no state is drawn into a stopped view.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect { render(it) }
            }
        }
    }

    private fun render(state: BaseScheduledActionUIState) {
        val binding = binding ?: return
        // The progress indicator is visible only in Processing; every other state hides it.
        binding.unlockAtATimeProgress.visibility = if (state is BaseScheduledActionUIState.Processing) View.VISIBLE else View.GONE
        when (state) {
            // Loading the schedule depends on the lock having a bridge. Without one, the switch is
            // disabled and a message says a bridge is needed.
            BaseScheduledActionUIState.LockReady -> {
                if (viewModel.lock.hasBridge()) {
                    viewModel.updateLockDbInfo()
                } else {
                    binding.unlockAtATimeSwitch.isEnabled = false
                    binding.unlockAtATimeMessage.setText(R.string.unlock_at_a_time_needs_bridge)
                }
            }
            is BaseScheduledActionUIState.Processing -> binding.unlockAtATimeSave.isEnabled = false
            is BaseScheduledActionUIState.ActiveScheduleState -> {
                // A saved schedule turns the switch on quietly and fills the days and time. Save
                // stays off until something is changed.
                showSwitch(binding, true)
                bindSchedule(binding, state.schedule)
                binding.unlockAtATimeSave.isEnabled = false
            }
            is BaseScheduledActionUIState.UnSavedChanges -> {
                // Edits show on screen as they are made and enable Save.
                bindSchedule(binding, state.schedule)
                binding.unlockAtATimeSave.isEnabled = true
            }
            BaseScheduledActionUIState.Initialization -> binding.unlockAtATimeSave.isEnabled = false
            // A successful save or delete ends the whole activity.
            BaseScheduledActionUIState.ChangesSavedState -> requireActivity().finish()
            BaseScheduledActionUIState.ConflictErrorState -> showError(binding, R.string.lock_conflict_message)
            BaseScheduledActionUIState.ErrorNoBLConnection -> showError(binding, R.string.msg_reconnect_bluetooth)
            // A general failure and a lost network connection show the same generic message.
            BaseScheduledActionUIState.ErrorState,
            BaseScheduledActionUIState.ErrorNoNetworkConnection -> showError(binding, R.string.error_generic_message)
            // Without the lock, the screen has nothing to work on, so it closes after the message.
            BaseScheduledActionUIState.ErrorInitializingLock -> {
                showError(binding, R.string.error_loading_lock)
                requireActivity().finish()
            }
            // Empties the message line that earlier errors used.
            BaseScheduledActionUIState.ClearErrorState -> binding.unlockAtATimeMessage.text = ""
            else -> Unit
        }
    }

    /**
     * Sets the switch without reporting back. The listener is removed first, so setting isChecked
     * does not call onSwitchStateUpdated. The same listener is then put back.
     */
    private fun showSwitch(binding: FragmentUnlockAtATimeBinding, enabled: Boolean) {
        binding.unlockAtATimeSwitch.setOnCheckedChangeListener(null)
        binding.unlockAtATimeSwitch.isChecked = enabled
        binding.unlockAtATimeDowSelector.root.visibility = if (enabled) View.VISIBLE else View.GONE
        binding.unlockAtATimeSwitch.setOnCheckedChangeListener { _, checked ->
            binding.unlockAtATimeDowSelector.root.visibility = if (checked) View.VISIBLE else View.GONE
            viewModel.onSwitchStateUpdated(checked)
        }
    }

    /**
     * Shows the schedule by marking each day whose abbreviation is in the recurrence. For example,
     * ["MO", "FR"] selects Monday and Friday and clears the others.
     */
    private fun bindSchedule(binding: FragmentUnlockAtATimeBinding, schedule: UiScheduledOperation) {
        binding.unlockAtATimeDowSelector.scheduleUnlockChooseTime.startTime.text = schedule.getFormattedScheduleTime()
        days.forEach { (day, text) -> text.isSelected = schedule.recurrence.contains(day.abbr) }
    }

    /** The message of a failed load or save; the schedule can be saved again. */
    private fun showError(binding: FragmentUnlockAtATimeBinding, message: Int) {
        binding.unlockAtATimeMessage.setText(message)
        // Save is re-enabled so the user can try again after the error.
        binding.unlockAtATimeSave.isEnabled = true
    }

    /**
     * Shows the picker at the staged time. The previous subscription is dropped so that only the
     * newest picker reports a picked time to the view model.
     */
    private fun showTimePicker() {
        val picker = TimePickerFragment.newInstance(secondsToLocalTime(viewModel.stagedUiScheduleData.timeSeconds))
        timePicker?.dispose()
        timePicker = picker.timeSignal().subscribe { viewModel.onTimeSelectionUpdated(it) }
        picker.show(childFragmentManager, "start_time")
    }

    /**
     * Drops the picker subscription and the binding so that nothing touches the destroyed views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        timePicker?.dispose()
        binding = null
    }
}
