/*
 * Shows the bridge registration, which BridgeSetupRegisterViewModel starts by itself when created,
 * and hands the registered bridge to the host activity. The view mirrors the view model's uiState.
 * A spinner shows while the bridge is neither registered nor failed, and a failure shows its error
 * message with a try-again button. When the state says registered and carries a device, the host
 * gets a BridgeSetupRegister step whose setup type is updated with the new bridge id.
 */
package com.brabefen.luna.ui.setup.bridgeV2.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.asLiveData
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentWifiProvisionStepBinding
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupRegisterViewModel
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupRegisterViewModelFactory
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/** Registers the bridge for the lock with the cloud; the registered bridge goes to the host with the setup step. */
@AndroidEntryPoint
class BridgeSetupRegisterFragment : BaseFragment() {

    interface OnBridgeSetupRegisterListener {
        fun bridgeSetupRegisterReceived(currentStep: BridgeSetupStep)
    }

    private val args: BridgeSetupRegisterFragmentArgs by navArgs()
    private var listener: OnBridgeSetupRegisterListener? = null
    private val viewModel: BridgeSetupRegisterViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<BridgeSetupRegisterViewModelFactory> { it.create(args.bridgeSetupType) }
    })

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? OnBridgeSetupRegisterListener
            ?: throw IllegalStateException("Context $context does not implement ${OnBridgeSetupRegisterListener::class.simpleName}")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentWifiProvisionStepBinding.inflate(inflater, container, false)
        binding.wifiStepTitle.setText(R.string.setup_bridge_register_title_finalizing_connection)
        binding.wifiStepPositive.setText(R.string.setup_bridge_register_try_again_button)
        // Retrying calls registerBridge, which clears the error first. The observer below then
        // hides this button and shows the spinner again until a new result arrives.
        binding.wifiStepPositive.setOnClickListener { viewModel.registerBridge() }
        // Leaving goes through the activity's close button.
        binding.wifiStepNegative.isVisible = false
        viewModel.uiState.asLiveData().observe(viewLifecycleOwner) { state ->
            binding.wifiStepProgress.isVisible = !state.isConnected && state.error == null
            binding.wifiStepPositive.isVisible = state.error != null
            state.error?.let { binding.wifiStepMessage.setText(it.content) }
            val device = state.connectedDevice
            // Both checks are needed because the step uses the device's bridge id, so nothing is
            // sent until the registered device is present.
            if (state.isConnected && device != null) {
                listener?.bridgeSetupRegisterReceived(
                    BridgeSetupStep.BridgeSetupRegister(args.bridgeSetupType.updateBridgeId(device.bridgeId), null)
                )
            }
        }
        return binding.root
    }
}
