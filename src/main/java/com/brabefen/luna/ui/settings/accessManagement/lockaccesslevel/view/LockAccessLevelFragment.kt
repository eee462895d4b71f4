/*
 * Shows and changes one user's access level on one lock, as a recycler list built on
 * BaseRecyclerFragment. The list is fed by a LockAccessLevelViewModel made for the userId and
 * lockId navigation arguments. Core data fills the header and decides whether the save button
 * shows. Saving shows a loading view, leaves on success and re-enables the button on failure. The
 * fragment also listens to the activity-shared AccessControlBaseViewModel: a back-press interrupt
 * asks the view model whether the level changed and posts the answer back, and a save event saves
 * just as the button does.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.view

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
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.model.LockAccessLevelListItemData
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.viewmodel.LockAccessLevelViewModel
import com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.viewmodel.LockAccessLevelViewModelFactory
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlBaseViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** A user's access level on a lock: the level rows, what the chosen level allows, and the save button. */
@AndroidEntryPoint
class LockAccessLevelFragment : BaseRecyclerFragment<LockAccessLevelItemIdentifier, LockAccessLevelListItemData, BaseListItemModelViewHolder<LockAccessLevelItemIdentifier, LockAccessLevelListItemData>, LockAccessLevelViewModel>() {
    /**
     * Read when the view model is created, which supplies the user and lock it works on.
     */
    private val args: LockAccessLevelFragmentArgs by navArgs()
    /**
     * Created in onCreate, before any view exists. It handles view model errors and failed saves,
     * and it is given a callback that leaves through GuestManagementUtils.navigateBack.
     */
    private lateinit var errorHandler: GenericViewModelErrorHandler
    /**
     * Bound in onCreateView. The observers and save code all read it, so they can only run after
     * that point.
     */
    private lateinit var viewBinding: Gmv2SettingRecyclerLayoutBinding

    /** Shared with the host activity: its back press and save events. */
    private val accessControlViewModel: AccessControlBaseViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        errorHandler = GenericViewModelErrorHandler(this) { GuestManagementUtils.navigateBack(this) }
    }

    override fun onCreateDiffer(): DiffUtil.ItemCallback<ListItemModel<LockAccessLevelItemIdentifier, LockAccessLevelListItemData>> =
        SimpleListItemModelEqualityDiffer()

    /**
     * View type 1 inflates the level row layout and view type 2 the permissions layout.
     */
    override fun onCreateViewFactory(): ViewFactory =
        ViewFactories.newViewHolderFactoryBuilder()
            .put(1, LockAccessLevelViewHolder.LAYOUT)
            .put(2, LockAccessPermissionsViewHolder.LAYOUT)
            .build()

    override fun onCreateViewHolderFactory(): ViewHolderFactory<BaseListItemModelViewHolder<LockAccessLevelItemIdentifier, LockAccessLevelListItemData>> =
        LockAccessLevelListItemViewHolderFactory()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The fragment's own layout is inflated, then the shared settings recycler layout is bound
        // to the same root. That gives access to the save button, recycler, header and loading
        // view. The root is the view returned, and the view from super.onCreateView is not used.
        val binding = FragmentLockAccessLevelBinding.inflate(inflater, container, false)
        viewBinding = Gmv2SettingRecyclerLayoutBinding.bind(binding.root)
        viewBinding.saveButton.setOnClickListener { saveChanges() }
        viewBinding.recyclerView.addItemDecoration(GuestManagementUtils.newListDivider(requireActivity()))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All observers use viewLifecycleOwner, so they stop when the view is destroyed and are
        // registered again when it is recreated.
        viewModel.coreDataObservable.observe(viewLifecycleOwner, ::handleCoreDataUpdate)
        viewModel.errorObservable.observe(viewLifecycleOwner, errorHandler::handleError)
        viewModel.saveResultObservable.observe(viewLifecycleOwner, ::handleResultData)
        // On a back-press interrupt, checkAccessLevel's LiveData is observed, and each value it
        // emits is posted as CheckChangedDataEvent(changed) to the shared model. A save event runs
        // saveChanges as the button does. Any other event is only logged.
        accessControlViewModel.accessManagementEvent.observe(viewLifecycleOwner) { event ->
            when (event) {
                is AccessControlBaseViewModel.AccessManagementEvent.InterruptBackPressEvent ->
                    viewModel.checkAccessLevel().observe(viewLifecycleOwner) { changed ->
                        accessControlViewModel.postAccessManagementEvent(
                            AccessControlBaseViewModel.AccessManagementEvent.CheckChangedDataEvent(changed)
                        )
                    }
                is AccessControlBaseViewModel.AccessManagementEvent.SaveChangeEvent -> saveChanges()
                else -> logger.info("there is not back press or save event")
            }
        }
    }

    /** The header shows the user's picture and name; users cannot change their own level, so they get no save button. */
    private fun handleCoreDataUpdate(coreData: LockAccessLevelViewModel.LockAccessLevelCoreData) {
        val profileUser = coreData.profileUser
        GuestManagementUtils.setProfileUserImage(requireActivity(), profileUser.thumbnailUrl, viewBinding.headerLayout.imageView)
        viewBinding.headerLayout.description.text = getString(R.string.gmv2_owner_level_description, profileUser.firstName)
        // The save button hides when the profile user's id equals the current user's id, and shows
        // for any other user's profile.
        viewBinding.saveButton.isVisible = profileUser.userID != coreData.currentUser.userID
    }

    private fun handleResultData(result: ViewModelResult<Unit>) {
        // Processing shows the loading view. Success hides it and navigates back. Failure hides
        // it, reports the error and re-enables the save button that saveChanges disabled. Any
        // other result is only logged.
        when (result) {
            is ViewModelResult.Success -> {
                viewBinding.loadingAccessScheduleView.isVisible = false
                GuestManagementUtils.navigateBack(this)
            }
            is ViewModelResult.Processing -> viewBinding.loadingAccessScheduleView.isVisible = true
            is ViewModelResult.Failure -> {
                viewBinding.loadingAccessScheduleView.isVisible = false
                errorHandler.handleError(result.error)
                viewBinding.saveButton.isEnabled = true
            }
            else -> logger.info("save result not match")
        }
    }

    private fun saveChanges() {
        // The button stays disabled for the whole save. Only a failure enables it again, since on
        // success the screen is left.
        viewBinding.saveButton.isEnabled = false
        viewModel.save()
    }

    /**
     * This screen takes no action on user action results.
     */
    override fun onHandleUserActionResult(userActionResult: Int, data: Any?) {}

    /**
     * viewModels scopes the model to this fragment. The creation callback passes args.userId and
     * args.lockId to the assisted factory, and .value creates or fetches the model at once.
     */
    override fun onCreateViewModel(savedInstanceState: Bundle?): LockAccessLevelViewModel =
        viewModels<LockAccessLevelViewModel>(
            extrasProducer = {
                defaultViewModelCreationExtras.withCreationCallback<LockAccessLevelViewModelFactory> { it.create(args.userId, args.lockId) }
            }
        ).value

    companion object {
        /**
         * Logs unmatched events and results under the fragment's simple class name.
         */
        private val logger: Logger = LoggerFactory.getLogger(LockAccessLevelFragment::class.java.simpleName)
    }
}
