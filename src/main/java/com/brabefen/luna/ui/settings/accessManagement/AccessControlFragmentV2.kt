/*
 * Shows the access-control items that the view model produces and lets the viewer remove the user
 * being viewed, or remove themself. Loading starts in onResume and on refresh events from the
 * activity-scoped base view model. The view-state LiveData then drives the spinner, the list, the
 * error text and the remove button. Pressing remove asks the view model to start removal, and each
 * AlertState it emits becomes a tagged dialog, a toast or an exit. The dialog's answer comes back
 * through onAlertDialogAction as the same AlertState type with POSITIVE or NEGATIVE, and is sent
 * to processUserInput. Failures from both LiveData streams go to handleFailure.
 */
package com.brabefen.luna.ui.settings.accessManagement

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentAccessManagementControlBinding
import com.brabefen.luna.orchestra.util.dialog.OrihsAlertDialogFragment
import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlBaseItem
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlBaseViewModel
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModel
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModelArgs
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModelFactory
import com.brabefen.luna.utils.EmptyCharSequenceInspector
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.LoggerFactory
import retrofit2.HttpException
import java.net.HttpURLConnection

@AndroidEntryPoint
class AccessControlFragmentV2 : Fragment(), AccessControlListener,
                                OrihsAlertDialogFragment.OnAlertDialogActionListener,
                                ErrorInfoFragment.OnErrorFragmentContinueClickListener {
    /**
     * Set in onCreateView; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewBinding: FragmentAccessManagementControlBinding

    /**
     * Built by the Hilt assisted factory from the navigation arguments. Args are read only when
     * the view model is first created, so the arguments bundle must already be set by then, either
     * by navigation or by createIntent. The instance is fragment-scoped, so it survives
     * configuration changes and keeps its state.
     */
    val viewModel: AccessControlViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras
            .withCreationCallback<AccessControlViewModelFactory> { factory ->
                factory.create(
                    accessControlViewModelArgs = args.accessControlViewModelArgs
                )
            }
    })
    /**
     * Shared by every fragment in the host activity; this screen forwards item clicks to it, posts
     * loading events to it and listens for its refresh events.
     */
    private val baseViewModel: AccessControlBaseViewModel by activityViewModels()
    /**
     * navArgs reads the fragment's arguments bundle and throws IllegalStateException if no
     * arguments were set.
     */
    val args: AccessControlFragmentV2Args by navArgs()
    /**
     * Created once with the fragment and reattached to each new RecyclerView in onViewCreated, so
     * it outlives any single view.
     */
    private val adapter: AccessControlAdapter = AccessControlAdapter(this)
    /**
     * Dialog for the external-fingerprint alert, built lazily by showExternalFingerprintDialog and
     * then reused; onStop closes it if it is still showing.
     */
    private var dialog: MaterialDialog? = null

    /**
     * Starts a fresh load whose result arrives through getAccessControlViewState; callers in this
     * class ignore the returned Boolean.
     */
    private fun loadViewState(): Boolean {
        return viewModel.loadAccessControlViewState()
    }

    /**
     * The tag given when the dialog was shown tells which question was answered, so the tag
     * strings here must match those in showAlert and showRemoveGuestDialog exactly. An unknown tag
     * matches no branch and the answer is dropped. The data fields of each AlertState are passed
     * as null; the only new information is the user's choice.
     */
    override fun onAlertDialogAction(
        dialogFragment: DialogFragment,
        dialogAction: OrihsAlertDialogFragment.DialogAction
    ) {
        // Dismissed first, so the dialog is gone before the view model reacts and perhaps emits
        // the next alert.
        dialogFragment.dismiss()

        when (dialogFragment.tag) {
            "verifyRemoveUser" -> {
                when (dialogAction) {
                    OrihsAlertDialogFragment.DialogAction.POSITIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.RemoveGuestAlert(
                                null,
                                userActionOnAlert = AccessControlViewModel.AlertState.UserActionOnAlert.POSITIVE
                            )
                        )
                    OrihsAlertDialogFragment.DialogAction.NEGATIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.RemoveGuestAlert(
                                null,
                                userActionOnAlert = AccessControlViewModel.AlertState.UserActionOnAlert.NEGATIVE
                            )
                        )
                }
            }
            "verifyRemoveYourself" -> {
                when (dialogAction) {
                    OrihsAlertDialogFragment.DialogAction.POSITIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.RemoveYourSelfAlert(
                                AccessControlViewModel.AlertState.UserActionOnAlert.POSITIVE
                            )
                        )
                    OrihsAlertDialogFragment.DialogAction.NEGATIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.RemoveYourSelfAlert(
                                AccessControlViewModel.AlertState.UserActionOnAlert.NEGATIVE
                            )
                        )
                }
            }
            "verifyRemoveUserFromVideoSubscription" -> {
                when (dialogAction) {
                    OrihsAlertDialogFragment.DialogAction.POSITIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.VideoSubscriptionAlert(
                                AccessControlViewModel.AlertState.UserActionOnAlert.POSITIVE
                            )
                        )
                    OrihsAlertDialogFragment.DialogAction.NEGATIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.VideoSubscriptionAlert(
                                AccessControlViewModel.AlertState.UserActionOnAlert.NEGATIVE
                            )
                        )
                }
            }
            "notifyZwaveEnabled" -> {
                // The notify dialogs are shown with only a positive button and cannot be
                // cancelled, so POSITIVE is the normal answer; NEGATIVE is still forwarded in case
                // it arrives.
                when (dialogAction) {
                    OrihsAlertDialogFragment.DialogAction.POSITIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.UserHasZwaveAlert(
                                null,
                                userActionOnAlert = AccessControlViewModel.AlertState.UserActionOnAlert.POSITIVE
                            )
                        )
                    OrihsAlertDialogFragment.DialogAction.NEGATIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.UserHasZwaveAlert(
                                null,
                                userActionOnAlert = AccessControlViewModel.AlertState.UserActionOnAlert.NEGATIVE
                            )
                        )
                }
            }
            "notifyHomekitEnabled" -> {
                when (dialogAction) {
                    OrihsAlertDialogFragment.DialogAction.POSITIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.UserHasHomeKitAlert(
                                null,
                                userActionOnAlert = AccessControlViewModel.AlertState.UserActionOnAlert.POSITIVE
                            )
                        )
                    OrihsAlertDialogFragment.DialogAction.NEGATIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.UserHasHomeKitAlert(
                                null,
                                userActionOnAlert = AccessControlViewModel.AlertState.UserActionOnAlert.NEGATIVE
                            )
                        )
                }
            }
            "notifyZwaveAndHomekitEnabled" -> {
                when (dialogAction) {
                    OrihsAlertDialogFragment.DialogAction.POSITIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.UserHasZwaveAndHomeKitAlert(
                                null,
                                null,
                                userActionOnAlert = AccessControlViewModel.AlertState.UserActionOnAlert.POSITIVE
                            )
                        )
                    OrihsAlertDialogFragment.DialogAction.NEGATIVE ->
                        viewModel.processUserInput(
                            AccessControlViewModel.AlertState.UserHasZwaveAndHomeKitAlert(
                                null,
                                null,
                                userActionOnAlert = AccessControlViewModel.AlertState.UserActionOnAlert.NEGATIVE
                            )
                        )
                }
            }
        }
    }

    /**
     * Reached from the ErrorInfoFragment added for ErrorRemovingAllCredential; the view model
     * decides how removal goes on from there.
     */
    override fun onContinueButtonClicked() {
        viewModel.continueRemovingUser()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        viewBinding = FragmentAccessManagementControlBinding.inflate(layoutInflater, container, false)
        return viewBinding.root
    }

    /**
     * The click is handed to the activity-scoped view model, so what a click leads to is decided
     * there, not here.
     */
    override fun onItemClicked(item: AccessControlBaseItem) {
        baseViewModel.stateChanged(item)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so the data is reloaded on first display and again whenever
        // the screen comes back to the foreground; onViewCreated does not load by itself.
        loadViewState()
    }

    /**
     * Runs only while the fingerprint dialog shows; the reference is kept after dismissal but is
     * then skipped. DismissAlert is sent before dismiss() so the view model
     * leaves the pending alert state before the screen stops.
     */
    override fun onStop() {
        dialog?.takeIf { it.isShowing }?.let {
            logger.info("has external fingerprint dialog is displaying, reset event before dismiss")
            // if dialog is displaying but not confirmed, reset the view state to initial state
            viewModel.processUserInput(
                AccessControlViewModel.AlertState.DismissAlert
            )
            it.dismiss()
        }
        super.onStop()
    }
    /**
     * Sets the first loading look, prepares the list and registers the observers. All observers
     * use viewLifecycleOwner, so they are removed with the view and added once more for a new view
     * without doubling up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewBinding.apply {
            // Content stays hidden and the spinner is shown until the first view-state result
            // arrives.
            accessControlRecyclerView.isGone = true
            removeUserButton.isGone = true
            loadingProgress.isVisible = true
            // Returning true consumes every touch on the progress overlay, so taps cannot reach
            // the views under it while loading.
            loadingProgress.setOnTouchListener { _, _ -> true }
            accessControlRecyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            // The single condition matches only the child at adapter position 0; how a matching
            // child is decorated is left to newListDivider.
            val listDivider = GuestManagementUtils.newListDivider(requireActivity(),
                conditions = arrayOf(
                    { child: View, parent: RecyclerView -> parent.getChildAdapterPosition(child) == 0 }
                ))
            accessControlRecyclerView.addItemDecoration(listDivider)
            accessControlRecyclerView.adapter = adapter

            // Success shows content, Failure shows the error text and hides content, and
            // Processing shows the spinner while leaving the list as it was.
            viewModel.getAccessControlViewState().observe(viewLifecycleOwner) {
                when (it) {
                    is ViewModelResult.Success -> {
                        // Finishes the whole host activity, not just this fragment; the return
                        // skips updating views of an activity that is closing.
                        if (it.value.shouldExit) {
                            // exit the screen
                            requireActivity().finish()
                            return@observe
                        }
                        // Set the visibility
                        loadingProgress.isGone = true
                        errorTextView.isGone = true
                        accessControlRecyclerView.isVisible = true
                        // Re-enables the button that a Processing result disabled; whether it is
                        // shown at all depends only on canRemove.
                        removeUserButton.isEnabled = true
                        removeUserButton.isVisible = it.value.canRemove
                        val removeMessageRes = getRemoveMessageRes(it.value.isViewingSelf)
                        removeUserButton.text = getString(removeMessageRes)
                        adapter.updateSettingList(it.value.userItemList)
                    }
                    is ViewModelResult.Failure -> {
                        // Set the visibility for failure
                        loadingProgress.isGone = true
                        errorTextView.isVisible = true
                        accessControlRecyclerView.isGone = true
                        removeUserButton.isGone = true
                        // Called after the error layout is set, because handleFailure may leave
                        // the screen or start a reload, which replaces this look.
                        handleFailure(it)
                    }
                    is ViewModelResult.Processing -> {
                        // Set the visibility for processing
                        loadingProgress.isVisible = true
                        errorTextView.isGone = true
                        removeUserButton.isEnabled = false
                        // Processing may carry the last view state or null. With null, only the
                        // spinner and the button change, and the list keeps its old rows.
                        it.value?.let { viewState ->
                            removeUserButton.isVisible = viewState.canRemove
                            val removeMessageRes = getRemoveMessageRes(viewState.isViewingSelf)
                            removeUserButton.text = getString(removeMessageRes)
                            adapter.updateSettingList(viewState.userItemList)
                        }
                    }
                }
            }

            // observeAlertState and observeManagementEvents each register an observer, so they
            // should run once per view, as they do here.
            observeAlertState()

            observeManagementEvents()

            // Only starts the flow; the view model answers through alertStateLiveData, which
            // disables the button while Processing.
            removeUserButton.setOnClickListener { removeUser() }
        }
    }

    /**
     * For example, true gives the "removing yourself" label and false gives the remove-guest
     * label; the result is passed to getString by both callers.
     */
    fun getRemoveMessageRes(isViewingSelf: Boolean): Int {
        return when (isViewingSelf) {
            true -> R.string.delete_credential_removing_yourself_from_current_lock
            else -> R.string.delete_user_remove_guest
        }
    }

    /**
     * Picks the reaction from suplErrCode. For code 2 the cause must be an HttpException, because
     * it is cast without a check. Depending on the case, the screen closes through the back
     * dispatcher, stays with a toast, reloads, or disables the remove button. It serves both the
     * view-state observer and the alert-state observer.
     */
    fun handleFailure(result: ViewModelResult.Failure<*>) {
        when (result.suplErrCode) {
            // HTTP request failure
            2 -> {
                // A 404 closes the screen, a 500 may reload, and any other status keeps the screen
                // with removal disabled.
                when ((result.cause as HttpException).code()) {
                    HttpURLConnection.HTTP_NOT_FOUND -> {
                        activity?.let { activity ->
                            val errorMessage = activity.getString(R.string.errorUsers)
                            EmptyCharSequenceInspector.invoke(errorMessage)
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
                        }
                        // The toast is made with the activity context, so it stays visible while
                        // the back press pops this screen.
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    }
                    HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                        // The detail is the status and the exception message, for example 500 with
                        // "Internal Server Error" gives "500: Internal Server Error" for the
                        // string's placeholder. The screen stays. A failed event starts a reload; a
                        // failed load does not, so a server that keeps failing is not asked again
                        // and again.
                        val errorMessage = getString(R.string.err_status_internal_error_with_info, (result.cause as HttpException).code().toString() + ": " + (result.cause as HttpException).message())
                        activity?.let { activity ->
                            logger.error(errorMessage)
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                        }
                        if (result.operationType == OperationType.EVENT) loadViewState()
                    }
                    else -> {
                        // For example, a 403 whose message is "Forbidden" gives the
                        // error_retrieving_users text followed by " (Forbidden)"; the exception is
                        // logged with it.
                        val errorMessage = "${getString(R.string.error_retrieving_users)} (${(result.cause as HttpException).message()})"
                        logger.error(errorMessage, result)
                        activity?.let { activity ->
                            EmptyCharSequenceInspector.invoke(errorMessage)
                            Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                        }
                        // No reload or exit here, so the user stays on the screen but cannot start
                        // another removal.
                        viewBinding.removeUserButton.isEnabled = false
                    }
                }
            }
            // Only a toast: the screen stays, nothing is reloaded, and the button state is left to
            // the caller.
            3 -> {
                activity?.let { activity ->
                    val message = activity.getString(R.string.linker_update_state_timeout)
                    logger.warn(message)
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            }
            // local store failures
            129, 130, 131 -> {
                // For example, code 130 logs "Local Store Failure (code=130)", shows the generic
                // users-error toast and then leaves the screen.
                val message = "Local Store Failure (code=${result.suplErrCode})"
                logger.error(message)
                activity?.let { activity ->
                    val errorMessage = activity.getString(R.string.error_retrieving_users)
                    EmptyCharSequenceInspector.invoke(errorMessage)
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show()
                }
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
            else -> {
                // Any other code is only logged; the caller has already set the layout, so the
                // screen stays as it is.
                logger.error("unsupported view model result error")
            }
        }
    }

    /**
     * The button stays clickable until the first Processing result disables it in
     * observeAlertState.
     */
    fun removeUser() {
        viewModel.removeUserActionInitiated()
    }

    /**
     * Only RefreshEvent triggers a reload; every other shared event, including the
     * ShowLoadingEvent this screen posts, is only logged.
     */
    fun observeManagementEvents() {
        baseViewModel.accessManagementEvent.observe(viewLifecycleOwner) {
            when (it) {
                is AccessControlBaseViewModel.AccessManagementEvent.RefreshEvent -> loadViewState()
                else -> logger.info("not refresh event: $it")
            }
        }
    }

    /**
     * Mirrors each alert step into the local spinner and also into a ShowLoadingEvent on the
     * shared view model, so other observers in the activity can show loading too. The remove
     * button is disabled only while Processing.
     */
    fun observeAlertState() {
        viewModel.alertStateLiveData.observe(viewLifecycleOwner) {
            when (it) {
                is ViewModelResult.Success -> {
                    viewBinding.loadingProgress.isGone = true
                    baseViewModel.postAccessManagementEvent(AccessControlBaseViewModel.AccessManagementEvent.ShowLoadingEvent(false))
                    // The alert is shown before the button is re-enabled; a Finish alert closes
                    // the activity, so the re-enable then has no visible effect.
                    showAlert(it.value)
                    viewBinding.removeUserButton.isEnabled = true
                }
                is ViewModelResult.Failure -> {
                    viewBinding.loadingProgress.isGone = true
                    baseViewModel.postAccessManagementEvent(AccessControlBaseViewModel.AccessManagementEvent.ShowLoadingEvent(false))
                    viewBinding.removeUserButton.isEnabled = true
                    handleFailure(it)
                }
                is ViewModelResult.Processing -> {
                    viewBinding.loadingProgress.isVisible = true
                    baseViewModel.postAccessManagementEvent(AccessControlBaseViewModel.AccessManagementEvent.ShowLoadingEvent(true))
                    viewBinding.removeUserButton.isEnabled = false
                }
            }
        }
    }

    /**
     * Turns each AlertState into its UI. Confirmation and notify dialogs are shown through the
     * child fragment manager on the back stack, so Back pops and dismisses them. Each tag routes
     * the answer back to onAlertDialogAction. Finish states close the activity,
     * ErrorRemovingAllCredential embeds an error fragment, and the fingerprint alert uses the
     * reusable MaterialDialog.
     */
    fun showAlert(result: AccessControlViewModel.AlertState) {
        when (result) {
            is AccessControlViewModel.AlertState.RemoveGuestAlert -> {
                // A registered user gives user.fullName(), an invited user gives
                // invitedUser.fullName, and a missing wrapper or data gives an empty string.
                val name = when(result.accessControlData?.userWrapper) {
                    is AccessControlViewModel.AccessControlViewState.UserWrapper.RegisteredUserWrapper -> {
                        (result.accessControlData?.userWrapper as AccessControlViewModel.AccessControlViewState.UserWrapper.RegisteredUserWrapper).user.fullName()
                    }
                    is AccessControlViewModel.AccessControlViewState.UserWrapper.InvitedUserWrapper -> {
                        (result.accessControlData?.userWrapper as AccessControlViewModel.AccessControlViewState.UserWrapper.InvitedUserWrapper).invitedUser.fullName
                    }
                    else -> ""
                }
                showRemoveGuestDialog(name, result)
            }
            is AccessControlViewModel.AlertState.RemoveYourSelfAlert -> {
                val orihsAlertDialogFragment = OrihsAlertDialogFragment.Builder(requireContext())
                    .setTitle(R.string.delete_credential_warning_dialog_title)
                    .setDescription(resources.getString(R.string.delete_credential_warning_dialog_message_yourself))
                    .setPositiveText(2132086121)
                    .setNegativeText(R.string.label_cancel)
                    .setCancelable(true)
                    .setTheme(R.style.MobileKey_Default_Dialog)
                    .build()
                // The transaction is committed by show(), so it must not be committed again here.
                childFragmentManager.beginTransaction().run {
                    addToBackStack(null)
                    orihsAlertDialogFragment.show(this, "verifyRemoveYourself")
                }
            }
            is AccessControlViewModel.AlertState.VideoSubscriptionAlert -> {
                val orihsAlertDialogFragment = OrihsAlertDialogFragment.Builder(requireContext())
                    .setTitle(R.string.delete_user_video_subscription_alert_title)
                    .setDescription(resources.getString(R.string.delete_user_video_subscription_alert_message))
                    .setPositiveText(2132086121)
                    .setNegativeText(R.string.label_cancel)
                    .setCancelable(true)
                    .setTheme(R.style.MobileKey_Default_Dialog)
                    .build()
                childFragmentManager.beginTransaction().run {
                    addToBackStack(null)
                    orihsAlertDialogFragment.show(this, "verifyRemoveUserFromVideoSubscription")
                }
            }
            is AccessControlViewModel.AlertState.ErrorRemovingAllCredential -> {
                // Replaces the item area with the error container and adds an ErrorInfoFragment to
                // it; that fragment's Continue button calls onContinueButtonClicked on this
                // fragment.
                viewBinding.accessControlItemsView.isGone = true
                viewBinding.errorInfoFragment.isVisible = true
                childFragmentManager.beginTransaction()
                    .add(viewBinding.errorInfoFragment.id, ErrorInfoFragment.newInstance(
                        onContinueButtonClickCallback = this,
                        title = result.errorTitle,
                        errorMessage = result.errorMessage)
                    ).commit()
            }
            // Removing another user: a short success toast, then the whole activity finishes and
            // no result code is set.
            AccessControlViewModel.AlertState.FinishRemovingUser -> {
                viewBinding.loadingProgress.isGone = true
                viewBinding.removeUserButton.isEnabled = true
                activity?.let { activity ->
                    val message = activity.getString(R.string.removingGuestSucess)
                    logger.info("Finished removing user from house")
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
                requireActivity().finish()
            }
            AccessControlViewModel.AlertState.FinishRemovingUserSelf -> {
                activity?.let { activity ->
                    val message = activity.getString(R.string.removingGuestSucess)
                    logger.info("Finished removing self from house")
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
                // Unlike the other-user case, this sets a result code before finish(), so the
                // launching activity can tell that the viewer removed themself.
                requireActivity()
                    .setResult(3)
                requireActivity().finish()
            }

            is AccessControlViewModel.AlertState.UserHasZwaveAndHomeKitAlert -> {
                // The lock values go to the string's placeholders in this order, HomeKit first and
                // then Z-Wave, which must match the order in the string resource.
                OrihsAlertDialogFragment.Builder(requireContext())
                    .setTitle(R.string.notify_user_has_zwave_and_homekit_enabled_title)
                    .setDescription(
                        resources.getString(
                            R.string.notify_user_has_zwave_and_homekit_enabled_description,
                            result.homeKitEnabledLocks,
                            result.zwaveEnabledLocks
                        )
                    )
                    .setPositiveText(R.string.label_ok)
                    .setCancelable(false)
                    .setTheme(R.style.MobileKey_Default_Dialog)
                    .build()
                    .also { fragment ->
                        childFragmentManager.beginTransaction().run {
                            addToBackStack(null)
                            fragment.show(this, "notifyZwaveAndHomekitEnabled")
                        }
                    }
            }

            is AccessControlViewModel.AlertState.UserHasZwaveAlert -> {
                OrihsAlertDialogFragment.Builder(requireContext())
                    .setTitle(R.string.notify_user_has_zwave_enabled_title)
                    .setDescription(
                        resources.getString(
                            R.string.notify_user_has_zwave_enabled_description,
                            result.zwaveEnabledLocks
                        )
                    )
                    .setPositiveText(R.string.label_ok)
                    .setCancelable(false)
                    .setTheme(R.style.MobileKey_Default_Dialog)
                    .build()
                    .also { fragment ->
                        childFragmentManager.beginTransaction().run {
                            addToBackStack(null)
                            fragment.show(this, "notifyZwaveEnabled")
                        }
                    }
            }

            is AccessControlViewModel.AlertState.UserHasHomeKitAlert -> {
                OrihsAlertDialogFragment.Builder(requireContext())
                    .setTitle(R.string.notify_user_has_homekit_enabled_title)
                    .setDescription(
                        resources.getString(
                            R.string.notify_user_has_homekit_enabled_description,
                            result.homeKitEnabledLocks
                        )
                    )
                    .setPositiveText(R.string.label_ok)
                    .setCancelable(false)
                    .setTheme(R.style.MobileKey_Default_Dialog)
                    .build()
                    .also { fragment ->
                        childFragmentManager.beginTransaction().run {
                            addToBackStack(null)
                            fragment.show(this, "notifyHomekitEnabled")
                        }
                    }
            }
            // No view change is needed; DismissAlert only resets the view model's state, and
            // InitiateAlert shows nothing.
            AccessControlViewModel.AlertState.DismissAlert, AccessControlViewModel.AlertState.InitiateAlert -> {

            }

            is AccessControlViewModel.AlertState.UserHasExternalFingerprintAlert -> {
                // The spinner is hidden because this dialog, not the overlay, now blocks the
                // screen.
                viewBinding.loadingProgress.isGone = true
                showExternalFingerprintDialog(result.title, result.description)
            }
        }
    }

    /**
     * Fills the warning message's placeholders with the user's name and then the house name from
     * the alert's data; the positive answer comes back tagged "verifyRemoveUser".
     */
    fun showRemoveGuestDialog(name: String, result: AccessControlViewModel.AlertState.RemoveGuestAlert) {
        val orihsAlertDialogFragment = OrihsAlertDialogFragment.Builder(requireContext())
            .setTitle(R.string.delete_user_warning_dialog_title)
            .setDescription(resources.getString(R.string.delete_user_warning_dialog_message, name, result.accessControlData?.house?.name))
            .setPositiveText(R.string.delete_user_remove)
            .setNegativeText(R.string.delete_user_cancel)
            .setCancelable(true)
            .setTheme(R.style.MobileKey_Default_Dialog)
            .build()
        childFragmentManager.beginTransaction().run {
            addToBackStack(null)
            orihsAlertDialogFragment.show(this, "verifyRemoveUser")
        }
    }

    /**
     * The dialog is built on the first call and only re-shown after that, so its title and
     * description stay those of the first call. It cannot be cancelled, so only its button, which
     * sends DismissAlert, or onStop closes it.
     */
    fun showExternalFingerprintDialog(@StringRes title: Int, @StringRes description: Int) {
        if (dialog != null) {
            dialog?.show()
        } else {
            dialog = MaterialDialog.Builder(requireContext())
                .title(title)
                .content(description)
                .positiveText(2132082994)
                .cancelable(false)
                .onPositive { _, _ ->
                    viewModel.processUserInput(
                        AccessControlViewModel.AlertState.DismissAlert
                    )
                }
                .build()
            dialog?.show()
        }
    }

    companion object {
        /**
         * The logger is named after the class's simple name, so log lines from every instance
         * share one tag.
         */
        private val logger = LoggerFactory.getLogger(AccessControlFragmentV2::class.java.simpleName)

        @JvmStatic
        fun createIntent(
            accessControlViewModelArgs: AccessControlViewModelArgs
        ): AccessControlFragmentV2 {
            val bundle = AccessControlFragmentV2Args
                .Builder(accessControlViewModelArgs)
                .build()
                .toBundle()

            return AccessControlFragmentV2().apply {
                arguments = bundle
            }
        }
    }
}
