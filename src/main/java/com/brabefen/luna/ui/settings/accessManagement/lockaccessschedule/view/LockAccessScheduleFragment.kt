/*
 * Shows and edits one user's access schedule for one lock as a recycler list. The user and lock
 * come from navigation arguments and are passed into a factory-built view model. After the view is
 * built, a progress bar stays up until the view model posts core data; that data fills the header,
 * sets up the save button and may raise one of two setup dialogs. Row requests arrive through
 * onHandleUserActionResult, which opens a date or time picker, rebuilds the value in the resolved
 * timezone and sends it to the view model in UTC. Saving hides the list and waits for a result
 * that either navigates back or restores the views, while a shared activity-scoped view model
 * carries back-press, save and setup events to and from the host.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentLockAccessScheduleBinding
import com.brabefen.luna.databinding.Gmv2SettingRecyclerLayoutBinding
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment
import com.brabefen.luna.orchestra.util.recycler.UserAction
import com.brabefen.luna.orchestra.util.recycler.ViewFactories
import com.brabefen.luna.orchestra.util.recycler.ViewFactory
import com.brabefen.luna.orchestra.util.recycler.ViewHolderFactory
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.pickers.DatePickerFragment
import com.brabefen.luna.ui.pickers.TimePickerFragment
import com.brabefen.luna.ui.settings.accessManagement.GenericViewModelErrorHandler
import com.brabefen.luna.ui.settings.accessManagement.GuestManagementUtils
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.LockAccessScheduleListItemData
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.WhichDate
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.model.WhichTime
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.viewmodel.LockAccessScheduleViewModel
import com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.viewmodel.LockAccessScheduleViewModelFactory
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlBaseViewModel
import com.brabefen.luna.utils.compareStringWithoutWhitespace
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import io.reactivex.disposables.Disposable
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.slf4j.LoggerFactory

/**
 * The type arguments bind the inherited recycler machinery to schedule rows, and the viewModel
 * property used throughout has the LockAccessScheduleViewModel type given here.
 */
