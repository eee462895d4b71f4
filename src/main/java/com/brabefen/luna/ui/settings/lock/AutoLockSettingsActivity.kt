/*
 * Hosts the screen that edits a lock's automatic locking, or automatic closing when the intent's
 * auto-close flag is set. onCreate builds the views, then collects the view model's UI state
 * through AutoLockStateCollector. The collector writes into this activity's internal fields
 * (atATimeMode, instantAutoLock, selectedDuration) and calls updateUi or showAtATimeMode to
 * redraw. Input from the slider, switch, "when" chooser, day pickers and time picker changes those
 * same fields or goes to the view model, and enables the save button. The header back button,
 * switch, "when" row and save button get their listeners from bindClickListeners, which the
 * collector calls when the lock is ready.
 */
package com.brabefen.luna.ui.settings.lock

import com.brabefen.luna.framework.BaseActivity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import biweekly.util.DayOfWeek
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityAutoLockSettingsBinding
import com.brabefen.luna.model.Lock
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.pickers.TimePickerFragment
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.getFormattedScheduleTime
import com.brabefen.luna.ui.settings.scheduledLockUnLock.extension.secondsToLocalTime
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.UiScheduledOperation
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.LocaleUtils
import com.brabefen.luna.utils.rx.Rx
import com.brabefen.luna.utils.rx.rxmaterialdialog.RxMaterialDialogBuilder
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.StackingBehavior
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Acts as its own dialog dismiss and cancel listener, and either callback finishes the activity.
 */
