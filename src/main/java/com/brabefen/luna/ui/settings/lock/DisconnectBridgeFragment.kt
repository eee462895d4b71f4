/*
 * Confirms taking the lock off its bridge, with the bridge and lock ids taken from the fragment
 * arguments. The view model is built through its assisted factory from those ids. The dialog's
 * positive button calls checkMinLock. The view model's LiveData then rewrites the dialog in place.
 * A FailMinLock result rewrites the dialog text and switches the button to keepDisconnect, and any
 * other success closes the dialog.
 */
package com.brabefen.luna.ui.settings.lock

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.viewmodel.DisconnectBridgeFragmentViewModel
import com.brabefen.luna.ui.settings.viewmodel.DisconnectBridgeFragmentViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * Asks whether to take the lock off its Wi-Fi bridge and does it: the lock is removed from the
 * bridge; when the bridge may not lose its last lock, the user is asked to reset the bridge
 * instead. The dialog closes when either is done.
 */
@AndroidEntryPoint
class DisconnectBridgeFragment : DialogFragment() {

    /**
     * Argument keys; the arguments Bundle is restored with the fragment, so the ids survive
     * recreation.
     */
    companion object {
        private const val ARG_BRIDGE_ID = "bridgeID"
        private const val ARG_LOCK_ID = "lockID"

        @JvmStatic
        fun createInstance(bridgeId: String, lockId: String): DisconnectBridgeFragment =
            DisconnectBridgeFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_BRIDGE_ID, bridgeId)
                    putString(ARG_LOCK_ID, lockId)
                }
            }
    }

    private val viewModel: DisconnectBridgeFragmentViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<DisconnectBridgeFragmentViewModelFactory> {
                // The !! requires the fragment to be created by createInstance; otherwise the
                // first access to viewModel throws.
                it.create(requireArguments().getString(ARG_BRIDGE_ID)!!, requireArguments().getString(ARG_LOCK_ID)!!)
            }
        }
    )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Passing a null listener and attaching the click in onShowListener keeps AlertDialog from
        // dismissing itself on the positive button, so the dialog stays up while the request runs.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.disconnect_wifi)
            .setMessage(R.string.disconnecting_wifi_content)
            .setPositiveButton(R.string.disconnect, null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            // getButton returns a button only once the dialog is shown, hence the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { viewModel.checkMinLock() }
        }
        viewModel.getViewState().observe(this) { result -> onViewState(dialog, result) }
        return dialog
    }

    private fun onViewState(dialog: AlertDialog, result: ViewModelResult<DisconnectBridgeFragmentViewModel.ViewState>) {
        // Processing and Failure only replace the message; a failure without its own message falls
        // back to the generic hub error text.
        when (result) {
            is ViewModelResult.Processing -> dialog.setMessage(getString(R.string.disconnecting_wifi_progress))
            is ViewModelResult.Success -> when (result.value) {
                DisconnectBridgeFragmentViewModel.ViewState.FailMinLock -> {
                    dialog.setTitle(R.string.alert_cannot_disconnect_title)
                    dialog.setMessage(getString(R.string.alert_cannot_disconnect_message))
                    // From here the positive button calls keepDisconnect instead of checkMinLock;
                    // the negative button still just cancels.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { viewModel.keepDisconnect() }
                }
                else -> dismiss()
            }
            is ViewModelResult.Failure -> dialog.setMessage(result.message ?: getString(R.string.disconnect_hub_error_message))
            else -> Unit
        }
    }
}
