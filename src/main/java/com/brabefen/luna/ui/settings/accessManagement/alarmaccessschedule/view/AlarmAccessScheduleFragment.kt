/*
 * Shows an editable access schedule for one user on one alarm hub, as a list of time, date and
 * option cells, and saves it. The view model is built with the user and hub ids from the
 * navigation arguments. Until it sends core data, only a progress bar shows. Cell taps come back
 * as integer codes and open time or date pickers. A picked value is set onto the rule in the
 * resolved time zone, turned back to UTC and handed to the view model as a modification. Saving
 * hides the content and waits for saveResultObservable: success navigates back, failure restores
 * the views. An activity-scoped view model, shared with the hosting screen, carries back-press and
 * save requests, and this fragment answers them.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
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
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleDate
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleListItemData
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.model.AlarmAccessScheduleTime
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.viewmodel.AlarmAccessScheduleViewModel
import com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.viewmodel.AlarmAccessScheduleViewModelFactory
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlBaseViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import io.reactivex.disposables.Disposable
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hilt entry point, needed so withCreationCallback can reach the assisted
 * AlarmAccessScheduleViewModelFactory below.
 */
@AndroidEntryPoint
class AlarmAccessScheduleFragment :
    BaseRecyclerFragment<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData, BaseListItemModelViewHolder<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData>, AlarmAccessScheduleViewModel>() {

    /**
     * Read lazily; userId and alarmHubId are only used when the view model is first created.
     */
    private val navArgs: AlarmAccessScheduleFragmentArgs by navArgs()
    /**
     * Scoped to the activity, so the same instance is shared with the host screen; it delivers
     * back-press and save events and receives the changed-data answer.
     */
    private val accessControlViewModel: AccessControlBaseViewModel by activityViewModels()

    /**
     * All lateinit views are assigned in onCreateView; touching them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewBinding: Gmv2SettingRecyclerLayoutBinding
    private lateinit var scheduleSaveButton: Button
    private lateinit var scheduleRecycleView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var scheduleHeader: LinearLayout
    private lateinit var shceduleHeaderDivider: View

    /**
     * At most one picker subscription is kept. Opening any picker disposes the previous one, and
     * onDestroyView disposes the last, so an old dialog's result no longer reaches the view model.
     */
    private var pickerSubscription: Disposable? = null
    private lateinit var errorHandler: GenericViewModelErrorHandler

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(AlarmAccessScheduleFragment::class.java.simpleName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once per fragment instance rather than per view, so it outlives view recreation;
        // the callback leaves the screen through GuestManagementUtils.navigateBack.
        errorHandler = GenericViewModelErrorHandler(this) {
            GuestManagementUtils.navigateBack(this)
        }
    }

    override fun onCreateViewFactory(): ViewFactory {
        // Registers one cell layout per view-type number; the list items must use these same
        // numbers to get these layouts.
        return ViewFactories.newViewHolderFactoryBuilder()
            .put(1, R.layout.access_schedule_time_cell)
            .put(3, R.layout.access_schedule_radiobutton_cell)
            .put(2, R.layout.access_schedule_radiobutton_control_cell)
            .build()
    }

    override fun onCreateViewHolderFactory(): ViewHolderFactory<BaseListItemModelViewHolder<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData>> {
        return AlarmAccessScheduleListItemViewHolderFactory()
    }

    override fun onCreateViewModel(savedInstanceState: Bundle?): AlarmAccessScheduleViewModel {
        // Scoped to this fragment's ViewModelStore, so repeated calls return the same instance;
        // the extras pass userId and alarmHubId to the Hilt assisted factory.
        val scheduleViewModel: AlarmAccessScheduleViewModel by viewModels(
            extrasProducer = {
                defaultViewModelCreationExtras.withCreationCallback<AlarmAccessScheduleViewModelFactory> {
                    it.create(navArgs.userId, navArgs.alarmHubId)
                }
            },
        )
        return scheduleViewModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Base setup runs first; its returned view is discarded in favour of this layout's root.
        super.onCreateView(inflater, container, savedInstanceState)
        val view = FragmentLockAccessScheduleBinding.inflate(inflater, container, false).root
        // The root of FragmentLockAccessScheduleBinding is bound as
        // Gmv2SettingRecyclerLayoutBinding; bind needs every id that binding expects to exist in
        // that inflated layout, or it throws.
        viewBinding = Gmv2SettingRecyclerLayoutBinding.bind(view)
        scheduleSaveButton = viewBinding.saveButton
        scheduleRecycleView = viewBinding.recyclerView
        progressBar = viewBinding.loadingAccessScheduleView
        scheduleHeader = viewBinding.headerLayout.headerLayout
        shceduleHeaderDivider = viewBinding.headerDivider.headerDivider

        // The button and the activity's SaveChangeEvent both go through saveSchedule.
        scheduleSaveButton.setOnClickListener {
            saveSchedule()
        }
        scheduleRecycleView.addItemDecoration(GuestManagementUtils.newListDivider(requireActivity()))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Content stays hidden and the progress bar visible until the first core data arrives in
        // handleCoreDataUpdate.
        progressBar.visibility = View.VISIBLE
        hideScheduleViews()
        // Observers are tied to viewLifecycleOwner, so they are removed when the view is destroyed
        // and re-added when it is recreated.
        viewModel.apply {
            errorObservable.observe(viewLifecycleOwner, errorHandler::handleError)
            coreDataObservable.observe(viewLifecycleOwner, this@AlarmAccessScheduleFragment::handleCoreDataUpdate)
            saveResultObservable.observe(viewLifecycleOwner, this@AlarmAccessScheduleFragment::handleResultData)
            accessControlViewModel.accessManagementEvent.observe(viewLifecycleOwner) {
                // Inside apply, this is the schedule view model, which is passed as the model
                // argument.
                handleAccessManagementEvent(this, it)
            }
        }
    }

    override fun onHandleUserActionResult(userActionResult: Int, data: Any?) {
        // Rules store instants that are converted to UTC before they go to the view model; zone is
        // used only to show and edit wall-clock values.
        val zone = viewModel.resolvedTimeZone
        when (userActionResult) {
            // time cell tapped
            -1 -> {
                // The payload must be a Pair of the time field and the tapped model; any other
                // shape throws ClassCastException.
                data as Pair<AlarmAccessScheduleTime, ListItemModel<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData>>
                val time = data.first
                val model = data.second
                // Only Recurring and Temporary carry a rule with start and end; a time tap on
                // Always fails hard.
                val rule = when (val schedule = model.data.accessSchedule) {
                    is AlarmAccessSchedule.Recurring -> schedule.rule
                    is AlarmAccessSchedule.Temporary -> schedule.rule
                    AlarmAccessSchedule.Always -> throw IllegalStateException("Invalid case. Cannot set a time for always.")
                }
                when (time) {
                    AlarmAccessScheduleTime.START_TIME -> {
                        // Shows the stored instant as local time. Example: 14:00 UTC with a UTC+2
                        // zone opens the picker at 16:00.
                        val startTime = rule.startTime.withZone(zone).toLocalTime()
                        val fragment = TimePickerFragment.newInstance(startTime)
                        val subscription = fragment.timeSignal()
                            .subscribe(
                                {
                                    // Changes only the time of day on the local date, then goes
                                    // back to UTC. Example: picking 09:30 in UTC+2 gives 07:30 UTC
                                    // on the same local day.
                                    val newStartTime = rule.startTime.withZone(zone).withTime(it).withZone(DateTimeZone.UTC)
                                    // The modification carries the cell identifier, the new UTC
                                    // value and which field changed (START_TIME here).
                                    viewModel.onUserAction(model, UserAction.Modification(model.identifier, newStartTime, time))
                                },
                                {
                                    logger.error("Unexpected error while updating the Start Time")
                                },
                            )
                        // Disposing the prior subscription first means only the newest picker's
                        // result is applied.
                        pickerSubscription?.let {
                            it.dispose()
                            pickerSubscription = null
                        }
                        pickerSubscription = subscription
                        fragment.show(childFragmentManager, "start_time")
                    }
                    AlarmAccessScheduleTime.END_TIME -> {
                        val endTime = rule.endTime.withZone(zone).toLocalTime()
                        val fragment = TimePickerFragment.newInstance(endTime)
                        val subscription = fragment.timeSignal()
                            .subscribe(
                                {
                                    // Same conversion as for the start time, applied to the rule's
                                    // end.
                                    val newEndTime = rule.endTime.withZone(zone).withTime(it).withZone(DateTimeZone.UTC)
                                    viewModel.onUserAction(model, UserAction.Modification(model.identifier, newEndTime, time))
                                },
                                {
                                    logger.error("Unexpected error while updating the End Time")
                                },
                            )
                        pickerSubscription?.let {
                            it.dispose()
                            pickerSubscription = null
                        }
                        pickerSubscription = subscription
                        fragment.show(childFragmentManager, "end_time")
                    }
                }
            }
            // date cell tapped
            -2 -> {
                // Date taps send a Pair of the date field and the model; other shapes throw
                // ClassCastException.
                data as Pair<AlarmAccessScheduleDate, ListItemModel<AlarmAccessScheduleItemIdentifier, AlarmAccessScheduleListItemData>>
                val date = data.first
                val model = data.second
                // Only Temporary schedules have dates; Recurring and Always fail hard.
                val rule = when (val schedule = model.data.accessSchedule) {
                    is AlarmAccessSchedule.Recurring -> throw IllegalStateException("Invalid case. Cannot set a date for recurring.")
                    is AlarmAccessSchedule.Temporary -> schedule.rule
                    AlarmAccessSchedule.Always -> throw IllegalStateException("Invalid case. Cannot set a date for always.")
                }
                when (date) {
                    AlarmAccessScheduleDate.START_DATE -> {
                        val now = DateTime.now().withZone(zone)
                        val startTime = rule.startTime.withZone(zone)
                        // The picker is opened with DateTimeUtil.getLaterDate of the local start
                        // and now, and with now as its second argument.
                        val fragment = DatePickerFragment.newInstance(
                            DateTimeUtil.getLaterDate(startTime, now),
                            now,
                            null,
                        )
                        val subscription = fragment.dateSignal()
                            .subscribe(
                                {
                                    // withDate keeps the local time of day. Example: 22:00 in
                                    // UTC-5 is 03:00 UTC the next day; setting the date on the UTC
                                    // value would land one day off, so the change is made in the
                                    // zone.
                                    val newStartTime = rule.startTime.withZone(zone).withDate(it.year, it.monthOfYear, it.dayOfMonth).withZone(DateTimeZone.UTC)
                                    viewModel.onUserAction(model, UserAction.Modification(model.identifier, newStartTime, date))
                                },
                                {
                                    logger.error("Unexpected error while updating the Start Time")
                                },
                            )
                        pickerSubscription?.let {
                            it.dispose()
                            pickerSubscription = null
                        }
                        pickerSubscription = subscription
                        // The tag "start_time" is the same one the start time picker uses.
                        fragment.show(childFragmentManager, "start_time")
                    }
                    AlarmAccessScheduleDate.END_DATE -> {
                        // The end date picker gets the local end and the local start.
                        val fragment = DatePickerFragment.newInstance(
                            rule.endTime.withZone(zone),
                            rule.startTime.withZone(zone),
                            null,
                        )
                        val subscription = fragment.dateSignal()
                            .subscribe(
                                {
                                    // Keeps the end's local time of day and replaces only year,
                                    // month and day.
                                    val newEndTime = rule.endTime.withZone(zone).withDate(it.year, it.monthOfYear, it.dayOfMonth).withZone(DateTimeZone.UTC)
                                    viewModel.onUserAction(model, UserAction.Modification(model.identifier, newEndTime, date))
                                },
                                {
                                    logger.error("Unexpected error while updating the End Time")
                                },
                            )
                        pickerSubscription?.let {
                            it.dispose()
                            pickerSubscription = null
                        }
                        pickerSubscription = subscription
                        fragment.show(childFragmentManager, "end_time")
                    }
                }
            }
            // item at the given position needs a refresh
            -3 -> {
                (data as? Int)?.let { position ->
                    scheduleRecycleView.adapter?.also {
                        it.notifyItemChanged(position)
                    }
                }
            }
        }
    }
    override fun onDestroyView() {
        // Disposed before super so a dialog answering after the view is gone no longer drives the
        // view model.
        pickerSubscription?.let {
            it.dispose()
            pickerSubscription = null
        }
        super.onDestroyView()
    }

    /**
     * Runs on every core data emission, not only the first, and each time it hides the progress
     * bar and shows the content.
     */
    private fun handleCoreDataUpdate(
        coreData: AlarmAccessScheduleViewModel.AlarmAccessScheduleCoreData,
    ) {
        progressBar.visibility = View.GONE
        showScheduleViews()
        GuestManagementUtils.setProfileUserImage(
            requireActivity(),
            coreData.profileUser.thumbnailUrl,
            viewBinding.headerLayout.imageView,
        )
        viewBinding.headerLayout.description.text = getString(
            R.string.access_schedule_info_text,
            coreData.profileUser.firstName,
            coreData.alarmHub.name ?: "",
        )
        // showScheduleViews has just made the save button visible, so this line must come after
        // it. The button is hidden when the user views their own profile.
        val isCurrentUser = coreData.currentUser.userID == coreData.profileUser.userID
        scheduleSaveButton.isEnabled = coreData.state.isSaveEnabled
        scheduleSaveButton.visibility = if (!isCurrentUser) View.VISIBLE else View.GONE
    }

    /**
     * Answers the save started by saveSchedule.
     */
    private fun handleResultData(
        result: ViewModelResult<Unit>,
    ) {
        when (result) {
            is ViewModelResult.Success<Unit> -> {
                GuestManagementUtils.navigateBack(this)
            }
            is ViewModelResult.Failure -> {
                errorHandler.handleError(result.error)
                // INVISIBLE keeps the bar's layout space, unlike the GONE used in
                // handleCoreDataUpdate.
                progressBar.visibility = View.INVISIBLE
                showScheduleViews()
            }
            else -> {
                logger.info("result not match")
            }
        }
    }

    /**
     * model is this fragment's schedule view model, passed in from the observer in onViewCreated.
     */
    private fun handleAccessManagementEvent(
        model: AlarmAccessScheduleViewModel,
        event: AccessControlBaseViewModel.AccessManagementEvent,
    ) {
        when (event) {
            is AccessControlBaseViewModel.AccessManagementEvent.InterruptBackPressEvent -> {
                // The check result goes back to the activity as a CheckChangedDataEvent, which
                // decides what the back press does.
                model.checkAccessSchedule().observe(viewLifecycleOwner) {
                    postCheckChangedData(it)
                }
            }
            is AccessControlBaseViewModel.AccessManagementEvent.SaveChangeEvent -> {
                saveSchedule()
            }
            else -> {
                logger.info("there is not back press or save event")
            }
        }
    }

    /**
     * Header, button, list and divider always change visibility together; showScheduleViews is the
     * reverse.
     */
    private fun hideScheduleViews() {
        scheduleHeader.visibility = View.GONE
        scheduleSaveButton.visibility = View.GONE
        scheduleRecycleView.visibility = View.GONE
        shceduleHeaderDivider.visibility = View.GONE
    }

    private fun showScheduleViews() {
        scheduleHeader.visibility = View.VISIBLE
        scheduleSaveButton.visibility = View.VISIBLE
        scheduleRecycleView.visibility = View.VISIBLE
        shceduleHeaderDivider.visibility = View.VISIBLE
    }

    private fun saveSchedule() {
        // While a save runs, the content, including the save button, stays hidden. It comes back
        // only if handleResultData gets a failure; success leaves the screen.
        hideScheduleViews()
        progressBar.visibility = View.VISIBLE
        viewModel.save()
    }

    /**
     * Wraps the flag in an event on the shared activity view model; this fragment does not react
     * to it itself.
     */
    private fun postCheckChangedData(isDataChanged: Boolean) {
        accessControlViewModel.postAccessManagementEvent(
            AccessControlBaseViewModel.AccessManagementEvent.CheckChangedDataEvent(
                isDataChanged,
            ),
        )
    }
}
