/*
 * Lists the existing bridges carried in the navigation arguments and lets the user pick one before
 * continuing. The adapter reports taps back through onItemClicked, which shows the continue button
 * and points it at the tapped bridge. Pressing the button hands that id to the activity-scoped
 * view model. onCreateView must run before any tap, because it assigns continueButton.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.view

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.databinding.FragmentChooseExistBridgeListBinding
import com.brabefen.luna.ui.setup.chooseWifi.version2.model.ChooseExistingBridgeListenerV2
import com.brabefen.luna.ui.setup.chooseWifi.version2.viewModel.ChooseWifiOptionsV2ViewModel
import com.brabefen.luna.ui.setup.chooseWifi.version2.viewModel.ChooseWifiOptionsV2ViewModelFactory
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * Shows a list of existing bridges that a user can choose from.
 */
@AndroidEntryPoint
class ChooseExitingBridgeListFragmentV2 : Fragment(), ChooseExistingBridgeListenerV2 {

    /**
     * Scoped to the activity, so this fragment shares one instance with other screens there. The
     * factory, given the lockId argument, only runs when no instance exists yet.
     */
    val viewModel: ChooseWifiOptionsV2ViewModel by activityViewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback { factory: ChooseWifiOptionsV2ViewModelFactory ->
                factory.create(ChooseExitingBridgeListFragmentV2Args.fromBundle(requireArguments()).lockId)
            }
        }
    )

    private lateinit var continueButton: TextView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState)
        val binding = FragmentChooseExistBridgeListBinding.inflate(inflater)
        continueButton = binding.continueButton
        val args = ChooseExitingBridgeListFragmentV2Args.fromBundle(requireArguments())
        val connectToBridgeWifiModel = args.chooseWifiOptionsModel
        // With no options model in the arguments, no adapter is attached and the list shows
        // nothing.
        connectToBridgeWifiModel?.let {
            val adapter = ChooseWifiExistingBridgeAdapter(requireContext(), it.existingWifiOptions, this)
            binding.connectToExistBridgeRecyclerview.adapter = adapter
        }

        return binding.root
    }

    override fun onItemClicked(bridgeId: String) {
        continueButton.visibility = View.VISIBLE
        // The listener is replaced on every tap, so the last tapped bridge is the one submitted.
        continueButton.setOnClickListener {
            viewModel.chooseExistingBridgeClicked(bridgeId)
        }
    }
}
