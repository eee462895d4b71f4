/*
 * Runs the remote factory reset flow inside a navigation host and lets the view model's state
 * drive which screen shows. onCreate reads the serial number and scanned lock list from the
 * intent, passes them to the view model through its Hilt assisted factory, starts the nav graph on
 * the serial number check, and only then observes the view model. Each result value is turned into
 * a navigation step or toolbar change, or it ends the activity with a result code for the caller.
 * Back press and both toolbar buttons do not navigate directly; they send UserTriedToQuit to the
 * view model and react to whatever it emits next.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityRemoteFactoryresetBinding
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.FactoryResetStatus
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel.RemoteFactoryResetViewModel
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel.RemoteFactoryResetViewModelFactory
import com.brabefen.luna.ui.widgets.OrchestraToolbar
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Hosts the screens of the remote factory reset flow.
 */
@AndroidEntryPoint
class RemoteFactoryResetActivity : AAELunaBaseActivity() {

    /**
     * Intent extra keys and result codes shared with the caller. EXIT_SETUP (1) and
     * RESULT_TAKE_ME_TO_LOCK (2) are the two result codes this activity sets itself.
     */
    companion object {
        const val EXTRAS_SERIAL_NUMBER = "lock_serialNumber"
        const val EXTRAS_SCANNED_LOCK_LIST = "lock_list"
        const val EXIT_SETUP = 1
        const val EXTRAS_TAKE_ME_TO_LOCK = "take_me_to_lock"
        const val RESULT_TAKE_ME_TO_LOCK = 2

        val LOG: Logger = LoggerFactory.getLogger(RemoteFactoryResetActivity::class.java)

        /**
         * Create an Intent to start this activity
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            serialNumber: String?,
            scannedLockList: ArrayList<String>
        ): Intent {
            // The serial number extra is added only when non-null, so onCreate reads null for it
            // when absent. The lock list is always added, but onCreate finishes at once if it is
            // empty.
            return Intent(context, RemoteFactoryResetActivity::class.java).apply {
                serialNumber?.let {
                    putExtra(EXTRAS_SERIAL_NUMBER, it)
                }
                putExtra(EXTRAS_SCANNED_LOCK_LIST, scannedLockList)
            }
        }

        /**
         * Handle the [value] and take the appropriate action depending on which state the
         * view model is in.
         */
        private fun RemoteFactoryResetActivity.handleViewModelResult(value: ViewModelResult<out Any>) {
            // Success values must hold a RemoteFactoryResetStates, or the cast throws. A Failure
            // is not rendered here; it is sent back into the view model as GeneralErrorHandler, so
            // the error screen shows only through a later emitted state.
            when (value) {
                is ViewModelResult.Success<out Any> -> {
                    navigateToState(value.value as RemoteFactoryResetStates)
                }
                is ViewModelResult.Processing -> {
                    // Processing hides the toolbar; most later states call showToolbar again.
                    // RESET_APPROVED and UserTriedToQuit do not, so after Processing the toolbar
                    // stays hidden for them.
                    hideToolbar()
                    navController.navigate(R.id.progress)
                }
                is ViewModelResult.Failure -> {
                    remoteFactoryResetViewModel.verifyAction(RemoteFactoryResetStates.GeneralErrorHandler)
                }
            }
        }

        /**
         * Instructs the [activity]'s view model that the user has chosen to exit the Remote Factory Reset process
         */
        private fun onDialogPositive(
            activity: RemoteFactoryResetActivity,
            dialog: MaterialDialog,
            action: DialogAction
        ) {
            // Choosing yes in the quit dialog asks the view model for FinishAndRestartSetup, which
            // navigateToState handles by setting EXIT_SETUP and finishing.
            activity.remoteFactoryResetViewModel.verifyAction(RemoteFactoryResetStates.FinishAndRestartSetup)
        }

        private fun dismissDialog(dialog: MaterialDialog, action: DialogAction) {
            // Choosing no only cancels the dialog, so the flow stays on its current screen.
            dialog.cancel()
        }

        /**
         * Instructs the [activity]'s view model that the user has chosen to exit the Remote Factory Reset process
         */
        private fun onToolbarMenuClick(activity: RemoteFactoryResetActivity) {
            with(activity) {
                // Both toolbar buttons share the back press path, so the user sees the same quit
                // confirmation.
                onPerformBackPress()
            }
        }

        /**
         * Instructs the [activity]'s view model that the user has chosen to exit the Remote Factory Reset process
         */
        private fun onToolbarRightClick(activity: RemoteFactoryResetActivity) {
            with(activity) {
                onPerformBackPress()
            }
        }

        private fun RemoteFactoryResetActivity.createViewModelExtras(
            serialNumber: String?,
            scannedLockList: ArrayList<String>
        ): CreationExtras {
            // The callback receives the Hilt assisted factory and builds the view model with the
            // intent values. It runs only when the view model is first created for this activity;
            // after a configuration change the existing view model is reused and these values are
            // not read again.
            return defaultViewModelCreationExtras.withCreationCallback<RemoteFactoryResetViewModelFactory> { factory ->
                factory.create(
                    serialNumber,
                    scannedLockList
                )
            }
        }
    }

