/*
 * Runs the Bluetooth signal test for a bridge setup and tells the host activity when the setup is
 * over. The view model is built once from the navigation arguments through a Hilt assisted
 * factory, and the view then follows its viewState. Fetching and Processing show the spinner. A
 * received signal shows its type, quality and strength with a continue button. A failure shows a
 * try-again button instead. The host must implement OnBridgeSetupFinishListener. It is called when
 * the view model reports TestSignalCompleted, or when the user presses the negative button, which
 * sends the same event without waiting for the test.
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
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModel
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/** Tests the Bluetooth signal between the bridge and its lock, then ends the bridge setup. */
@AndroidEntryPoint
class BluetoothTestSignalFragment : BaseFragment() {

    interface OnBridgeSetupFinishListener {
        fun bridgeSetupFinishReceived()
    }

    private val args: BluetoothTestSignalFragmentArgs by navArgs()
    /**
     * Set in onAttach and cleared in onDetach, so the null-checked calls below do nothing while
     * the fragment is detached.
     */
    private var listener: OnBridgeSetupFinishListener? = null
    /**
     * The extras producer only matters when no view model exists yet in this fragment's store, so
     * a recreated view keeps the same test. The device is built from the setup type's serial
     * number (an empty string when null), its lock id and its bridge id, and only the BLE signal
     * is tested.
     */
    private val viewModel: TestSignalViewModel by viewModels(extrasProducer = {
        val type = args.bridgeSetupType
        val bridge = ConnectedDevice.BleLocalWifiRemote(
            type.serialNumber.orEmpty(), type.lockId, type.bridgeId, type.lockId, ConnectedDeviceType.VENUS,
        )
        defaultViewModelCreationExtras.withCreationCallback<TestSignalViewModelFactory> {
            it.create(bridge, false, listOf(TestSignalViewModel.SignalType.BLE))
        }
    })

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without the listener makes attaching throw at once, rather than losing the finish
        // event later.
        listener = context as? OnBridgeSetupFinishListener
            ?: throw IllegalStateException("Context $context does not implement ${OnBridgeSetupFinishListener::class.simpleName}")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentWifiProvisionStepBinding.inflate(inflater, container, false)
        binding.wifiStepTitle.setText(R.string.setupflow_header_signal_strength)
        binding.wifiStepPositive.setText(R.string.button_continue)
        binding.wifiStepPositive.setOnClickListener { viewModel.continueInvoked() }
        binding.wifiStepNegative.setOnClickListener { listener?.bridgeSetupFinishReceived() }
        // Observed with the view's lifecycle, so each new view gets its own observer bound to its
        // own binding, and LiveData hands it the latest state at once.
        viewModel.viewState.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ViewModelResult.Success -> when (val state = result.value) {
                    is TestSignalViewModel.TestSignalViewState.Fetching -> binding.wifiStepProgress.isVisible = true
                    is TestSignalViewModel.TestSignalViewState.SignalReceived -> {
                        binding.wifiStepProgress.isVisible = false
                        binding.wifiStepMessage.text = "${state.type}: ${state.quality} (${state.signalStrength})"
                        binding.wifiStepPositive.setText(R.string.button_continue)
                        // The click listener is set again here because a Failure swaps in
                        // retestInvoked and the try-again label, and a later reading must restore
                        // the continue action.
                        binding.wifiStepPositive.setOnClickListener { viewModel.continueInvoked() }
                    }
                    is TestSignalViewModel.TestSignalViewState.TestSignalCompleted -> listener?.bridgeSetupFinishReceived()
                }
                is ViewModelResult.Failure -> {
                    binding.wifiStepProgress.isVisible = false
                    binding.wifiStepMessage.setText(R.string.signal_strength_status_unknown)
                    binding.wifiStepPositive.setText(R.string.button_try_again)
                    // From now on the positive button reruns the test instead of continuing, until
                    // a new SignalReceived puts continue back.
                    binding.wifiStepPositive.setOnClickListener { viewModel.retestInvoked() }
                }
                is ViewModelResult.Processing -> binding.wifiStepProgress.isVisible = true
            }
        }
        return binding.root
    }
}
