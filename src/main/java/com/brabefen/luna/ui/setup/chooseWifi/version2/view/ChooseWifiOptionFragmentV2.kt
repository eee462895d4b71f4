/*
 * Shows the ways a wifi network can be added to a lock, built from the options model passed in the
 * navigation arguments. The activity-scoped view model turns that model into the data the adapter
 * displays. The adapter also receives the view model and the original model.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.view

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.databinding.FragmentChooseOptionsV2Binding
import com.brabefen.luna.ui.setup.chooseWifi.version2.viewModel.ChooseWifiOptionsV2ViewModel
import com.brabefen.luna.ui.setup.chooseWifi.version2.viewModel.ChooseWifiOptionsV2ViewModelFactory
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * Shows a list of different wifi options to add a wifi network to a lock.
 */
@AndroidEntryPoint
class ChooseWifiOptionFragmentV2 : Fragment() {

    /**
     * Shared with the other setup screens in the activity. The lockId is read from this fragment's
     * own arguments, parsed with the bridge list fragment's Args class.
     */
    private val viewModel: ChooseWifiOptionsV2ViewModel by activityViewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback { factory: ChooseWifiOptionsV2ViewModelFactory ->
                factory.create(ChooseExitingBridgeListFragmentV2Args.fromBundle(requireArguments()).lockId)
            }
        }
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState)
        val binding = FragmentChooseOptionsV2Binding.inflate(inflater)
        val args = ChooseWifiOptionFragmentV2Args.fromBundle(requireArguments())
        val connectToBridgeWifiModel = args.chooseWifiOptionsModel
        // Without an options model, no adapter is set and the list keeps the visibility its layout
        // defines.
        if (connectToBridgeWifiModel != null) {
            val dataModel = viewModel.getChooseWifiOptionsDataModel(connectToBridgeWifiModel)
            binding.optionsRecyclerView.visibility = View.VISIBLE
            val adapter =
                ChooseWifiOptionsAdapter(
                    requireContext(),
                    dataModel,
                    viewModel,
                    connectToBridgeWifiModel
                )
            binding.optionsRecyclerView.adapter = adapter
        }
        return binding.root
    }
}