    /**
     * Assigned in onCreate only when the scanned lock list is non-empty; the early return leaves
     * it unset.
     */
    private lateinit var remoteFactoryResetViewModel: RemoteFactoryResetViewModel

    private lateinit var binding: ActivityRemoteFactoryresetBinding
    private lateinit var actionbarLayout: OrchestraToolbar


    /**
     * Back press is routed through the view model as UserTriedToQuit instead of popping the back
     * stack.
     */
    override fun onPerformBackPress() {
        remoteFactoryResetViewModel.verifyAction(RemoteFactoryResetStates.UserTriedToQuit)
    }

    private fun showToolbar(title: String) {
        actionbarLayout.visibility = View.VISIBLE
        actionbarLayout.setTitle(title)
    }

    private fun hideToolbar() {
        actionbarLayout.visibility = View.GONE
    }

    /**
     * Navigate to the screen for the given [factoryResetStates]
     */
    private fun navigateToState(factoryResetStates: RemoteFactoryResetStates) {
        // Maps each state to one action: navigate with the state as fragment arguments, show the
        // quit dialog, or finish with a result code.
        when (factoryResetStates) {
            is RemoteFactoryResetStates.VerifySerialNumber -> {
                showToolbar(getString(R.string.rfr_toolbar_title_confirm_serial_number))
                navController.navigate(
                    R.id.verifySerialNumber,
                    VerifySerialNumberFragmentArgs.Builder(factoryResetStates)
                        .build().toBundle()
                )
            }
            is RemoteFactoryResetStates.SerialNumberNotMatched -> {
                showToolbar(getString(R.string.rfr_toolbar_title_no_match))
                navController.navigate(
                    R.id.serialNumberNotMatched,
                    SerialNumberNotMatchedFragmentArgs.Builder(factoryResetStates)
                        .build().toBundle()
                )
            }
            is RemoteFactoryResetStates.CurrentUserOwnerOfLock -> {
                showToolbar(getString(R.string.rfr_toolbar_title_current_owner))
                navController.navigate(
                    R.id.currentUserOwnerFragment,
                    CurrentUserOwnerFragmentArgs.Builder(factoryResetStates)
                        .build().toBundle()
                )
            }
            is RemoteFactoryResetStates.TakeUserToLock -> {
                // Returns the chosen lock id to the caller under EXTRAS_TAKE_ME_TO_LOCK, with
                // RESULT_TAKE_ME_TO_LOCK as the code.
                setResult(
                    RESULT_TAKE_ME_TO_LOCK,
                    Intent().apply {
                        putExtra(EXTRAS_TAKE_ME_TO_LOCK, factoryResetStates.lockId)
                    }
                )
                finish()
            }
            is RemoteFactoryResetStates.SendResetRequest -> {
                showToolbar(getString(R.string.rfr_title_send_request))
                navController.navigate(
                    R.id.sendResetRequest,
                    SendResetRequestFragmentArgs.Builder(factoryResetStates)
                        .build().toBundle()
                )
            }
            is RemoteFactoryResetStates.FactoryResetStatus -> {
                // Only the toolbar title depends on the status; all three statuses then navigate
                // to the same status destination.
                when (factoryResetStates.factoryResetStatus.status) {
                    FactoryResetStatus.RESET_PENDING -> {
                        showToolbar(getString(R.string.rfr_toolbar_title_pending_request))
                    }
                    FactoryResetStatus.RESET_DENIED -> {
                        showToolbar(getString(R.string.rfr_toolbar_title_factory_reset))
                    }
                    // With RESET_APPROVED the toolbar keeps its previous title and visibility, for
                    // example hidden if the last value was Processing.
                    FactoryResetStatus.RESET_APPROVED -> {
                        // Toolbar is left unchanged
                    }
                }
                navController.navigate(
                    R.id.factoryResetStatus,
                    FactoryResetStatusFragmentArgs.Builder(
                        factoryResetStates.factoryResetStatus
                    ).build().toBundle()
                )
            }
            RemoteFactoryResetStates.FinishAndRestartSetup -> {
                // Finishes with EXIT_SETUP and no data intent.
                setResult(EXIT_SETUP)
                finish()
            }
            RemoteFactoryResetStates.UserTriedToQuit -> {
                // The dialog is shown from here, so every quit attempt must pass through the view
                // model before the user sees it.
                MaterialDialog.Builder(this)
                    .title(getString(R.string.rfr_remote_factory_reset))
                    .content(getString(R.string.exit_setup_confirmation))
                    .positiveText(getString(R.string.yes))
                    .negativeText(getString(R.string.no))
                    .onPositive { dialog, which ->
                        onDialogPositive(this@RemoteFactoryResetActivity, dialog, which)
                    }
                    .onNegative { dialog, which ->
                        dismissDialog(dialog, which)
                    }
                    .show()
            }
            RemoteFactoryResetStates.GeneralErrorHandler -> {
                showToolbar(getString(R.string.oops))
                navController.navigate(R.id.generalErrorHandler)
            }
        }
    }