@AndroidEntryPoint
class LockAccessScheduleFragment : BaseRecyclerFragment<LockAccessScheduleItemIdentifier,
        LockAccessScheduleListItemData,
        BaseListItemModelViewHolder<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData>,
        LockAccessScheduleViewModel>() {
    /**
     * This binding and the view fields below are assigned only in onCreateView, so any method that
     * reads them must run after it.
     */
    private lateinit var mViewBinding: Gmv2SettingRecyclerLayoutBinding
    private lateinit var scheduleSaveButton: Button
    private lateinit var scheduleRecycleView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var scheduleHeader: LinearLayout
    private lateinit var scheduleHeaderDivider: View
    /**
     * Made visible only when one of the two setup dialogs in handleCoreDataUpdate is raised;
     * neither hideScheduleViews nor showScheduleViews touches it.
     */
    private lateinit var rtcMissingMessage: TextView
    /**
     * Supplies the userId and lockId passed to the view model factory.
     */
    private val args: LockAccessScheduleFragmentArgs by navArgs()
    /**
     * Scoped to the activity, so events posted here reach the host activity, and events the host
     * posts reach this screen's observer.
     */
    private val accessControlViewModel by activityViewModels<AccessControlBaseViewModel>()

    /**
     * Holds the subscription to the most recently opened date or time picker; each new picker
     * disposes the previous one before storing its own, and onDestroyView disposes the last.
     */
    private var timePickerDisposable: Disposable? = null

    private lateinit var mErrorHandler: GenericViewModelErrorHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate so it exists before any observer in onViewCreated passes it an error;
        // it is given a callback that navigates back out of this screen.
        mErrorHandler = GenericViewModelErrorHandler(this) { GuestManagementUtils.navigateBack(this) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout is inflated through its own binding but read through the shared settings-list
        // binding, whose bind() looks up the ids it expects on this root.
        val root = FragmentLockAccessScheduleBinding.inflate(inflater, container, false).root
        mViewBinding = Gmv2SettingRecyclerLayoutBinding.bind(root)
        scheduleSaveButton = mViewBinding.saveButton
        scheduleRecycleView = mViewBinding.recyclerView
        progressBar = mViewBinding.loadingAccessScheduleView
        scheduleHeader = mViewBinding.headerLayout.headerLayout
        scheduleHeaderDivider = mViewBinding.headerDivider.headerDivider
        rtcMissingMessage = mViewBinding.rtcMissingTextView
        // Tapping save and a SaveChangeEvent from the shared view model both go through
        // onSaveClick.
        scheduleSaveButton.setOnClickListener { onSaveClick() }
        scheduleRecycleView.addItemDecoration(GuestManagementUtils.newListDivider(requireActivity()))
        return root
    }

    /**
     * Each integer key selects one row layout: 1 for always, 3 for recurring and 2 for temporary.
     */
    override fun onCreateViewFactory(): ViewFactory {
        return ViewFactories.newViewHolderFactoryBuilder()
                .put(1, AlwaysViewHolder.LAYOUT)
                .put(3, RecurringViewHolder.LAYOUT)
                .put(2, TemporaryViewHolder.LAYOUT)
                .build()
    }

    override fun onCreateViewHolderFactory():
            ViewHolderFactory<BaseListItemModelViewHolder<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData>> {
        return LockAccessScheduleListItemViewHolderFactory()
    }

    /**
     * Disposing here stops a picker result from reaching the view model after the view and its
     * recycler are gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        timePickerDisposable?.dispose()
        timePickerDisposable = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts in a loading state: progress visible and header, divider, list and save button
        // hidden until the first core data arrives.
        progressBar.visibility = View.VISIBLE
        hideScheduleViews()

        // All observers here use viewLifecycleOwner, so they detach when the view is destroyed and
        // are added again if the view is recreated.
        viewModel.errorObservable.observe(viewLifecycleOwner, mErrorHandler::handleError)

        viewModel.coreDataObservable.observe(viewLifecycleOwner, ::handleCoreDataUpdate)

        viewModel.saveResultObservable.observe(viewLifecycleOwner, ::handleResultData)

        // A back-press interruption is answered by asking the view model whether the schedule
        // changed and posting that flag back as CheckChangedDataEvent; a save request runs the
        // same path as the save button.
        accessControlViewModel.accessManagementEvent.observe(viewLifecycleOwner, Observer { event ->
            when (event) {
                is AccessControlBaseViewModel.AccessManagementEvent.InterruptBackPressEvent -> {
                    // A new observer is added on the returned LiveData for each interruption
                    // event, and each one lives until the view is destroyed.
                    viewModel.checkAccessSchedule().observe(viewLifecycleOwner, Observer { hasChanged ->
                        accessControlViewModel.postAccessManagementEvent(
                            AccessControlBaseViewModel.AccessManagementEvent.CheckChangedDataEvent(hasChanged)
                        )
                    })
                }
                is AccessControlBaseViewModel.AccessManagementEvent.SaveChangeEvent -> {
                    onSaveClick()
                }
                else -> {
                    // Any other event type is only logged.
                    logger.info("there is not back press or save event")
                }
            }
        })

    }

    /**
     * Runs for every core data emission, so visibility and the save button are reset each time,
     * and a setup dialog opens again whenever its flag is still set.
     */
    fun handleCoreDataUpdate(coreData: LockAccessScheduleViewModel.LockAccessScheduleCoreData) {
        progressBar.visibility = View.GONE
        showScheduleViews()

        GuestManagementUtils.setProfileUserImage(
            requireActivity(),
            coreData.profileUser.thumbnailUrl,
            mViewBinding.headerLayout.imageView
        )
        // A name that only repeats the phone number is shown with the last name's whitespace removed
        val userName =
            if (coreData.profileUser.phoneNumber != null && compareStringWithoutWhitespace(
                    coreData.profileUser.firstName + coreData.profileUser.lastName,
                    coreData.profileUser.phoneNumber
                )
            ) {
                // Example: if the check passes for firstName "555" and lastName "12 34", the
                // header shows "555 1234".
                coreData.profileUser.firstName + " " + coreData.profileUser.lastName.filterNot { it.isWhitespace() }
            } else {
                // Otherwise only the first name is shown.
                coreData.profileUser.firstName
            }
        mViewBinding.headerLayout.description.text =
            getString(R.string.lock_access_schedule_description, userName, coreData.lock.name)

        // Compares user ids to tell whether the profile being edited belongs to the current user.
        val isCurrentUser = coreData.currentUser.userID == coreData.profileUser.userID

        scheduleSaveButton.isEnabled = coreData.state.isSaveEnabled
        // This runs after showScheduleViews has made the button visible, so for the current user
        // it is hidden again; moving these lines above showScheduleViews would undo that.
        scheduleSaveButton.visibility = if (isCurrentUser) View.GONE else View.VISIBLE

        // The wifi flag is checked first, and the z-wave dialog opens only when the wifi one does
        // not, so at most one dialog opens per update.
        if (coreData.state.rtcWifiSetupData?.shouldShowRtcMissingAlert == true) {
            MaterialDialog.Builder(requireContext())
                .title(R.string.you_must_connect_mrtc_to_complete)
                .content(R.string.mrtc_wifi_settings_must_be_setup)
                .positiveText(R.string.generic_connect)
                .onPositive { _, _ ->
                    hideScheduleViews()
                    // Confirming hides the schedule views and hands the wifi setup data to the
                    // host through the shared view model; cancelling leaves the screen as it is.
                    accessControlViewModel.postAccessManagementEvent(
                        AccessControlBaseViewModel.AccessManagementEvent.RtcConnectToWifiEvent(
                            coreData.state.rtcWifiSetupData
                        )
                    )
                }
                .negativeText(R.string.cancel)
                .cancelable(true)
                .build()
                .show()
            // Set when the dialog is shown, not when it is confirmed, so the save button stays
            // hidden and the missing message stays shown even if the dialog is cancelled.
            scheduleSaveButton.visibility = View.GONE
            rtcMissingMessage.visibility = View.VISIBLE
        } else if (coreData.state.rtcZwaveSettingSetupData?.shouldShowRtcMissingAlert == true) {
            MaterialDialog.Builder(requireContext())
                .title(R.string.mrtc_now_supports_zwave_locks)
                .content(R.string.enable_zwave_in_mrtc_settings)
                .positiveText(2132083025)
                .onPositive { _, _ ->
                    hideScheduleViews()
                    // Same as the wifi case, but the host receives the z-wave setting data in an
                    // RtcCheckZwaveSetting event.
                    accessControlViewModel.postAccessManagementEvent(
                        AccessControlBaseViewModel.AccessManagementEvent.RtcCheckZwaveSetting(
                            coreData.state.rtcZwaveSettingSetupData
                        )
                    )
                }
                .negativeText(R.string.cancel)
                .cancelable(true)
                .build()
                .show()
            scheduleSaveButton.visibility = View.GONE
            rtcMissingMessage.visibility = View.VISIBLE
        }
    }

    /**
     * Success leaves the screen; failure reports the error and brings back the schedule views that
     * onSaveClick hid.
     */
    private fun handleResultData(result: ViewModelResult<Unit>) {
        when (result) {
            is ViewModelResult.Success -> {
                GuestManagementUtils.navigateBack(this@LockAccessScheduleFragment)
            }
            is ViewModelResult.Failure -> {
                mErrorHandler.handleError(result.error)

                progressBar.visibility = View.INVISIBLE
                showScheduleViews()
            }
            else -> {
                // Any other result type is only logged.
                logger.info("result not match")
            }
        }
    }

    /**
     * Branches on the action code: -3 refreshes one row, -2 picks a date and -1 picks a time. Any
     * other code does nothing. Each picked value is rebuilt in the resolved timezone and handed to
     * the view model in UTC.
     */
    override fun onHandleUserActionResult(userActionResult: Int, data: Any?) {
        // Read once per call; each picker below uses this zone both to show the rule's current
        // value and to rebuild the new one.
        val timezone = viewModel.resolvedTimezone
        when (userActionResult) {
            -3 -> {
                (data as? Int)?.let {
                    // The data is a row position; a non-Int payload or a missing adapter leaves
                    // the list untouched.
                    scheduleRecycleView.adapter?.notifyItemChanged(it)
                }
            }
            -2 -> {
                // The payload must be a Pair of a WhichDate and the row model; anything that is
                // not a Pair throws ClassCastException here.
                val (whichDate, item) =
                        data as Pair<WhichDate, ListItemModel<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData>>
                val accessSchedule = item.data.accessSchedule
                // Only temporary rules carry dates, so a date request from an always or recurring
                // row throws IllegalStateException.
                val rule = when (accessSchedule) {
                    is LockAccessSchedule.Temporary -> accessSchedule.rule
                    is LockAccessSchedule.Recurring -> throw IllegalStateException("Invalid case. Cannot set a date for recurring.")
                    LockAccessSchedule.Always -> throw IllegalStateException("Invalid case. Cannot set a date for always.")
                }
                when (whichDate) {
                    WhichDate.START_DATE -> {
                        val startTimeDate = rule.startTime.withZone(timezone)
                        val currentDate = DateTime.now().withZone(timezone)

                        // The picker opens on the value DateTimeUtil.getLaterDate returns for the
                        // stored start and the current moment, both expressed in the resolved
                        // zone.
                        val selectedDate = DateTimeUtil.getLaterDate(startTimeDate, currentDate)
                        val startTimePickerFragment =
                                DatePickerFragment.newInstance(selectedDate, currentDate, null)
                        // Only the calendar date is replaced and the stored local time of day is
                        // kept. Example: a start at 09:30 local on the 3rd, moved to the 10th,
                        // becomes 09:30 local on the 10th and is then expressed in UTC.
                        val startDateDisposable = startTimePickerFragment.dateSignal()
                                .subscribe({ date ->
                                    val newStartTime = rule.startTime.withZone(timezone)
                                            .withDate(date.year, date.monthOfYear, date.dayOfMonth)
                                            .withZone(DateTimeZone.UTC)
                                    viewModel.onUserAction(item,
                                            UserAction.Modification(item.identifier, newStartTime, whichDate))
                                }, { logger.error("Unexpected error while updating the Start Time") })
                        // The earlier picker subscription is dropped before this one is stored, so
                        // only the newest picker can send a modification.
                        timePickerDisposable?.dispose()
                        timePickerDisposable = null
                        timePickerDisposable = startDateDisposable
                        startTimePickerFragment.show(childFragmentManager, "start_time")
                    }

                    WhichDate.END_DATE -> {
                        // The end picker opens on the stored end and gets the stored start as its
                        // second argument, where the start picker gets the current moment instead.
                        val endTimePickerFragment = DatePickerFragment.newInstance(
                                rule.endTime.withZone(timezone),
                                rule.startTime.withZone(timezone), null)
                        // As with the start date, only the end's calendar date changes and its
                        // local time of day is kept.
                        val endDateDisposable = endTimePickerFragment.dateSignal()
                                .subscribe({ date ->
                                    val newEndTime = rule.endTime.withZone(timezone)
                                            .withDate(date.year, date.monthOfYear, date.dayOfMonth)
                                            .withZone(DateTimeZone.UTC)
                                    viewModel.onUserAction(item,
                                            UserAction.Modification(item.identifier, newEndTime, whichDate))
                                }, { logger.error("Unexpected error while updating the End Time") })
                        timePickerDisposable?.dispose()
                        timePickerDisposable = null
                        timePickerDisposable = endDateDisposable
                        endTimePickerFragment.show(childFragmentManager, "end_time")
                    }
                }
            }
            -1 -> {
                // The payload must be a Pair of a WhichTime and the row model; anything that is
                // not a Pair throws ClassCastException here.
                val (whichTime, item) =
                        data as Pair<WhichTime, ListItemModel<LockAccessScheduleItemIdentifier, LockAccessScheduleListItemData>>
                val accessSchedule = item.data.accessSchedule
                // Temporary and recurring rules both carry times; only an always row throws on a
                // time request.
                val rule = when (accessSchedule) {
                    is LockAccessSchedule.Temporary -> accessSchedule.rule
                    is LockAccessSchedule.Recurring -> accessSchedule.rule
                    LockAccessSchedule.Always -> throw IllegalStateException("Invalid case. Cannot set a time for always.")
                }
                when (whichTime) {
                    WhichTime.START_TIME -> {
                        // The picker shows the stored start as a local time of day in the resolved
                        // zone.
                        val startTimePickerFragment =
                                TimePickerFragment.newInstance(rule.startTime.withZone(timezone).toLocalTime())
                        // withTime keeps the local date and swaps the time of day. Example: in a
                        // zone at UTC+2, a start at 07:00 UTC shows as 09:00; picking 10:15 gives
                        // 10:15 local, sent as 08:15 UTC.
                        val startTimeDisposable = startTimePickerFragment.timeSignal()
                                .subscribe({ time ->
                                    val newStartTime = rule.startTime.withZone(timezone).withTime(time)
                                            .withZone(DateTimeZone.UTC)
                                    viewModel.onUserAction(item,
                                            UserAction.Modification(item.identifier, newStartTime, whichTime))
                                }, { logger.error("Unexpected error while updating the Start Time") })
                        timePickerDisposable?.dispose()
                        timePickerDisposable = null
                        timePickerDisposable = startTimeDisposable
                        startTimePickerFragment.show(childFragmentManager, "start_time")
                    }

                    WhichTime.END_TIME -> {
                        // Same as the start time, applied to the rule's end.
                        val endTimePickerFragment =
                                TimePickerFragment.newInstance(rule.endTime.withZone(timezone).toLocalTime())
                        val endTimeDisposable = endTimePickerFragment.timeSignal()
                                .subscribe({ time ->
                                    val newEndTime = rule.endTime.withZone(timezone).withTime(time)
                                            .withZone(DateTimeZone.UTC)
                                    viewModel.onUserAction(item,
                                            UserAction.Modification(item.identifier, newEndTime, whichTime))
                                }, { logger.error("Unexpected error while updating the End Time") })
                        // Replaces any earlier picker subscription, as in the other branches.
                        timePickerDisposable?.dispose()
                        timePickerDisposable = null
                        timePickerDisposable = endTimeDisposable
                        endTimePickerFragment.show(childFragmentManager, "end_time")
                    }
                }
            }
        }
    }

    /**
     * Leaves progressBar and rtcMissingMessage unchanged, so callers set the progress bar
     * themselves.
     */
    private fun hideScheduleViews() {
        scheduleHeader.visibility = View.GONE
        scheduleSaveButton.visibility = View.GONE
        scheduleRecycleView.visibility = View.GONE
        scheduleHeaderDivider.visibility = View.GONE
    }

    /**
     * The list is hidden while the save runs so rows cannot be tapped; handleResultData restores
     * it on failure, and success navigates away.
     */
    private fun onSaveClick() {
        hideScheduleViews()
        progressBar.visibility = View.VISIBLE
        viewModel.save()
    }

    /**
     * Always makes the save button visible, so handleCoreDataUpdate hides it again afterwards
     * where needed.
     */
    private fun showScheduleViews() {
        scheduleHeader.visibility = View.VISIBLE
        scheduleSaveButton.visibility = View.VISIBLE
        scheduleRecycleView.visibility = View.VISIBLE
        scheduleHeaderDivider.visibility = View.VISIBLE
    }

    /**
     * Builds the view model through a Hilt creation callback that passes the user and lock ids
     * from the navigation arguments; reading .value on the lazy viewModels delegate creates or
     * fetches the instance at once.
     */
    override fun onCreateViewModel(savedInstanceState: Bundle?): LockAccessScheduleViewModel {
        return viewModels<LockAccessScheduleViewModel>(
                extrasProducer = {
                    defaultViewModelCreationExtras.withCreationCallback<LockAccessScheduleViewModelFactory> {
                        it.create(args.userId, args.lockId)
                    }
                }).value

    }

    companion object {
        /**
         * One logger for the class, named by its simple name and shared by every instance.
         */
        private val logger = LoggerFactory.getLogger(LockAccessScheduleFragment::class.java.simpleName)
    }

}
