/*
 * Runs a screen that links or unlinks the user's account with an external partner, driven by
 * events from a view model scoped to the activity. onViewCreated observes the view model's result
 * stream and dispatches each one. View states are drawn into the binding, navigation events open a
 * browser tab or another app, and failures go to handleError, which picks a dialog or a toast.
 * Buttons and dialog actions call back into the view model with string tags, and failures carry
 * those tags back so the matching dialog can be chosen. Three platform AlertDialogs are kept in
 * fields and dismissed with the view, while the setup-error and cancel prompts are child
 * DialogFragments whose buttons return through onAlertDialogAction.
 */
package com.brabefen.luna.ui.setup.brabeFenAccessV2

import androidx.fragment.app.Fragment
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentWorksWithPartnerV2Binding
import com.brabefen.luna.orchestra.util.dialog.OrihsAlertDialogFragment
import com.brabefen.luna.utils.EmptyCharSequenceInspector
import com.brabefen.luna.utils.launchActivityIntentOnNewTask
import com.brabefen.luna.utils.logFragmentAlreadyExistsWarning
import com.brabefen.luna.utils.openApp
import com.brabefen.luna.utils.viewmodel.ViewModelErrorInfo
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException

/**
 * As the alert dialog listener, the fragment receives button presses from its child dialogs tagged
 * cannotSetupTag and cancelTag in onAlertDialogAction.
 */
