/*
 * Waits for a freshly provisioned device's bridge to come online and shows the outcome. It finds
 * the bridge on an IO thread and waits on it through DeviceOnlineHelper. Any error along the way
 * counts as offline. The user's answer goes to the host activity as a copy of the navigation step
 * with its action filled in. An offline device can instead be sent back to provisioning when the
 * step asks for that.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentWifiProvisionStepBinding
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.repository.LockRepository
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.setup.common.DeviceOnlineHelper
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.AwaitDeviceOnlineAction
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.WifiSetupStep
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Waits until the provisioned device's bridge reports in online, then offers the signal test (or to skip it);
 * when it does not, offers to provision again, or hands the device back to the setup step that started it.
 */
@AndroidEntryPoint
class AwaitDeviceOnlineFragment : BaseFragment() {

    /**
     * The host activity must implement this; onAttach throws if it does not.
     */
    interface OnAwaitDeviceOnlineListener {
        fun awaitDeviceOnlineResult(step: WifiSetupStep.AwaitDeviceOnline)

        /**
         * Called instead of awaitDeviceOnlineResult on retry when the step's
         * isRetrySetupWifiVenusBridge is set.
         */
        fun awaitDeviceToProvisionSetupStep()
    }

    @Inject
    lateinit var lockRepository: LockRepository

    @Inject
    lateinit var deviceOnlineHelperFactory: DeviceOnlineHelper.Factory

    private val args: AwaitDeviceOnlineFragmentArgs by navArgs()
    private var listener: OnAwaitDeviceOnlineListener? = null
    private var waiting: Disposable? = null
    private lateinit var binding: FragmentWifiProvisionStepBinding

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? OnAwaitDeviceOnlineListener
            ?: throw IllegalStateException("Context $context does not implement ${OnAwaitDeviceOnlineListener::class.simpleName}")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * The screen starts in its waiting state, with the progress bar shown and only the quit button
     * usable.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentWifiProvisionStepBinding.inflate(inflater, container, false)
        binding.wifiStepTitle.setText(R.string.wifi_provision_waiting_online)
        binding.wifiStepProgress.isVisible = true
        binding.wifiStepPositive.isVisible = false
        binding.wifiStepNegative.setOnClickListener { answer(AwaitDeviceOnlineAction.QUIT) }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val device = args.step.connectedDevice
        // Uses the stored lock's bridge; without one it builds a Bridge from the device's bridgeId
        // and serial number, and a missing bridgeId throws here.
        waiting = Single.fromCallable {
            lockRepository.lockFromDB(device.associatedLockId)?.bridge
                ?: Bridge(requireNotNull(device.bridgeId) { "No bridge for ${device.serialNumber}" }, device.serialNumber)
        }
            .subscribeOn(Schedulers.io())
            .flatMap { deviceOnlineHelperFactory.create(null).waitForBridgeOnline(it) }
            .onErrorReturnItem(false)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { online -> showOutcome(online) }
    }

    /**
     * Stops the wait so showOutcome can't run after the view is gone.
     */
    override fun onDestroyView() {
        waiting?.dispose()
        super.onDestroyView()
    }

    private fun showOutcome(online: Boolean) {
        binding.wifiStepProgress.isVisible = false
        binding.wifiStepPositive.isVisible = true
        // Online offers the signal test or a skip; offline offers only a retry.
        if (online) {
            binding.wifiStepTitle.setText(R.string.wifi_provision_device_online)
            binding.wifiStepPositive.setText(R.string.wifi_provision_test_signal)
            binding.wifiStepPositive.setOnClickListener { answer(AwaitDeviceOnlineAction.TEST_SIGNAL) }
            binding.wifiStepNeutral.isVisible = true
            binding.wifiStepNeutral.setText(R.string.skip)
            binding.wifiStepNeutral.setOnClickListener { answer(AwaitDeviceOnlineAction.SKIP) }
        } else {
            binding.wifiStepTitle.setText(R.string.wifi_provision_device_offline)
            binding.wifiStepPositive.setText(R.string.button_try_again)
            binding.wifiStepPositive.setOnClickListener {
                // The retry goes back to the provisioning step when the step is flagged for it;
                // otherwise it answers RESTART_PROVISION.
                if (args.step.isRetrySetupWifiVenusBridge) listener?.awaitDeviceToProvisionSetupStep()
                else answer(AwaitDeviceOnlineAction.RESTART_PROVISION)
            }
        }
    }

    private fun answer(action: AwaitDeviceOnlineAction) {
        // copy keeps the device and retry flag and changes only the action.
        listener?.awaitDeviceOnlineResult(args.step.copy(action = action))
    }
}
