/*
 * Offers two ways out when the entered serial number matched none of the found locks. Each button
 * sets its action on the step's state from the navigation arguments and passes that state to the
 * activity-shared RemoteFactoryResetViewModel.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.databinding.FragmentSerialNumberNotMatchedBinding
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel.RemoteFactoryResetViewModel

/** The entered serial number is none of the found locks': enter it again, or restart the setup. */
class SerialNumberNotMatchedFragment : Fragment() {

    private val args by navArgs<SerialNumberNotMatchedFragmentArgs>()

    private val factoryResetViewModel by activityViewModels<RemoteFactoryResetViewModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSerialNumberNotMatchedBinding.inflate(inflater, container, false)
        binding.reenterSerialNumber.setOnClickListener {
            // verifyAction then shows the serial number entry again, seeded with the serial number
            // the view model was created with, not the one just entered.
            onAction(RemoteFactoryResetStates.SerialNumberNotMatchedActions.REENTER_SN)
        }
        binding.restartSetup.setOnClickListener {
            // Leads to FinishAndRestartSetup.
            onAction(RemoteFactoryResetStates.SerialNumberNotMatchedActions.RESTART_SETUP)
        }
        return binding.root
    }

    /**
     * navArgs caches its value, so every tap changes the same state object, and each tap replaces
     * the action set by the one before.
     */
    private fun onAction(action: RemoteFactoryResetStates.SerialNumberNotMatchedActions) {
        val state = args.remoteFactoryResetViewState
        state.action = action
        factoryResetViewModel.verifyAction(state)
    }
}
