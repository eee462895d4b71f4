/*
 * Shows one user's window access schedule as a recycler list and lets the viewer edit its dates
 * and times through picker dialogs. The view model is built from the user and system ids in the
 * navigation arguments. It publishes core data, errors and save results, which this fragment
 * observes to switch between a loading spinner and the list. Row actions come back through
 * onHandleUserActionResult, which opens a date or time picker, converts the picked value from the
 * resolved time zone back to UTC and hands it to the view model as a modification. Saving starts
 * from the save button or from a save event on the activity-scoped access control view model, and
 * a successful save navigates back.
 */
package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.view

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
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlBaseViewModel
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WaAccessScheduleDate
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WaAccessScheduleTime
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessSchedule
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.model.WindowAccessScheduleListItemData
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.viewmodel.WindowAccessScheduleViewModel
import com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.viewmodel.WindowAccessScheduleViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import io.reactivex.disposables.Disposable
import kotlin.Pair
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.slf4j.LoggerFactory

/**
 * Displays the window access schedule of a user and allows editing of each schedule item
 */
@AndroidEntryPoint
class WindowAccessScheduleFragment :
    BaseRecyclerFragment<
            WindowAccessScheduleItemIdentifier,
            WindowAccessScheduleListItemData,
            BaseListItemModelViewHolder<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>,
            WindowAccessScheduleViewModel
            >() {

    companion object {
        /**
         * One logger is shared by every instance and tagged with the simple class name.
         */
        private val logger = LoggerFactory.getLogger(WindowAccessScheduleFragment::class.java.simpleName)
    }

    // Supplies userId and systemId to the view model factory in onCreateViewModel, so the
    // fragment's arguments must be set before the view model is first created.
    private val navArgs: WindowAccessScheduleFragmentArgs by navArgs()
    // Scoped to the activity, so events posted here are shared with the host activity. This
    // fragment both receives back-press and save events from it and posts back-press check answers
    // to it.
    private val accessControlViewModel: AccessControlBaseViewModel by activityViewModels()

    // Set in onCreateView, and every view field below is read from it, so none of them may be
    // touched before onCreateView has run.
    private lateinit var mViewBinding: Gmv2SettingRecyclerLayoutBinding
    private lateinit var scheduleSaveButton: Button
    private lateinit var scheduleRecycleView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var scheduleHeader: LinearLayout
    private lateinit var shceduleHeaderDivider: View

    // Created in onCreate, before onViewCreated registers it as the error observer, so it always
    // exists when errors are first delivered.
    @Suppress("LateinitUsage")
    private lateinit var mErrorHandler: GenericViewModelErrorHandler

    // Holds only the subscription of the most recently opened picker. Each new picker disposes the
    // previous one before replacing it, so a late result from an older dialog is dropped.
    private var disposable: Disposable? = null

    // True when the signed-in user is viewing their own schedule, as of the latest core data.
    private var isOwnSchedule = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The handler gets a callback that leaves this screen through
        // GuestManagementUtils.navigateBack.
        mErrorHandler = GenericViewModelErrorHandler(this) { GuestManagementUtils.navigateBack(this) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view returned by the base class is not used, because this fragment inflates its own
        // layout below.
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = FragmentLockAccessScheduleBinding.inflate(inflater, container, false).root

        // Binds a second binding class to the same root, so the inflated layout must contain every
        // view this binding requires; ViewBinding's bind throws if one is missing.
        mViewBinding = Gmv2SettingRecyclerLayoutBinding.bind(rootView)
        scheduleSaveButton = mViewBinding.saveButton
        scheduleRecycleView = mViewBinding.recyclerView
        progressBar = mViewBinding.loadingAccessScheduleView

        scheduleHeader = mViewBinding.headerLayout.headerLayout
        shceduleHeaderDivider = mViewBinding.headerDivider.headerDivider

        scheduleSaveButton.setOnClickListener {
            saveSchedule()
        }
        scheduleRecycleView.addItemDecoration(
            GuestManagementUtils.newListDivider(requireActivity())
        )

        return rootView
    }

    override fun onCreateViewFactory(): ViewFactory {
        return ViewFactories.newViewHolderFactoryBuilder()
            .put(1, 2131624286)
            .put(3, 2131624283)
            .put(2, 2131624284)
            .build()
    }

    override fun onCreateViewHolderFactory(): ViewHolderFactory<BaseListItemModelViewHolder<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>> {
        return WindowAccessScheduleListItemViewHolderFactory()
    }

    // Disposing here stops an open picker's result from reaching the view model after the view is
    // gone.
    override fun onDestroyView() {
        disposable?.dispose() // dispose the open picker subscription
        disposable = null
        super.onDestroyView()
    }

    // Dispatches results raised by the list rows: -3 refreshes one row, -2 opens a date picker and
    // -1 opens a time picker. The resolved time zone is read once up front and used both to show
    // the current value and to turn the picked value back into UTC.
    override fun onHandleUserActionResult(userActionResult: Int, data: Any?) {
        val resolvedTimeZone = viewModel.getResolvedTimezone()
        when (userActionResult) {
            -3 -> { // the row at the given position must refresh its views
                // Data that is not an Int is ignored, and then no row is refreshed.
                val index = (data as? Int)?.toInt()
                if (null != index) {
                    scheduleRecycleView.adapter?.notifyItemChanged(index)
                }
            }
            -2 -> { // a date of a temporary schedule was picked for editing
                val (item, listItemModel) = data as Pair<WaAccessScheduleDate, ListItemModel<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>>
                val listItemData = listItemModel.data
                val accessSchedule = listItemData.accessSchedule

                // Only temporary schedules carry dates here. An always or recurring schedule
                // reaching this branch throws, so rows of those kinds must never raise -2.
                val rule = when (accessSchedule) {
                    is WindowAccessSchedule.Temporary -> {
                        accessSchedule.rule
                    }
                    WindowAccessSchedule.Always -> {
                        throw IllegalStateException("Invalid case. Cannot set a date for always.")
                    }
                    is WindowAccessSchedule.Recurring -> {
                        throw IllegalStateException("Invalid case. Cannot set a date for recurring.")
                    }
                }

                when (item) {
                    WaAccessScheduleDate.START_DATE -> {
                        // Both values are converted to the resolved zone so the picker works on
                        // the local calendar day, not the UTC one.
                        val today = DateTime.now().withZone(resolvedTimeZone)
                        val startDate = rule.startTime.withZone(resolvedTimeZone)
                        val dialogFragment = DatePickerFragment.newInstance(
                            DateTimeUtil.getLaterDate(startDate, today),
                            today,
                            null
                        )
                        // The callback uses the rule captured when the picker opened, keeping its
                        // local time of day and replacing only year, month and day. For example, a
                        // start stored as 22:30 UTC with a UTC+2 zone is 00:30 local. Picking day
                        // D keeps 00:30 local on D, which converts back to 22:30 UTC on the day
                        // before D.
                        val subscription = dialogFragment.dateSignal()
                            .subscribe(
                                { selectedDateTimeUtc ->
                                    val updatedDateTimeUtc = rule.startTime
                                        .withZone(resolvedTimeZone) // need to convert back to UTC as well
                                        .withDate(
                                            selectedDateTimeUtc.year,
                                            selectedDateTimeUtc.monthOfYear,
                                            selectedDateTimeUtc.dayOfMonth
                                        )
                                        .withZone(DateTimeZone.UTC)
                                    viewModel.onUserAction(listItemModel, UserAction.Modification(listItemModel.identifier, updatedDateTimeUtc, item))
                                },
                                { logger.error("Unexpected error while updating the Start Time") }
                            )
                        // Disposing before replacing keeps at most one live picker callback.
                        disposable?.dispose()
                        disposable = subscription
                        dialogFragment.show(childFragmentManager, "start_time")
                    }
                    WaAccessScheduleDate.END_DATE -> {
                        // Unlike the start date, the initial value is the stored end and the
                        // second argument is the rule's start, both in the resolved zone; today is
                        // not considered.
                        val selectedDate = rule.endTime.withZone(resolvedTimeZone)
                        val minimumDate = rule.startTime.withZone(resolvedTimeZone)
                        val dialogFragment = DatePickerFragment.newInstance(
                            selectedDate,
                            minimumDate,
                            null
                        )
                        // Same conversion as the start date: the end's local time of day is kept
                        // and only the picked date is swapped in before going back to UTC.
                        val subscription = dialogFragment.dateSignal()
                            .subscribe(
                                { selectedDateTimeUtc ->
                                    val updatedDateTimeUtc = rule.endTime
                                        .withZone(resolvedTimeZone) // need to convert back to UTC as well
                                        .withDate(
                                            selectedDateTimeUtc.year,
                                            selectedDateTimeUtc.monthOfYear,
                                            selectedDateTimeUtc.dayOfMonth
                                        )
                                        .withZone(DateTimeZone.UTC)
                                    viewModel.onUserAction(listItemModel, UserAction.Modification(listItemModel.identifier, updatedDateTimeUtc, item))
                                },
                                { logger.error("Unexpected error while updating the End Time") }
                            )
                        disposable?.dispose()
                        disposable = subscription
                        dialogFragment.show(childFragmentManager, "end_time")
                    }
                }
            }
            -1 -> { // a time of the schedule was picked for editing
                val (item, listItemModel) = data as Pair<WaAccessScheduleTime, ListItemModel<WindowAccessScheduleItemIdentifier, WindowAccessScheduleListItemData>>
                val listItemData = listItemModel.data
                val accessSchedule = listItemData.accessSchedule

                // Temporary and recurring rules both have start and end times, so only an always
                // schedule throws here.
                val rule = when (accessSchedule) {
                    is WindowAccessSchedule.Temporary -> {
                        accessSchedule.rule
                    }
                    WindowAccessSchedule.Always -> {
                        throw IllegalStateException("Invalid case. Cannot set a time for always.")
                    }
                    is WindowAccessSchedule.Recurring -> {
                        accessSchedule.rule
                    }
                }

                when (item) {
                    WaAccessScheduleTime.START_TIME -> {
                        // The picker is seeded with the start's local time of day in the resolved
                        // zone.
                        val selectedTime = rule.startTime.withZone(resolvedTimeZone).toLocalTime()
                        val dialogFragment = TimePickerFragment.newInstance(selectedTime)
                        // The picked local time replaces the time of day on the rule's local date,
                        // and the result goes back to UTC. For example, a stored start of 14:00
                        // UTC in a UTC+2 zone shows as 16:00, and picking 18:30 yields 16:30 UTC
                        // on the same date.
                        val subscription = dialogFragment.timeSignal()
                            .subscribe(
                                { selectedLocalTime ->
                                    val updatedDateTimeUtc = rule.startTime
                                        .withZone(resolvedTimeZone) // need to convert back to UTC as well
                                        .withTime(selectedLocalTime)
                                        .withZone(DateTimeZone.UTC)

                                    // The picked item travels with the row identifier in the
                                    // modification, which is what tells a start edit from an end
                                    // edit.
                                    viewModel.onUserAction(listItemModel, UserAction.Modification(listItemModel.identifier, updatedDateTimeUtc, item))
                                },
                                { logger.error("Unexpected error while updating the Start Time") }
                            )
                        disposable?.dispose()
                        disposable = subscription
                        dialogFragment.show(childFragmentManager, "start_time")
                    }
                    WaAccessScheduleTime.END_TIME -> {
                        // Mirrors the start time branch, but is seeded from and rebuilt on the
                        // rule's end.
                        val selectedTime = rule.endTime.withZone(resolvedTimeZone).toLocalTime()
                        val dialogFragment = TimePickerFragment.newInstance(selectedTime)
                        val subscription = dialogFragment.timeSignal()
                            .subscribe(
                                { selectedLocalTime ->
                                    val updatedDateTimeUtc = rule.endTime
                                        .withZone(resolvedTimeZone) // need to convert back to UTC as well
                                        .withTime(selectedLocalTime)
                                        .withZone(DateTimeZone.UTC)

                                    viewModel.onUserAction(listItemModel, UserAction.Modification(listItemModel.identifier, updatedDateTimeUtc, item))
                                },
                                { logger.error("Unexpected error while updating the End Time") }
                            )
                        disposable?.dispose()
                        disposable = subscription
                        dialogFragment.show(childFragmentManager, "end_time")
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The spinner stays on and the content stays hidden until the first core data arrives;
        // handleCoreDataUpdate reverses both.
        progressBar.visibility = View.VISIBLE
        hideContent()
        with(viewModel) {
            // All three observers are tied to the view lifecycle, so they stop when the view is
            // destroyed and are registered again for each new view.
            errorObservable.observe(viewLifecycleOwner, mErrorHandler::handleError)
            coreDataObservable.observe(viewLifecycleOwner, ::handleCoreDataUpdate)
            saveResultObservable.observe(viewLifecycleOwner, ::handleResultData)
        }

        // observe the access-management events shared through the activity-scoped view model
        accessControlViewModel.accessManagementEvent.observe(viewLifecycleOwner) {
            handleAccessEvent(this, it)
        }
    }

    // The by viewModels delegate is scoped to this fragment, so the factory runs only when no
    // instance exists yet. The Hilt creation callback passes the navigation ids to the assisted
    // factory.
    override fun onCreateViewModel(savedInstanceState: Bundle?): WindowAccessScheduleViewModel {
        val windowAccessScheduleViewModel: WindowAccessScheduleViewModel by viewModels(
            extrasProducer = {
                defaultViewModelCreationExtras.withCreationCallback<WindowAccessScheduleViewModelFactory> {
                    it.create(navArgs.userId, navArgs.systemId)
                }
            }
        )

        return windowAccessScheduleViewModel
    }

    // Used both while loading and while saving, so the list and save button are out of reach
    // during those steps.
    private fun hideContent() {
        scheduleHeader.visibility = View.GONE
        scheduleSaveButton.visibility = View.GONE
        scheduleRecycleView.visibility = View.GONE
        shceduleHeaderDivider.visibility = View.GONE
    }

    // Reads isOwnSchedule, so its result depends on the last core data handled. handleResultData
    // also calls it with that last value after a failed save.
    private fun showContent() {
        scheduleHeader.visibility = View.VISIBLE
        scheduleSaveButton.visibility = if (isOwnSchedule) View.GONE else View.VISIBLE
        scheduleRecycleView.visibility = View.VISIBLE
        shceduleHeaderDivider.visibility = View.VISIBLE
    }

    private fun handleCoreDataUpdate(coreData: WindowAccessScheduleViewModel.WindowAccessScheduleCoreData) {
        progressBar.visibility = View.GONE
        // True when the signed-in user is viewing their own schedule. In that case showContent
        // hides the save button even when saving is enabled.
        isOwnSchedule = coreData.currentUser.userID == coreData.profileUser.userID
        showContent()
        GuestManagementUtils.setProfileUserImage(requireActivity(), coreData.profileUser.thumbnailUrl, mViewBinding.headerLayout.imageView)
        // The description is filled from the profile user's first name and the window system's
        // name.
        mViewBinding.headerLayout.description.text = getString(R.string.access_windows_schedule_description, coreData.profileUser.firstName, coreData.windowSystem.name)
        // The enabled state follows the view model's state on every update, independent of whether
        // the button is visible.
        scheduleSaveButton.isEnabled = coreData.state.isSaveEnabled
    }

    // Back-press interrupts are answered by asking the view model whether the schedule changed and
    // posting the answer to the shared view model. Save events start the same save as the button,
    // and any other event is only logged.
    private fun handleAccessEvent(fragment: WindowAccessScheduleFragment, eventAction: AccessControlBaseViewModel.AccessManagementEvent) {

        when (eventAction) {
            is AccessControlBaseViewModel.AccessManagementEvent.InterruptBackPressEvent -> {
                // A new observer is registered for each interrupt event, tied to the view
                // lifecycle.
                fragment.viewModel.checkAccessSchedule().observe(fragment.viewLifecycleOwner) {
                    postCheckChangedData(fragment, it)
                }
            }
            is AccessControlBaseViewModel.AccessManagementEvent.SaveChangeEvent -> {
                fragment.saveSchedule()
            }
            else -> {
                logger.info("there is not back press or save event")
            }
        }
    }

    // Wraps the check result in a CheckChangedDataEvent so observers of the activity-scoped view
    // model can decide how to handle the back press.
    private fun postCheckChangedData(fragment: WindowAccessScheduleFragment, checkState: Boolean) {
        fragment.accessControlViewModel.postAccessManagementEvent(AccessControlBaseViewModel.AccessManagementEvent.CheckChangedDataEvent(checkState))
    }

    // Hides the list and shows the spinner before asking the view model to save. The outcome
    // arrives through saveResultObservable in handleResultData.
    private fun saveSchedule() {
        hideContent()
        progressBar.visibility = View.VISIBLE
        viewModel.save()
    }

    // On success the screen is left. On failure the error is shown, the spinner hidden and the
    // list shown again so the user can retry. Any other result is only logged.
    private fun handleResultData(result: ViewModelResult<Unit>) {
        when (result) {
            is ViewModelResult.Success -> {
                GuestManagementUtils.navigateBack(this)
            }
            is ViewModelResult.Failure -> {
                mErrorHandler.handleError(result.error)
                progressBar.visibility = View.INVISIBLE
                showContent()
            }
            else -> {
                logger.info("result not match")
            }
        }
    }
}