    /**
     * Observe the View Model and react as necessary when the view model result values are produced
     */
    private fun observeViewModel() {
        // LiveData delivers only while this activity is at least started. After recreation the new
        // observer receives the latest value again, so the last state's navigation or dialog runs
        // once more.
        remoteFactoryResetViewModel.currentVisibleView.observe(this) { value ->
            handleViewModelResult(value)
        }
    }

    /**
     * Set in onCreate before observeViewModel, because the observer navigates with it.
     */
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Null when the caller passed no serial number; the view model and the start destination
        // both receive that null.
        val serialNumber = intent.extras?.getString(EXTRAS_SERIAL_NUMBER)
        val scannedLockList = intent.getStringArrayListExtra(EXTRAS_SCANNED_LOCK_LIST)

        // Without a scanned lock list there is nothing to start with
        if (scannedLockList == null || scannedLockList.isEmpty()) {
            LOG.error("Can not start with empty scanned lock list")
            // Finishing here happens before the view model, layout and nav controller exist, so
            // nothing else in the activity may run for this instance.
            finish()
            return
        }

        // Reading value forces the lazy delegate right away, so the view model is built with these
        // extras during onCreate.
        remoteFactoryResetViewModel = viewModels<RemoteFactoryResetViewModel>(
            extrasProducer = { createViewModelExtras(serialNumber, scannedLockList) }
        ).value

        binding = ActivityRemoteFactoryresetBinding.inflate(layoutInflater)
        actionbarLayout = binding.remoteFactoryResetToolbar
        setContentView(binding.root)
        // Matches the graph's start destination, the serial number check, before any view model
        // state arrives.
        showToolbar(getString(R.string.rfr_toolbar_title_confirm_serial_number))

        navController = Navigation.findNavController(
            this@RemoteFactoryResetActivity,
            R.id.remoteFactoryReset_fragment
        )

        // The start destination gets a VerifySerialNumber state built from the same serial number
        // extra, so the first screen renders without waiting on the view model.
        navController.setGraph(
            R.navigation.nav_remotefactoryreset,
            VerifySerialNumberFragmentArgs.Builder(
                RemoteFactoryResetStates.VerifySerialNumber(
                    intent.extras?.getString(
                        EXTRAS_SERIAL_NUMBER
                    )
                )
            ).build().toBundle()
        )

        actionbarLayout.apply {
            setMenuClickListener {
                onToolbarMenuClick(this@RemoteFactoryResetActivity)
            }
            setRightClickListener {
                onToolbarRightClick(this@RemoteFactoryResetActivity)
            }
        }

        // Called last because the observer uses actionbarLayout and navController, and LiveData
        // may deliver a stored value as soon as the activity starts.
        observeViewModel()
    }
}