@AndroidEntryPoint
class AutoLockSettingsActivity : BaseActivity(), DialogInterface.OnDismissListener,
    DialogInterface.OnCancelListener{

    /**
     * Assigned in onCreate. AutoLockStateCollector also reads it, so it must be set before state
     * collection starts.
     */
    internal lateinit var binding : ActivityAutoLockSettingsBinding

    /**
     * Holds the slider subscription, which is released in onDestroy.
     */
    private val disposables = CompositeDisposable()

    /**
     * The state collector reads the model back through this property to load lock info.
     */
    lateinit var viewModel: AutoLockViewModel

    /**
     * Injected by Hilt after construction, so it stays null until injection has run.
     */
    @Inject
    @JvmField
    var lockRepository: LockRepository? = null

    override fun onDismiss(dialog: DialogInterface) {
        finish()
    }

    override fun onCancel(dialog: DialogInterface) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAutoLockSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must use the same key string that createIntent writes.
        val lockId = intent.getStringExtra("com.brabefen.lock_extras_key")
        // viewModels is lazy, and reading value here creates or fetches the model at once, with
        // the factory callback supplying the lock id.
        viewModel = viewModels<AutoLockViewModel>(extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<AutoLockViewModelFactory> {
                it.create(lockId.orEmpty())
            }
        }).value

        // Read before any label is chosen, because every text choice below branches on it.
        autoCloseMode = intent.getBooleanExtra("auto_close_key", false)

        // Initialize Views
        binding.autoLockSettingsActionBar.headerActionBarTitle.setText(
            if(autoCloseMode) R.string.auto_close_settings else R.string.locking_settings)
        binding.autoCloseOpenSettingsWarning.visibility = if(autoCloseMode) View.VISIBLE else View.GONE
        binding.autoLockSettingsSwitch.setText(
            if(autoCloseMode) R.string.auto_close_enabled else R.string.auto_lock_enabled)
        binding.autoLockWhenTitle.setText(
            if(autoCloseMode) R.string.user_settings_close_door_when_title else R.string.user_settings_lock_door_when_title)
        // Slider positions are indexes into AUTO_LOCK_TIMINGS: its 12 entries give positions 0 to
        // 11.
        binding.autoLockSettingsTimingSlider.max = AUTO_LOCK_TIMINGS.size - 1
        // Save starts invisible, and enableSaveButton fades it in once something changes.
        binding.autoLockSettingsSave.animate().alpha(0.0f).start()
        // Must be filled before bindSchedule and onDayClick run, because both find day views
        // through this map.
        mDowViewMap = mapOf(
            DayOfWeek.SUNDAY to binding.scheduleUnlockDowSelector.suDayPicker,
            DayOfWeek.MONDAY to binding.scheduleUnlockDowSelector.moDayPicker,
            DayOfWeek.TUESDAY to binding.scheduleUnlockDowSelector.tuDayPicker,
            DayOfWeek.WEDNESDAY to binding.scheduleUnlockDowSelector.weDayPicker,
            DayOfWeek.THURSDAY to binding.scheduleUnlockDowSelector.thDayPicker,
            DayOfWeek.FRIDAY to binding.scheduleUnlockDowSelector.frDayPicker,
            DayOfWeek.SATURDAY to binding.scheduleUnlockDowSelector.saDayPicker
        )

        // Initialize day picker labels and their tag values
        mDowViewMap.forEach {
            it.value.text = LocaleUtils.getDayOfWeek(it.key)
            // onDayClick reads this tag to know which day a view stands for.
            it.value.setTag(R.id.day_picker_of_week, it.key)
            it.value.setOnClickListener { view ->
                onDayClick(view)
            }
        }

        // Draws the view model's staged schedule before any state arrives, so the time text, the
        // day views and selectedDays start in step.
        bindSchedule(binding, viewModel.stagedUiScheduleData)

        // Time Picker Callback
        binding.scheduleUnlockDowSelector.scheduleUnlockChooseTime.startTime.setOnClickListener { view ->
            showStartTimePicker()
        }

        // Default "off" message, shown until a state or updateUi replaces it.
        showMessage(if (autoCloseMode) R.string.no_auto_close else R.string.no_auto_lock)

        // Show spinner dialog until lock is ready
        val progress = MaterialDialog.Builder(this)
            .title(R.string.loading)
            .content(R.string.fetching_lock_info)
            .progress(true, 100).show()

        // The spinner is built, shown, then dismissed right away, so the collector holds a saving
        // dialog it can show later for a saving Processing state.
        val spinner = MaterialDialog.Builder(this)
            .title(R.string.saving_changes)
            .content(R.string.please_wait_saving)
            .progressIndeterminateStyle(true)
            .progress(true, 100).show()
        spinner.dismiss()

        // Each state emitted while the lifecycle scope is active goes to AutoLockStateCollector,
        // which drives both dialogs and this activity's fields.
        lifecycleScope.launch {
            viewModel.uiState.collect(AutoLockStateCollector(progress, this@AutoLockSettingsActivity, spinner))
        }

        // Observe slider changes
        val sliderChanges = Rx.seekBarRx(binding.autoLockSettingsTimingSlider).observeOn(
            AndroidSchedulers.mainThread())
        disposables.add(sliderChanges.subscribe({ event ->
            val newDuration = AUTO_LOCK_TIMINGS[event.progress.toInt()]
            // Only events of type 1 rewrite the time label, while every event still updates
            // selectedDuration. For 90 seconds the label reads 1m:30s.
            if (event.type == 1) {
                binding.autoLockSettingsTimerValue.text = String.format(
                    FORMAT_MIN_SEC,
                    newDuration / 60,
                    newDuration % 60
                )
            }
            // Compared before the assignment, so only a real change enables save.
            if (selectedDuration != newDuration) {
                enableSaveButton()
            }
            selectedDuration = newDuration
        }, {
            LOG.error("Error in slider subscription", it)
        }))
    }

    /**
     * The time picker subscription is dropped before super, and the slider subscription after it.
     */
    override fun onDestroy() {
        disposeTimePicker()
        super.onDestroy()
        BrabeFenUtils.safeUnsubscribe(disposables)
    }

    override fun onPause() {
        super.onPause()
        // Need to close the connection for the interval of time this page isn't shown
        viewModel.closeBleConnection()
    }

    /**
     * Opens the single-choice "when" list. Positions map to state as 0 instant, 1 timed and 2 at a
     * time. The third entry is listed only when the lock supports at-a-time locking.
     */
    fun showAutoLockOptions() {
        if (!autoCloseMode && viewModel.lockSupportsAutoLock() || autoCloseMode && viewModel.lockSupportsAutoLock()) {
            return
        }
        val items = if (viewModel.lockSupportsAtATime()) {
            listOf(
                getString(R.string.instantly),
                getString(R.string.at_a_time),
                getString(R.string.lock_at_a_time_title)
            )
        } else {
            listOf(
                getString(R.string.instantly),
                getString(R.string.at_a_time)
            )
        }
        // This inverts the callback mapping. At-a-time is checked first, so a state with both
        // flags set preselects position 2.
        val selectedItem = when {
            atATimeMode -> 2
            instantAutoLock -> 0
            else -> 1
        }
        MaterialDialog.Builder(this)
            .title(R.string.`when`)
            .items(items)
            .itemsColor(resources.getColor(R.color.regularText))
            .negativeText(R.string.cancel)
            .positiveText(R.string.ok)
            .itemsCallbackSingleChoice(selectedItem,
                MaterialDialog.ListCallbackSingleChoice { _, _, position, _ ->
                    val isInstant = position == 0
                    // Picking instant while door state is disabled opens the door sense prompt and
                    // leaves every field unchanged.
                    if (isInstant && viewModel.isDoorStateDisabled) {
                        showDoorSenseDialog()
                        return@ListCallbackSingleChoice true
                    }
                    if (instantAutoLock != isInstant) {
                        enableSaveButton()
                    }
                    instantAutoLock = isInstant
                    // Any choice other than position 2 leaves at-a-time mode, and updateUi redraws
                    // for the new pair of flags.
                    atATimeMode = position == 2
                    updateUi()
                    true
                }).show()
    }

    /**
     * Asks what should replace auto-lock. Either way the activity finishes afterwards, even when
     * the view model call fails.
     */
    fun showDeleteConfirmation() {
        RxMaterialDialogBuilder(this)
            .title(R.string.remove_auto_lock)
            .content(R.string.are_you_sure)
            .positiveText(R.string.at_a_time)
            .negativeText(R.string.turn_off)
            .observeButtonAction()
            .flatMap {
                // The positive button keeps the current duration, for example 90, and the other
                // button passes 0.
                val newDuration = if (it.second === DialogAction.POSITIVE) selectedDuration else 0
                viewModel.deleteAutoLockForDoorSense(newDuration)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(Rx.autoDispose(this))
            .subscribe({ _ -> finish() }, {
                LOG.error ("Error when setting autolock timing", it)
                finish()
            })
    }

    /**
     * Chooses one of three view model save paths. In at-a-time mode the switch state is passed as
     * retrigger. When a duration or instant lock is set, auto-lock is deleted and the at-a-time
     * setting is saved. Otherwise only the scheduled action is saved or deleted. Outside at-a-time
     * mode the duration and instant flag are saved as auto-lock settings.
     */
    private fun saveSettings() {
        if (atATimeMode){
            val retrigger = binding.autoLockSettingsSwitch.isChecked
            if (selectedDuration > 0 || instantAutoLock) {
                viewModel.deleteAutoLockAndSaveLockAtATime(this, retrigger)
            } else {
                viewModel.saveOrDeleteLockAtATimeScheduledAction(isSwitchEnabled = retrigger)
            }
        } else {
            viewModel.setAndSaveAutoLockSettings(
                selectedDuration,
                instantAutoLock,
                this
            )
        }
    }

    fun showDoorSenseDialog() {
        // The door sense fragment is built up front but shown only if the user taps enable.
        val doorSenseDialog = ManageDoorSenseDialogFragment.getInstance(viewModel.lock)
        MaterialDialog.Builder(this)
            .title(R.string.enable_door_sense)
            .content(R.string.warning_door_state_compatibility)
            .stackingBehavior(StackingBehavior.ALWAYS)
            .btnStackedGravity(GravityEnum.END)
            .positiveText(R.string.enable)
            .negativeText(R.string.cancel)
            .onPositive { _, _ -> doorSenseDialog.show(supportFragmentManager, "Manage") }
            .show()
    }

    /**
     * Fades in only while the button is still partly transparent, so repeated calls don't restart
     * the animation.
     */
    fun enableSaveButton() {
        if (binding.autoLockSettingsSave.alpha < 1.0f) {
            binding.autoLockSettingsSave.animate().alpha(1.0f).start()
        }
        binding.autoLockSettingsSave.isEnabled = true
    }

    /**
     * Sets the switch with broadcast raised, though onSwitchStateChanged consults that flag only
     * outside at-a-time mode. It then swaps the timing slider group for the day and time selector.
     */
    fun showAtATimeMode() {
        broadcast = true
        binding.autoLockSettingsSwitch.isChecked = true
        broadcast = false
        binding.scheduleUnlockDowSelector.root.visibility = View.VISIBLE
        binding.autoLockSettingsWhenContainer.visibility = View.VISIBLE
        binding.autoLockGroupEnabled.visibility = View.GONE
        binding.autoLockSettingsTimingHint.visibility = View.GONE
        binding.autoLockWhenValue.setText(R.string.lock_at_a_time_title)
        showMessage(R.string.autolock_to_lock_at_a_time)
    }

    /**
     * Uses the same broadcast guard as showAtATimeMode, then shows the timing group and hides the
     * day selector.
     */
    private fun showAutoLockMode() {
        broadcast = true
        binding.autoLockSettingsSwitch.isChecked = true
        broadcast = false
        binding.autoLockGroupEnabled.visibility = View.VISIBLE
        binding.autoLockSettingsWhenContainer.visibility = View.VISIBLE
        binding.autoLockSettingsTimingHint.visibility = View.VISIBLE
        binding.scheduleUnlockDowSelector.root.visibility = View.GONE
    }

    /**
     * Redraws from atATimeMode, selectedDuration and instantAutoLock in one of three layouts: at a
     * time, off when the duration is 0, or instant or timed auto-lock. The delayed transition
     * animates the visibility changes that follow.
     */
    fun updateUi() {
        TransitionManager.beginDelayedTransition(binding.coordinatorLayoutA.getChildAt(0) as ViewGroup)

        val localInstantLock = instantAutoLock
        val localAutoLockDur = selectedDuration
        val shouldEnable = viewModel.isDoorStateEnabled()
        var notificationId: Int

        // Position 3 (90 seconds) is the fallback when the duration is not in the table. For 45
        // seconds the slider sits at 90 while the label reads 0m:45s.
        var sliderDur = 3
        for (i in AUTO_LOCK_TIMINGS.indices) {
            if (AUTO_LOCK_TIMINGS[i] == localAutoLockDur) {
                sliderDur = i
            }
        }
        if (atATimeMode){
            showAtATimeMode()
        } else if (localAutoLockDur == 0) {
            // A duration of 0 means off. The switch is cleared under the broadcast guard and every
            // settings group is hidden.
            notificationId = when {
                autoCloseMode -> R.string.no_auto_close
                else -> R.string.no_auto_lock
            }
            showMessage(notificationId)
            broadcast = true
            binding.autoLockSettingsSwitch.isChecked = false
            broadcast = false
            binding.autoLockGroupEnabled.visibility = View.GONE
            binding.autoLockSettingsWhenContainer.visibility = View.GONE
            binding.autoLockSettingsTimingHint.visibility = View.GONE
            binding.scheduleUnlockDowSelector.root.visibility = View.GONE
        } else {
            // Any non-zero duration enables save, even when the value came from the lock rather
            // than the user.
            enableSaveButton()
            showAutoLockMode()

            // Instant lock changes the timing title and hint only when door state is enabled.
            if (localInstantLock) {
                notificationId = R.string.warning_lock_instantly
                showMessage(notificationId)
                binding.autoLockWhenValue.setText(R.string.instantly)
                if (shouldEnable) {
                    binding.autoLockSettingsTimingTitle.setText(R.string.relock_time)
                    binding.autoLockSettingsTimingHint.setText(R.string.auto_lock_hint)
                }
            } else {
                binding.autoLockSettingsTimingTitle.setText(if (autoCloseMode)  R.string.auto_close_time else R.string.auto_lock_time)
                binding.autoLockWhenValue.setText(R.string.at_a_time)
                binding.autoLockSettingsTimingHint.setText(R.string.autolock_timing_hint)
                // Without door state a warning is shown. When doorSense is also false, the "when"
                // row and the hint are hidden as well.
                if (!shouldEnable) {
                    notificationId = when {
                        autoCloseMode -> R.string.warning_auto_close
                        else -> R.string.no_autolock_not_available_without_door_sense
                    }
                    showMessage(notificationId)
                    if (!viewModel.doorSense){
                        binding.autoLockSettingsWhenContainer.visibility = View.GONE
                        binding.autoLockSettingsTimingHint.visibility = View.GONE
                    }
                } else {
                    notificationId = when {
                        autoCloseMode -> R.string.warning_auto_close
                        else -> R.string.warning_lock_at_a_time
                    }
                    showMessage(notificationId)
                }
            }
            // Slider position and time label are set after the branches, so both match the current
            // duration.
            binding.autoLockSettingsTimingSlider.progress = sliderDur
            binding.autoLockSettingsTimerValue.text = String.format(
                FORMAT_MIN_SEC,
                localAutoLockDur / 60,
                localAutoLockDur % 60
            )
        }
        // In auto-close mode the timing hint is hidden after whichever branch ran.
        if (autoCloseMode) {
            binding.autoLockSettingsTimingHint.visibility = View.GONE
        }

        // Fix the "when" label for locks that only support timed or only instant locking
        updateWhenLabel()
    }

    /**
     * Opens a picker at the staged schedule time and sends the picked time to the view model. The
     * new subscription replaces any earlier one, so one picker result stream is handled at a time.
     */
    fun showStartTimePicker() {
        val timePickerFragment = TimePickerFragment.newInstance(
            secondsToLocalTime(viewModel.stagedUiScheduleData.timeSeconds)
        )
        val disposable = timePickerFragment.timeSignal()
            .subscribe({time ->
                LOG.debug("Time ${time.hourOfDay}:${time.minuteOfHour}")
                viewModel.onTimeSelectionUpdated(time)
            },{
                LOG.error("Unexpected error while updating the Start Time")
            })
        setTimePickerDisposable(disposable)
        timePickerFragment.show(supportFragmentManager, "start_time")
    }


    fun updateWhenLabel() {

        // With neither a timed-only nor an instant-only flag set, the label written by updateUi is
        // kept.
        val canInstantLock = viewModel.autoCloseIsInstantOnly || viewModel.autoLockIsInstantOnly
        // Timed-only takes precedence over instant-only
        val hideLabel = viewModel.autoCloseIsTimedOnly || viewModel.autoLockIsTimedOnly
        if (hideLabel) {
            binding.autoLockWhenValue.setText(R.string.at_a_time)
        } else if (canInstantLock){
            binding.autoLockWhenValue.setText(R.string.instantly)
        }
    }

    /**
     * Toggles the view and selectedDays together, then sends the whole list to the view model.
     * Adding only when the view was unselected keeps the list free of duplicates while the two
     * stay in step.
     */
    fun onDayClick(view: View) {
        val currentDow = view.getTag(R.id.day_picker_of_week) as DayOfWeek
        val currentState = view.isSelected
        //update current day state.
        view.isSelected = !currentState
        //update selected days.
        if (!currentState)
            selectedDays.add(currentDow)
        else
            selectedDays.remove(currentDow)

        viewModel.onDaySelectionUpdated(selectedDays)
    }

    /**
     * Every message shares one banner, and nothing here hides it again.
     */
    fun showMessage(@StringRes messageId: Int) {
        binding.autoLockSettingsMessaging.setText(messageId)
        binding.autoLockSettingsMessaging.visibility = View.VISIBLE
    }

    /**
     * Called by the state collector on LockReady, so these four controls have no listeners before
     * the lock is ready.
     */
    fun bindClickListeners() {
        binding.autoLockSettingsActionBar.headerBackButtonRipple.setOnClickListener {
            onPerformBackPress()
        }
        binding.autoLockSettingsSwitch.setOnCheckedChangeListener { _, isChecked ->
            onSwitchStateChanged(isChecked)
        }
        binding.autoLockSettingsWhenContainer.setOnClickListener {
            showAutoLockOptions()
        }
        binding.autoLockSettingsSave.setOnClickListener {
            saveSettings()
        }
    }

    /**
     * Rebuilds selectedDays from scratch and marks each day view selected when the schedule's
     * recurrence contains its abbr. This keeps the views and the list consistent for onDayClick.
     */
    fun bindSchedule(
        binding: ActivityAutoLockSettingsBinding,
        uiScheduledOperation: UiScheduledOperation
    ) {
        // Initialize the start time with value from schedule
        binding.scheduleUnlockDowSelector.scheduleUnlockChooseTime.startTime.text = uiScheduledOperation.getFormattedScheduleTime()

        //initialize selected days of week with values from new schedule
        selectedDays = mutableListOf()
        mDowViewMap.forEach {
            it.value.isSelected = uiScheduledOperation.recurrence.contains(it.key.abbr)
            if (it.value.isSelected)
                selectedDays.add(it.key)
        }

    }

    /**
     * Raised while code sets the switch, so onSwitchStateChanged can tell those changes from user
     * taps.
     */
    var broadcast: Boolean = false

    /**
     * In at-a-time mode every change goes to the view model. Otherwise a user tap clears instant
     * mode. Off sets the duration to 0, while on either asks for door sense or starts at the
     * 90-second default.
     */
    fun onSwitchStateChanged(isChecked: Boolean) {
        if (atATimeMode){
            viewModel.onSwitchStateUpdated(isEnabled = isChecked)
        } else {
            if (broadcast) {
                return
            }
            instantAutoLock = false
            if (!isChecked) {
                selectedDuration = 0
            } else {
                if (viewModel.isDoorSenseRequired()) {
                    // On this path selectedDuration keeps its previous value, so updateUi redraws
                    // from that value.
                    showDoorSenseDialog()
                } else {
                    // Index 3 is 90 seconds, the same default used by the slider fallback in
                    // updateUi. A lock that only locks at once gets instant auto-lock.
                    selectedDuration = AUTO_LOCK_TIMINGS[3]
                    instantAutoLock = viewModel.autoLockIsInstantOnly
                }
            }
            updateUi()
            enableSaveButton()
        }
    }

    private fun disposeTimePicker() {
        val disposable = timePickerDisposable
        if (disposable != null) {
            disposable.dispose()
            timePickerDisposable = null
        }
    }

    /**
     * Disposes the previous subscription before storing the new one.
     */
    fun setTimePickerDisposable(disposable: Disposable?) {
        disposeTimePicker()
        timePickerDisposable = disposable
    }

    /**
     * Fixed from the intent in onCreate, and it chooses auto-close wording throughout.
     */
    internal var autoCloseMode = false
    /**
     * Shared with AutoLockStateCollector, which writes these fields when lock info or a schedule
     * arrives. updateUi and saveSettings read them.
     */
    internal var instantAutoLock = false
    internal var atATimeMode = false
    /**
     * In seconds, with 0 meaning off. The slider and defaults take values from AUTO_LOCK_TIMINGS,
     * while the collector copies the lock's own value.
     */
    internal var selectedDuration: Int = 0
    private var timePickerDisposable: Disposable? = null
    /**
     * Replaced by bindSchedule and edited by onDayClick.
     */
    internal var selectedDays : MutableList<DayOfWeek> = ArrayList()
    /**
     * Filled in onCreate, so reading it earlier throws.
     */
    internal lateinit var mDowViewMap: Map<DayOfWeek, TextView>

    companion object {
        @JvmField
        val LOG: Logger = LoggerFactory.getLogger(AutoLockSettingsActivity::class.java)
        @JvmField
        val AUTO_LOCK_TIMINGS = intArrayOf(10, 30, 60, 90, 120, 150, 180, 240, 300, 600, 1200, 1800)
        // Minutes are unpadded and seconds are padded to two digits, so 600 gives 10m:00s.
        const val FORMAT_MIN_SEC = "%01dm:%02ds"
        const val AT_A_TIME_FORMAT_MIN_SEC = "%02d:%02d"

        // Writes the two extras that onCreate reads back, so the keys must match.
        @JvmStatic
        fun createIntent(context: Context?, lock: Lock, showAsAutoClose: Boolean): Intent =
            Intent(context, AutoLockSettingsActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lock.id)
                .putExtra("auto_close_key", showAsAutoClose)
    }
}
