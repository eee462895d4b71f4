/*
 * Renders the test-signal view model's states on the shared step layout and drives it with the
 * continue and retry buttons. Each state is mirrored into the host's WifiProvisionViewModel as a
 * TestSignalStatus. The final outcome goes through OnSignalTestFinished, which the host activity
 * must implement. The states rewrite the positive button's label and action: it continues while
 * measuring or after a reading, and tries again after a failure.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.view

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
import com.brabefen.luna.ui.setup.common.wifiProvision.model.TestSignalStatus
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModel
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.wifi.setup.push.error.ConnectionProvisioningErrorCode
import com.brabefen.luna.wifi.setup.status.signal.SignalQuality
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * Tests the provisioned device's signal (step by step, through the test-signal view model) and reports the
 * outcome to the host: no error once the test completes, TEST_SIGNAL_NO_NETWORK when it cannot be measured.
 */
@AndroidEntryPoint
class TestSignalFragment : BaseFragment() {

    interface OnSignalTestFinished {
        fun onSignalTestResult(connectedDevice: ConnectedDevice, error: Int?)
    }

    private val args: TestSignalFragmentArgs by navArgs()
    private var listener: OnSignalTestFinished? = null
    /**
     * Scoped to this fragment and built through the Hilt assisted factory with isLockCheckNeeded
     * false and the default signal types. As a result, the lock's Bluetooth link is tested before
     * its Wi-Fi link.
     */
    private val viewModel: TestSignalViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<TestSignalViewModelFactory> { it.create(args.connectedDevice, false) }
    })

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? OnSignalTestFinished
            ?: throw IllegalStateException("Context $context does not implement ${OnSignalTestFinished::class.simpleName}")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Only a WifiProvisionActivity host receives the status; any other host, or a detached
     * fragment, makes this a no-op.
     */
    private fun report(status: TestSignalStatus) {
        (activity as? WifiProvisionActivity)?.wifiProvisionViewModel?.updateTestSignalStatus(status)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentWifiProvisionStepBinding.inflate(inflater, container, false)
        binding.wifiStepTitle.setText(R.string.setupflow_header_signal_strength)
        binding.wifiStepPositive.setText(R.string.button_continue)
        // Advancing is the view model's decision; the fragment reports completion only when the
        // view model emits TestSignalCompleted.
        binding.wifiStepPositive.setOnClickListener { viewModel.continueInvoked() }
        binding.wifiStepNegative.setOnClickListener {
            // Skipping the test counts as having no network: the host receives the ordinal of
            // TEST_SIGNAL_NO_NETWORK.
            listener?.onSignalTestResult(args.connectedDevice, ConnectionProvisioningErrorCode.TEST_SIGNAL_NO_NETWORK.ordinal)
        }
        // Bound to the view's lifecycle, so updates stop reaching a destroyed view's binding.
        viewModel.viewState.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ViewModelResult.Success -> when (val state = result.value) {
                    is TestSignalViewModel.TestSignalViewState.Fetching -> {
                        report(TestSignalStatus.Fetching)
                        binding.wifiStepProgress.isVisible = true
                        // Clears the previous reading while a new one is measured.
                        binding.wifiStepMessage.text = null
                    }
                    is TestSignalViewModel.TestSignalViewState.SignalReceived -> {
                        // Only GOOD and OKAY count as a good signal. For example, quality OKAY
                        // reports GoodSignal, and any other quality reports PoorSignal.
                        val good = state.quality == SignalQuality.GOOD || state.quality == SignalQuality.OKAY
                        report(if (good) TestSignalStatus.GoodSignal else TestSignalStatus.PoorSignal)
                        binding.wifiStepProgress.isVisible = false
                        binding.wifiStepMessage.text = "${state.type}: ${state.quality} (${state.signalStrength})"
                        binding.wifiStepPositive.setText(R.string.button_continue)
                        // Restores the continue action that a failure may have replaced with a
                        // retest.
                        binding.wifiStepPositive.setOnClickListener { viewModel.continueInvoked() }
                    }
                    is TestSignalViewModel.TestSignalViewState.TestSignalCompleted ->
                        listener?.onSignalTestResult(state.connectedDevice, null)
                }
                is ViewModelResult.Failure -> {
                    // A failure reports NoNetwork and turns the positive button into a retry that
                    // reruns the test instead of continuing.
                    report(TestSignalStatus.NoNetwork)
                    binding.wifiStepProgress.isVisible = false
                    binding.wifiStepMessage.setText(R.string.signal_strength_status_unknown)
                    binding.wifiStepPositive.setText(R.string.button_try_again)
                    binding.wifiStepPositive.setOnClickListener { viewModel.retestInvoked() }
                }
                is ViewModelResult.Processing -> binding.wifiStepProgress.isVisible = true
            }
        }
        return binding.root
    }
}