@AndroidEntryPoint
class WorksWithPartnerV2Fragment : Fragment(),
    OrihsAlertDialogFragment.OnAlertDialogActionListener {

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(WorksWithPartnerV2Fragment::class.java.simpleName)
        /**
         * handleError compares a failure's tag with this value, and a match shows the retry dialog
         * instead of a toast.
         */
        const val FRAGMENT_TAG_CANNOT_CONNECT = "cannotConnectTag"
    }

    // region Variables

    private lateinit var mViewBinding: FragmentWorksWithPartnerV2Binding

    /**
     * Built on first use and then reused by showCannotConnectDialog, so repeated failures show the
     * same dialog instead of stacking new ones; onDestroyView dismisses it and clears it.
     */
    private var cannotConnectDialog: AlertDialog? = null
    private var disconnectErrorDialog: AlertDialog? = null
    /**
     * Unlike the two dialogs above, this one is rebuilt on every call; the field exists so that
     * onDestroyView can dismiss whichever instance is on screen.
     */
    private var appLinksDisconnectDialog: AlertDialog? = null

    /**
     * Scoped to the host activity, so the same instance outlives this fragment's view and is
     * shared with any other fragment of that activity that requests it.
     */
    private val mViewModel: WorksWithPartnerViewModel by activityViewModels()

    // endregion

    // region Lifecycle methods

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view returned by super is ignored; the fragment's view is always the binding root.
        super.onCreateView(inflater, container, savedInstanceState)
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        mViewBinding = FragmentWorksWithPartnerV2Binding.inflate(inflater, container, false)
        return mViewBinding.root
    }

    /**
     * Each dialog was built with the old view's context, so it is dismissed here rather than left
     * on screen. The field is nulled so the next show call builds a fresh dialog.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        appLinksDisconnectDialog?.dismiss()
        appLinksDisconnectDialog = null
        disconnectErrorDialog?.dismiss()
        disconnectErrorDialog = null
        cannotConnectDialog?.dismiss()
        cannotConnectDialog = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so no
        // handler touches a dead binding or shows a dialog against it.
        mViewModel.viewModelEventObservable.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ViewModelResult.Success -> {
                    val value = result.value
                    // A subject-less when tests the branches in order and runs only the first
                    // match; a value that matches no branch is ignored without logging.
                    when {
                        value is WorksWithPartnerEvent.PartnerViewState -> {
                            logger.info("View state updated")
                            renderViewState(value)
                        }

                        value is WorksWithPartnerEvent.DisconnectSucceeded -> {
                            logger.info("App disconnect succeeded")
                            mViewModel.refresh()
                        }

                        value is WorksWithPartnerEvent.LinkToAlexa -> {
                            logger.info("App linked")
                            mViewModel.refresh()
                        }

                        value is WorksWithPartnerEvent.AlexaLinkedStatus -> {
                            logger.info("update linked status")
                        }

                        value is WorksWithPartnerEvent.Follow -> {
                            // Only the tag "action" is logged as such; any other tag, including
                            // null, is logged as "learn more". The tag affects nothing but this
                            // log line.
                            val interpolatedTag = if (result.tag == "action") "action" else "learn more"
                            logger.info("Following $interpolatedTag url")
                            // launchUrl throws ActivityNotFoundException when no installed app can
                            // handle the intent, and the catch turns that into a toast instead of
                            // a crash.
                            try {
                                CustomTabsIntent.Builder()
                                    .build().launchUrl(requireContext(), Uri.parse(value.url))
                            } catch (e: ActivityNotFoundException) {
                                logger.warn("Failed for follow manage-settings url ${value.url}")
                                // activity?.let skips the toast when the fragment is no longer
                                // attached, for example if the event arrives during teardown.
                                activity?.let { context ->
                                    val message = context.getString(R.string.error_generic_message)
                                    EmptyCharSequenceInspector.invoke(message)
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                                }
                            }
                        }

                        value is WorksWithPartnerEvent.CannotSetupWithPartner -> {
                            showCannotSetupDialog(value.errorTitle, value.errorMessage)
                        }

                        value is WorksWithPartnerEvent.OpenApplication -> {
                            logger.info("OpenApplication: ${value.googlePlayUriWrapper}")
                            // apply makes the context the receiver, so inside with, this@apply
                            // means the context and a bare this means the URI wrapper.
                            requireContext().apply {
                                with(value.googlePlayUriWrapper) {
                                    try {
                                        // An installed app is opened by its package name, which
                                        // must be non-null in that case for the !! to pass.
                                        // Otherwise the wrapper's uri is launched in a new task.
                                        if (isInstalled(this@apply)) {
                                            this@apply.openApp(appPackageName!!)
                                        } else {
                                            this@apply.launchActivityIntentOnNewTask(uri)
                                        }
                                    } catch (e: ActivityNotFoundException) {
                                        // Interpolating $this logs the wrapper itself, not the
                                        // fragment or the context.
                                        logger.error("Failed to open application with $this")
                                        activity?.let { context ->
                                            val message = context.getString(R.string.error_generic_message)
                                            EmptyCharSequenceInspector.invoke(message)
                                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }
                            }
                        }

                        value is WorksWithPartnerEvent.AppLinks -> {
                            try {
                                CustomTabsIntent.Builder()
                                    .build().launchUrl(requireContext(), Uri.parse(value.url))
                            } catch (e: ActivityNotFoundException) {
                                logger.warn("Failed for app-links url ${value.url}")
                                activity?.let { context ->
                                    val message = context.getString(R.string.error_generic_message)
                                    EmptyCharSequenceInspector.invoke(message)
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                                }
                            }
                        }

                        value is WorksWithPartnerEvent.AppLinksDisconnect -> {
                            // The event carries a string resource id, which becomes the dialog
                            // message.
                            showAppLinksDisconnectDialog(value.message)
                        }

                        value is WorksWithPartnerEvent.Canceled -> {
                            when {
                                // If the user already confirmed, the screen navigates up at once;
                                // otherwise showCancelDialog asks first. Together the two
                                // conditions cover both boolean values.
                                value.verifiedToCancelByUser -> {
                                    findNavController().navigateUp()
                                }
                                !value.verifiedToCancelByUser -> {
                                    showCancelDialog(value.partnerTitle)
                                }
                            }
                        }

                        value == WorksWithPartnerEvent.ShowAirbnbListings -> {
                        }
                    }
                }

                is ViewModelResult.Processing -> {
                    // While work is in progress, only view states are drawn, so a loading state
                    // can show; any other Processing payload is ignored.
                    when (val value = result.value) {
                        is WorksWithPartnerEvent.PartnerViewState -> renderViewState(value)
                    }
                }

                is ViewModelResult.Failure -> {
                    // A Failure result is passed on as ViewModelErrorInfo; handleError decides
                    // between a dialog, a toast or only a log line.
                    handleError(result)
                }
            }
        }
    }

    /**
     * Handles the Failure Result on the top level.
     * This function might display an error dialog or popup
     * or decide to do nothing.
     */
    fun handleError(result: ViewModelErrorInfo) {
        // The tag is checked before the error code, so a tagged failure always gets its dialog
        // whatever its code is, and the code is never inspected for it.
        when (result.tag) {
            // Tagged errors get their own dialogs
            FRAGMENT_TAG_CANNOT_CONNECT -> {
                showCannotConnectDialog()
                return
            }
            "cannotDisconnectTag" -> {
                showDisconnectErrorDialog()
                return
            }
        }
        // Code 4 is only logged and returns before any toast. Code 2 requires the cause to be an
        // HttpException, and its status goes into the message: a cause with code 503 yields
        // error_server formatted with 503. Codes 5 and 3 map to fixed strings. Any other code
        // throws IllegalStateException from inside the observer.
        val message = when (result.suplErrCode) {
            4 -> {
                logger.warn(result.message, result.cause)
                return
            }

            2 -> {
                getString(R.string.error_server, (result.cause as HttpException).code())
            }

            5 -> {
                logger.warn("handleSingleActionButtonClick: Operation Unsupported")
                getString(R.string.error_connecting_service)
            }

            3 -> {
                getString(R.string.error_network)
            }

            else -> throw IllegalStateException("Error code not handled (${result.suplErrCode})", result.error)
        }
        // The toast is skipped when the fragment is detached, though the message has already been
        // resolved.
        activity?.let { context ->
            EmptyCharSequenceInspector.invoke(message)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }
    }


    // endregion

    // region Initializing Views

    private fun renderViewState(viewState: WorksWithPartnerEvent.PartnerViewState) {
        with(mViewBinding) {
            // Only a non-null, non-blank URL starts a load. Otherwise the hero keeps whatever
            // drawable it already had, and its visibility is set separately by
            // heroImageVisibility.
            viewState.heroImageUrl?.let {
                if (it.isNotBlank()) {
                    // Passing the fragment ties the Glide request to this fragment's lifecycle, so
                    // the load is dropped when the fragment stops.
                    Glide.with(this@WorksWithPartnerV2Fragment)
                        .load(viewState.heroImageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(this.hero)
                }
            }
            hero.contentDescription = viewState.heroContentDescription
            hero.visibility = if (viewState.heroImageVisibility) View.VISIBLE else View.GONE

            partnerDescriptionTitle.text = getString(R.string.msg_partner_description_title, viewState.partnerName)
            partnerDescription.text = viewState.partnerDescription
            partnerDescriptionTitle.visibility = if (viewState.partnerDescriptionVisibility) View.VISIBLE else View.GONE
            partnerDescription.visibility = if (viewState.partnerDescriptionVisibility) View.VISIBLE else View.GONE

            jointDescriptionTitle.text = getString(R.string.msg_joint_description_title)
            jointDescription.text = viewState.jointDescription
            // The joint section also follows partnerDescriptionVisibility, so the two description
            // sections always show or hide together.
            jointDescriptionTitle.visibility = if (viewState.partnerDescriptionVisibility) View.VISIBLE else View.GONE
            jointDescription.visibility = if (viewState.partnerDescriptionVisibility) View.VISIBLE else View.GONE

            // NONE leaves the button text as it was from the last render; its visibility then
            // comes from isActionVisible.
            when (viewState.singleActionType) {
                SingleActionType.SETUP_ACCOUNT,
                SingleActionType.SETUP_ACCOUNT_DISABLED ->
                    actionButton.text = getString(R.string.action_authorize_partner, viewState.partnerName)
                SingleActionType.MANAGE_ACCOUNT,
                SingleActionType.MANAGE_ACCOUNT_TOKENIZED ->
                    actionButton.text = getString(R.string.action_manage_partner, viewState.partnerName)
                SingleActionType.MANAGE_ACCOUNT_THROUGH_INSTALLED_APP,
                SingleActionType.MANAGE_ACCOUNT_BY_DOWNLOADING_APP ->
                    actionButton.text = getString(R.string.action_launch_partner, viewState.partnerName)
                // For LINK_APP, one partner id, compared exactly, gets the playlists label and
                // every other partner gets the authorize label.
                SingleActionType.LINK_APP ->
                    if (viewState.partnerId != "63f702b8f070b97bbb8607d8") {
                        actionButton.text = getString(R.string.action_authorize_partner, viewState.partnerName)
                    } else {
                        actionButton.text = getString(R.string.action_manage_partner_playlists)
                    }
                SingleActionType.NONE -> {}
            }
            // Only SETUP_ACCOUNT_DISABLED gets the disabled look. The click listener below is
            // still attached for every action type.
            actionButton.looksDisabled = viewState.singleActionType == SingleActionType.SETUP_ACCOUNT_DISABLED
            // INVISIBLE keeps the button's layout space when it is hidden, while the negative
            // button uses GONE and gives its space up.
            actionButton.visibility = if (viewState.singleActionType.isActionVisible) View.VISIBLE else View.INVISIBLE

            when (viewState.negativeActionType) {
                NegativeActionType.UNLINK_APP ->
                    negativeButton.text = getString(R.string.action_disconnect_partner)
                NegativeActionType.NONE -> {}
            }
            negativeButton.visibility = if (viewState.negativeActionType.isActionVisible) View.VISIBLE else View.GONE

            // Listeners are reattached on every render and replace the earlier ones. The literal
            // tags let the view model report which control started a request.
            actionButton.setOnClickListener {
                mViewModel.singleActionClick("action")
            }

            negativeButton.setOnClickListener {
                mViewModel.negativeButtonClick("negative")
            }

            learnMore.visibility = if (viewState.learnMoreVisibility) View.VISIBLE else View.GONE
            // The learn-more listener is set only while the view is visible; after a later state
            // hides the view, the old listener stays attached but cannot be tapped.
            if (viewState.learnMoreVisibility) {
                learnMore.setOnClickListener {
                    mViewModel.learnMoreClick("learn-more")
                }
            }
        }
    }

    // endregion

    // region alert dialogs

    fun showCannotConnectDialog() {
        // Retry sends the same "action" click as the main button, so a repeated failure with the
        // cannot-connect tag shows this same cached dialog again.
        if (cannotConnectDialog == null) {
            cannotConnectDialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.alert_cannot_connect_title)
                .setMessage(R.string.alert_cannot_connect_message)
                .setPositiveButton(R.string.action_retry) { _: DialogInterface, _: Int ->
                    mViewModel.singleActionClick("action")
                }
                .setNegativeButton(R.string.action_close) { di: DialogInterface, _: Int ->
                    di.dismiss()
                }
                .create()
        }
        cannotConnectDialog?.show()
    }

    fun showCannotSetupDialog(errorTitle: String, errorMessage: String) {
        // If a dialog with this tag is already attached, a warning is logged and the call returns,
        // so repeated events never stack duplicate dialogs.
        val fragment = childFragmentManager.findFragmentByTag("cannotSetupTag")
        if (fragment != null) {
            logger.logFragmentAlreadyExistsWarning("cannotSetupTag")
            return
        }

        // show(this, tag) commits this transaction, and addToBackStack(null) makes dismissing the
        // dialog pop a back-stack entry.
        childFragmentManager.beginTransaction().apply {
            addToBackStack(null)
            OrihsAlertDialogFragment.Builder(requireContext())
                .setTitle(errorTitle)
                .setDescription(errorMessage)
                .setParseDescriptionAsHtmlMarkdown(true)
                .setNegativeText(R.string.action_got_it)
                .setCancelable(false)
                .setTheme(R.style.Widget_App_AlertDialog)
                .build()
                .show(this, "cannotSetupTag")
        }
    }

    /**
     * Retry reuses the "cannotDisconnectTag" tag, so a second failure comes back through
     * handleError to this same dialog.
     */
    fun showDisconnectErrorDialog() {
        if (disconnectErrorDialog == null) {
            disconnectErrorDialog = AlertDialog.Builder(requireContext())
                .setTitle(R.string.alert_cannot_disconnect_title)
                .setMessage(R.string.alert_cannot_disconnect_message)
                .setPositiveButton(R.string.action_retry) { _: DialogInterface, _: Int ->
                    mViewModel.disconnectAccount("cannotDisconnectTag")
                }
                .setNegativeButton(R.string.action_close) { di: DialogInterface, _: Int ->
                    di.dismiss()
                }
                .create()
        }
        disconnectErrorDialog?.show()
    }

    fun showAppLinksDisconnectDialog(@StringRes message: Int) {
        // A new dialog is built and shown on every call. Confirming calls disconnectAccount with
        // the same tag, so a failure lands in showDisconnectErrorDialog.
        appLinksDisconnectDialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.alert_disconnect_partner_title)
            .setMessage(message)
            .setPositiveButton(R.string.action_disconnect) { _: DialogInterface, _: Int ->
                mViewModel.disconnectAccount("cannotDisconnectTag")
            }
            .setNegativeButton(R.string.action_close) { di: DialogInterface, _: Int ->
                di.dismiss()
            }
            .create()
        appLinksDisconnectDialog?.show()
    }

    fun showCancelDialog(partnerTitle: String) {
        val fragment = childFragmentManager.findFragmentByTag("cancelTag")
        // The same duplicate guard as the setup dialog, keyed on "cancelTag".
        if (fragment != null) {
            logger.logFragmentAlreadyExistsWarning("cancelTag")
            return
        }

        // Not cancelable, so the user must choose one of the two buttons, and onAlertDialogAction
        // handles both.
        OrihsAlertDialogFragment.Builder(requireActivity())
            .setCancelable(false)
            .setTitle(getString(R.string.alert_stop_account_setup_title, partnerTitle))
            .setDescription(getString(R.string.alert_stop_account_setup_message, partnerTitle))
            .setPositiveText(R.string.action_continue_setup)
            .setNegativeText(R.string.action_no)
            .setTheme(R.style.Widget_App_AlertDialog)
            .build()
            .show(childFragmentManager, "cancelTag")
    }

    override fun onAlertDialogAction(dialogFragment: DialogFragment, dialogAction: OrihsAlertDialogFragment.DialogAction) {
        // The dialog is dismissed before branching, so it closes even when one of the branches
        // below throws.
        dialogFragment.dismiss()
        // The !! requires every dialog routed here to have been shown with a tag, as both show
        // methods above do.
        when (dialogFragment.tag!!) {
            "cannotSetupTag" -> when (dialogAction) {
                // Closing the setup-error dialog refreshes the view model so the screen can redraw
                // its state.
                OrihsAlertDialogFragment.DialogAction.NEGATIVE -> {
                    logger.info("Setup Error Dialog dismissed")
                    mViewModel.refresh()
                }
                else -> {
                    // no actions other than NEGATIVE
                    throw Error("Dialog fragment with tag '${dialogFragment.tag}' can only handle negative actions.")
                }
            }
            "cancelTag" -> when (dialogAction) {
                OrihsAlertDialogFragment.DialogAction.POSITIVE -> {
                    // "Continue setup" sends the main action click again, resuming the setup flow.
                    mViewModel.singleActionClick("action")
                }
                OrihsAlertDialogFragment.DialogAction.NEGATIVE -> {
                    // Passes true as the first argument; in onViewCreated, a Canceled event with
                    // verifiedToCancelByUser true navigates up without another prompt.
                    mViewModel.cancelOAuthSetup(true, dialogFragment.tag!!)
                }
            }
            else -> {
                // Any tag other than the two shown here throws, so a new child dialog needs its
                // own branch before it can report actions.
                throw Error("Dialog fragment with tag '${dialogFragment.tag}' unrecognized.")
            }
        }
    }

    // endregion
}
