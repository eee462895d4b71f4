/*
 * Shows the access levels of one user in one system as a list, with a header and a save button, on
 * top of BaseRecyclerFragment. The userId and systemId nav arguments reach the Hilt factory that
 * builds the view model. The view model then feeds three streams: core data fills the header and
 * sets whether the save button shows, errors go to mErrorHandler, and the save result either
 * navigates back or re-enables the button. The fragment also listens to the activity-scoped
 * access-control view model. When the activity interrupts a back press, it reports whether the
 * level changed. When the activity asks for a save, it runs the same save path as the button.
 */
package com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.CreationExtras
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
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelItemIdentifier
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.model.OmniAccessLevelListItemData
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.viewmodel.OmniAccessLevelViewModel
import com.brabefen.luna.ui.settings.accessManagement.omniAccessLevel.viewmodel.OmniAccessLevelViewModelFactory
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlBaseViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class OmniAccessLevelFragment :
    BaseRecyclerFragment<OmniAccessLevelItemIdentifier, OmniAccessLevelListItemData, BaseListItemModelViewHolder<OmniAccessLevelItemIdentifier, OmniAccessLevelListItemData>, OmniAccessLevelViewModel>() {

    /**
     * Built in onCreate with a callback that navigates back; it must exist before onViewCreated,
     * which binds its handleError as an observer.
     */
    lateinit var mErrorHandler: GenericViewModelErrorHandler

    private val navArgs by navArgs<OmniAccessLevelFragmentArgs>()
    /**
     * Scoped to the activity, so the host activity and this fragment exchange access-management
     * events through the same instance.
     */
    private val accessControlViewModel by activityViewModels<AccessControlBaseViewModel>()

    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mViewBinding: Gmv2SettingRecyclerLayoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mErrorHandler = GenericViewModelErrorHandler(this) { GuestManagementUtils.navigateBack(this) }
    }

    override fun onCreateViewModel(savedInstanceState: Bundle?): OmniAccessLevelViewModel {
        // The view model is scoped to this fragment, and the extras producer routes its creation
        // through createViewModel instead of a default constructor.
        val viewModel: OmniAccessLevelViewModel by viewModels(extrasProducer = {
            buildCreationExtras()
        })
        return viewModel
    }

    /**
     * withCreationCallback makes Hilt hand its injected OmniAccessLevelViewModelFactory to
     * createViewModel when the view model is first created.
     */
    private fun buildCreationExtras(): CreationExtras =
        defaultViewModelCreationExtras.withCreationCallback(::createViewModel)

    private fun createViewModel(factory: OmniAccessLevelViewModelFactory): OmniAccessLevelViewModel {
        // navArgs throws IllegalStateException if the fragment has no arguments, so this fragment
        // must be opened through navigation or newInstance.
        val userId = getArgs().userId
        val systemId = getArgs().systemId

        return factory.create(userId, systemId)
    }

    /**
     * Only one view type, 1, is registered, so every row inflates the OmniAccessLevelViewHolder
     * layout.
     */
    override fun onCreateViewFactory(): ViewFactory =
        ViewFactories.newViewHolderFactoryBuilder()
            .put(1, OmniAccessLevelViewHolder.LAYOUT)
            .build()

    override fun onCreateViewHolderFactory(): ViewHolderFactory<BaseListItemModelViewHolder<OmniAccessLevelItemIdentifier, OmniAccessLevelListItemData>> =
        OmniAccessLevelListItemViewHolderFactory()

    /**
     * Rows are compared by item-model equality, so only changed rows are rebound.
     */
    override fun onCreateDiffer(): DiffUtil.ItemCallback<ListItemModel<OmniAccessLevelItemIdentifier, OmniAccessLevelListItemData>>? =
        SimpleListItemModelEqualityDiffer()

    override fun onHandleUserActionResult(userActionResult: Int, data: Any?) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val binding = FragmentLockAccessLevelBinding.inflate(inflater, container, false)
        // The root inflated above must contain every view this binding needs (saveButton,
        // recyclerView, headerLayout); the recycler, header and button are all reached through
        // this binding.
        this.mViewBinding = Gmv2SettingRecyclerLayoutBinding.bind(binding.root)

        this.mViewBinding.saveButton.setOnClickListener { save() }

        val recyclerView = this.mViewBinding.recyclerView

        recyclerView.addItemDecoration(GuestManagementUtils.newListDivider(requireActivity()))

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All observers use viewLifecycleOwner, so they are removed when the view is destroyed and
        // re-added when the view is recreated.
        viewModel.coreDataObservable.observe(
            viewLifecycleOwner,
            ::handleCoreDataUpdate
        )

        viewModel.errorObservable.observe(
            viewLifecycleOwner,
            mErrorHandler::handleError
        )

        viewModel.saveResultObservable.observe(
            viewLifecycleOwner,
            ::handleResultData
        )

        // get the user request access management interrupt main activity event
        accessControlViewModel.accessManagementEvent.observe(
            viewLifecycleOwner,
            { event ->
                when (event) {
                    // send the changed state to main activity (no saving here)
                    is AccessControlBaseViewModel.AccessManagementEvent.InterruptBackPressEvent -> {
                        // Each interrupt event starts a fresh checkAccessLevel LiveData and passes
                        // its true/false change result to the activity, which decides what to do
                        // next.
                        viewModel.checkAccessLevel().observe(
                            viewLifecycleOwner,
                            { checkChanged ->
                                // Send the check changed user event to main activity
                                accessControlViewModel.postAccessManagementEvent(
                                    AccessControlBaseViewModel.AccessManagementEvent.CheckChangedDataEvent(checkChanged)
                                )
                            }
                        )
                    }
                    // save the changed state and pop back stack from the main activity event
                    is AccessControlBaseViewModel.AccessManagementEvent.SaveChangeEvent -> {
                        // Goes through the same path as the save button, so the button is disabled
                        // here too.
                        save()
                    }
                    // handle other cases
                    else -> LOGGER.info("there is not back press or save event")
                }
            }
        )
    }

    fun getArgs(): OmniAccessLevelFragmentArgs {
        return navArgs
    }

    /**
     * Fills the header with the profile user's image and first name, and hides the save button
     * when that user is the signed-in user. For example, matching userIDs give GONE, and different
     * userIDs give VISIBLE.
     */
    fun handleCoreDataUpdate(coreData: OmniAccessLevelViewModel.OmniAccessLevelCoreData) {
        val profileUser = coreData.profileUser

        GuestManagementUtils.setProfileUserImage(
            requireActivity(),
            profileUser.thumbnailUrl,
            mViewBinding.headerLayout.imageView
        )

        mViewBinding.headerLayout.description.text =
            resources.getString(R.string.gmv2_owner_level_description, profileUser.firstName)

        val isMe = profileUser.userID == coreData.currentUser.userID
        mViewBinding.saveButton.visibility = if (isMe) View.GONE else View.VISIBLE
    }

    private fun save() {
        // The button stays disabled until a result arrives. Only a Failure re-enables it; a
        // Success leaves the screen.
        mViewBinding.saveButton.isEnabled = false
        viewModel.save()
    }

    private fun handleResultData(result: ViewModelResult<Unit>) {
        when (result) {
            is ViewModelResult.Success -> GuestManagementUtils.navigateBack(this)
            is ViewModelResult.Failure -> {
                mErrorHandler.handleError(result.error)
                mViewBinding.saveButton.isEnabled = true
            }
            else -> LOGGER.info("save result not match")
        }
    }

    companion object {
        /**
         * Tagged with the simple class name, not the fully qualified one.
         */
        private val LOGGER: Logger = LoggerFactory.getLogger(OmniAccessLevelFragment::class.java.simpleName)

        @Deprecated("Used only for testing.  Do not use.  Use through NavController")
        fun newInstance(userId: String, systemId: String): OmniAccessLevelFragment {
            val fragment = OmniAccessLevelFragment()
            // Builds the same argument bundle that navigation would supply, so getArgs works the
            // same way.
            fragment.arguments = OmniAccessLevelFragmentArgs.Builder(userId, systemId).build().toBundle()
            return fragment
        }
    }
}
