/*
 * Shows the serial number of a lock that another user owns. When the send button is tapped, it
 * hands this step's state back to the activity-scoped RemoteFactoryResetViewModel with the
 * SEND_REQUEST action set, and the view model then sends the reset request. The state comes from
 * the navigation arguments and is changed in place before it is passed on.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.databinding.FragmentSendResetRequestBinding
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel.RemoteFactoryResetViewModel

/** Another user owns the lock with the entered serial number: a reset of it can be requested. */
class SendResetRequestFragment : Fragment() {

    private val args by navArgs<SendResetRequestFragmentArgs>()

    /**
     * Scoped to the activity, so this is the same view model that the flow's other steps report
     * to.
     */
    private val factoryResetViewModel by activityViewModels<RemoteFactoryResetViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSendResetRequestBinding.inflate(inflater, container, false)
        binding.sendRequestSerialNumber.text = args.remoteFactoryResetViewState.serialNumber
        binding.sendRequest.setOnClickListener {
            val state = args.remoteFactoryResetViewState
            // verifyAction calls the cloud only when action is SEND_REQUEST. With null it would
            // just show this step again.
            state.action = RemoteFactoryResetStates.SendResetRequestAction.SEND_REQUEST
            factoryResetViewModel.verifyAction(state)
        }
        return binding.root
    }
}
