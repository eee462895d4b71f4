/*
 * Shows and saves one user's alarm access level on one alarm hub as a list of radio-button rows.
 * The view model is built from the user and hub IDs in the navigation arguments. The fragment
 * observes its core data, error and save-result streams to fill the header, the save button and a
 * loading view. Saving starts from the save button or from a save event on the activity-scoped
 * access control view model. Back-press events are answered by asking the view model whether the
 * level changed and posting that answer back to the shared view model.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DiffUtil

import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentLockAccessLevelBinding
import com.brabefen.luna.databinding.Gmv2SettingRecyclerLayoutBinding
import com.brabefen.luna.orchestra.util.recycler.BaseRecyclerFragment
import com.brabefen.luna.orchestra.util.recycler.SimpleListItemModelEqualityDiffer
import com.brabefen.luna.orchestra.util.recycler.ViewFactories
import com.brabefen.luna.orchestra.util.recycler.ViewFactory
import com.brabefen.luna.orchestra.util.recycler.ViewHolderFactory
import com.brabefen.luna.orchestra.util.recycler.model.ListItemModel
import com.brabefen.luna.orchestra.util.recycler.viewholder.BaseListItemModelViewHolder
import com.brabefen.luna.ui.settings.accessManagement.GenericViewModelErrorHandler
import com.brabefen.luna.ui.settings.accessManagement.GuestManagementUtils
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model.AlarmAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.model.AlarmAccessLevelListItemData
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.viewmodel.AlarmAccessLevelViewModel
import com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.viewmodel.AlarmAccessLevelViewModelFactory
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlBaseViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class AlarmAccessLevelFragment : BaseRecyclerFragment<AlarmAccessLevelItemIdentifier, AlarmAccessLevelListItemData, BaseListItemModelViewHolder<AlarmAccessLevelItemIdentifier, AlarmAccessLevelListItemData>, AlarmAccessLevelViewModel>() {
    /**
     * Read lazily from the fragment arguments bundle, which newInstance or the navigation graph
     * supplies.
     */
    private val args: AlarmAccessLevelFragmentArgs by navArgs()
    /**
     * Set in onCreate, so it exists before onViewCreated registers it as the error observer.
     */
    private lateinit var errorHandler: GenericViewModelErrorHandler
    /**
     * Set in onCreateView; every LiveData handler below depends on it, so those handlers are only
     * registered in onViewCreated, after it has been assigned.
     */
    private lateinit var viewBinding: Gmv2SettingRecyclerLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lambda given here navigates back; when the handler calls it is decided inside
        // GenericViewModelErrorHandler.
        errorHandler = GenericViewModelErrorHandler(this) { GuestManagementUtils.navigateBack(this) }
    }

    override fun onCreateDiffer(): DiffUtil.ItemCallback<ListItemModel<AlarmAccessLevelItemIdentifier, AlarmAccessLevelListItemData>> {
        return SimpleListItemModelEqualityDiffer()
    }

    /**
     * Only one view type, keyed 1, is registered, and it maps to the radio-button row layout.
     */
    override fun onCreateViewFactory(): ViewFactory {
        return ViewFactories
            .newViewHolderFactoryBuilder()
            .put(
                1,
                com.brabefen.luna.customerservices.R.layout.luna_custom_row_radio_button
            )
            .build()
    }

    override fun onCreateViewHolderFactory(): ViewHolderFactory<BaseListItemModelViewHolder<AlarmAccessLevelItemIdentifier, AlarmAccessLevelListItemData>> {
        return AlarmAccessLevelListItemViewHolderFactory()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is copied into a local so that every observer below uses the same
        // instance.
        val model = viewModel
        model.alarmAccessLevelCoreData.observe(viewLifecycleOwner, ::handleCoreDataUpdate)
        model.errorLiveData.observe(viewLifecycleOwner, errorHandler::handleError)
        model.saveResultLiveData.observe(viewLifecycleOwner, ::handleResultData)

        // On InterruptBackPressEvent, each event observes a fresh LiveData from checkAccessLevel.
        // Every boolean it emits is posted back as CheckChangedDataEvent, so the activity decides
        // whether to leave. SaveChangeEvent goes through the same path as the save button.
        accessControlViewModel.accessManagementEvent.observe(viewLifecycleOwner) { event: AccessControlBaseViewModel.AccessManagementEvent ->
            when (event) {
                is AccessControlBaseViewModel.AccessManagementEvent.InterruptBackPressEvent -> model.checkAccessLevel()
                    .observe(
                        viewLifecycleOwner
                    ) { b ->
                        accessControlViewModel.postAccessManagementEvent(
                            AccessControlBaseViewModel.AccessManagementEvent.CheckChangedDataEvent(
                                b
                            )
                        )
                    }

                is AccessControlBaseViewModel.AccessManagementEvent.SaveChangeEvent -> saveChanges()
                else -> logger.info("there is not back press or save event")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The recycler-layout binding is bound onto the root of the lock-access-level layout. Its
        // views (header, save button, recycler, loading view) are therefore looked up inside that
        // inflated hierarchy, and this root is what gets returned.
        val alarmAccessBinding = FragmentLockAccessLevelBinding.inflate(inflater, container, false)
        viewBinding = Gmv2SettingRecyclerLayoutBinding.bind(alarmAccessBinding.root)
        viewBinding.saveButton.setOnClickListener { saveChanges() }
        viewBinding.recyclerView.addItemDecoration(GuestManagementUtils.newListDivider(requireActivity()))
        return alarmAccessBinding.root
    }

    /**
     * Loads the profile user's thumbnail into the header image and puts their first name into the
     * header text.
     */
    private fun handleCoreDataUpdate(coreData: AlarmAccessLevelViewModel.AlarmAccessLevelCoreData) {
        val profileUser = coreData.profileUser
        GuestManagementUtils.setProfileUserImage(
            requireActivity(),
            profileUser.thumbnailUrl,
            viewBinding.headerLayout.imageView
        )
        viewBinding.headerLayout.description.text = getString(
            R.string.guest_management_alarm_access_header, profileUser.firstName
        )
        // Users cannot change their own access level
        viewBinding.saveButton.isVisible = profileUser.userID != coreData.currentUser.userID
    }

    /**
     * Processing shows the loading view. Success hides it and navigates back, so the disabled save
     * button never needs re-enabling. Failure hides it, passes the error to the handler and
     * re-enables the button that saveChanges disabled.
     */
    private fun handleResultData(result: ViewModelResult<Unit>) {
        when (result) {
            is ViewModelResult.Success -> {
                viewBinding.loadingAccessScheduleView.isVisible = false
                GuestManagementUtils.navigateBack(this)
            }

            is ViewModelResult.Processing -> viewBinding.loadingAccessScheduleView.isVisible =
                true

            is ViewModelResult.Failure -> {
                viewBinding.loadingAccessScheduleView.isVisible = false
                errorHandler.handleError(result.error)
                viewBinding.saveButton.isEnabled = true
            }

            else -> logger.info("save result not match")
        }
    }

    private fun saveChanges() {
        // Disabling first blocks repeated saves from extra taps while a save is in flight; only a
        // Failure result turns the button back on.
        viewBinding.saveButton.isEnabled = false
        viewModel.save()
    }

    /**
     * No user-action results are handled by this screen.
     */
    override fun onHandleUserActionResult(userActionResult: Int, data: Any?) {}

    override fun onCreateViewModel(savedInstanceState: Bundle?): AlarmAccessLevelViewModel {
        // The assisted Hilt factory receives the user and hub from the navigation arguments
        return viewModels<AlarmAccessLevelViewModel>(
            extrasProducer = {
                defaultViewModelCreationExtras.withCreationCallback<AlarmAccessLevelViewModelFactory> { factory: AlarmAccessLevelViewModelFactory ->
                    factory.create(
                        args.userId,
                        args.alarmHubId
                    )
                }
            }
        ).value
    }

    /**
     * Scoped to the activity, so events posted here are shared with the host and with any other
     * fragment using the same view model.
     */
    private val accessControlViewModel: AccessControlBaseViewModel by activityViewModels()

    companion object {
        // Logs the cases where an event or a save result matches none of the handled branches.
        private val logger: Logger = LoggerFactory.getLogger(
            AlarmAccessLevelFragment::class.java.simpleName
        )

        @Deprecated("Used only for testing.  Do not use.  Use through NavController")
        fun newInstance(userId: String, hubId: String): AlarmAccessLevelFragment {
            // Arguments are stored as a bundle, so navArgs reads userId and hubId exactly as it
            // would when the fragment is reached through navigation.
            val fragment = AlarmAccessLevelFragment()
            val arg = AlarmAccessLevelFragmentArgs.Builder(userId, hubId).build()
            fragment.arguments = arg.toBundle()
            return fragment
        }
    }
}
