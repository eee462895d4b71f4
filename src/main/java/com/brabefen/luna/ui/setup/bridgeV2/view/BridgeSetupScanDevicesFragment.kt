/*
 * The view starts in its scanning look: connecting title, spinner and no buttons. The scan itself
 * starts only on the first creation, and the view model's viewState then decides the outcome. Both
 * found-bridge states go through found, and every other successful state switches to the failure
 * look. Its try-again button returns to the scanning look and scans again. The host must implement
 * OnBridgeSetupScanDevicesListener, which is checked on attach.
 */
package com.brabefen.luna.ui.setup.bridgeV2.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentWifiProvisionStepBinding
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupScanDevicesViewModel
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupScanDevicesViewModel.ViewState
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupScanDevicesViewModelHiltFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * Scans for the bridge's access point; a found bridge (its serial number, SSID and BSSID) goes to the host
 * with the setup step, a failed scan can be tried again.
 */
@AndroidEntryPoint
class BridgeSetupScanDevicesFragment : BaseFragment() {

    interface OnBridgeSetupScanDevicesListener {
        fun bridgeSetupScanDevicesReceived(currentStep: BridgeSetupStep)
    }

    private val args: BridgeSetupScanDevicesFragmentArgs by navArgs()
    private var listener: OnBridgeSetupScanDevicesListener? = null
    private val viewModel: BridgeSetupScanDevicesViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<BridgeSetupScanDevicesViewModelHiltFactory> { it.create(args.bridgeSetupType) }
    })

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? OnBridgeSetupScanDevicesListener
            ?: throw IllegalStateException("Context $context does not implement ${OnBridgeSetupScanDevicesListener::class.simpleName}")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun found(serialNumber: String, ssid: String, bssid: String) {
        listener?.bridgeSetupScanDevicesReceived(
            BridgeSetupStep.BridgeSetupScanDevices(args.bridgeSetupType.updateSerialNumber(serialNumber, ssid, bssid), null)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentWifiProvisionStepBinding.inflate(inflater, container, false)
        binding.wifiStepTitle.setText(R.string.status_connecting_ellipsis)
        binding.wifiStepProgress.isVisible = true
        binding.wifiStepPositive.isVisible = false
        binding.wifiStepPositive.setText(R.string.button_try_again)
        // The scanning look comes back before the new scan starts, and the hidden button can't be
        // tapped again until a scan fails.
        binding.wifiStepPositive.setOnClickListener {
            binding.wifiStepPositive.isVisible = false
            binding.wifiStepProgress.isVisible = true
            viewModel.scanDevices()
        }
        // Leaving goes through the activity's close button.
        binding.wifiStepNegative.isVisible = false
        viewModel.viewState.observe(viewLifecycleOwner) { result ->
            val state = (result as? ViewModelResult.Success)?.value ?: return@observe
            when (state) {
                is ViewState.ScanVenusInfo -> found(state.serialNumber, state.ssid, state.bssid)
                is ViewState.ScanMultiDeviceBridgeInfo -> found(state.serialNumber, state.ssid, state.bssid)
                else -> {
                    // Every success state other than the two found-bridge states lands here and
                    // counts as a failed scan.
                    binding.wifiStepProgress.isVisible = false
                    binding.wifiStepTitle.setText(R.string.wifi_couldnt_connect_generic)
                    binding.wifiStepPositive.isVisible = true
                }
            }
        }
        // The view model outlives a configuration change, so on recreation its last state is
        // redelivered to the new observer instead of a second scan starting.
        if (savedInstanceState == null) viewModel.scanDevices()
        return binding.root
    }
}
