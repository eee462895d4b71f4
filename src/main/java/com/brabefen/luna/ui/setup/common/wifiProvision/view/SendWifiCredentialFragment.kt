/*
 * Provisioning step that starts pushing as soon as its view exists. It shows the network name with
 * a spinner and no buttons, then runs the engine's pushConnectionCredentials off the main thread.
 * The device, name, password and outcome go to the host activity, which must implement
 * OnWifiCredentialsPushedListener. The push is tied to the view's lifecycle, so destroying the
 * view cancels the wait and the listener is not called.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentWifiProvisionStepBinding
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.wifi.setup.ConnectedDeviceSetupFactory
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.impl.ConnectionCredentials
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pushes the home network's credentials to the device through the provisioning engine; the host gets the
 * outcome (the ordinal of the engine's error code, or null).
 */
@AndroidEntryPoint
class SendWifiCredentialFragment : BaseFragment() {

    interface OnWifiCredentialsPushedListener {
        fun onWifiCredentialsPushed(connectedDevice: ConnectedDevice, ssid: String, password: String, error: Int?)
    }

    @Inject
    lateinit var setupFactory: ConnectedDeviceSetupFactory

    private val args: SendWifiCredentialFragmentArgs by navArgs()
    private var listener: OnWifiCredentialsPushedListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? OnWifiCredentialsPushedListener
            ?: throw IllegalStateException("Context $context does not implement ${OnWifiCredentialsPushedListener::class.simpleName}")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentWifiProvisionStepBinding.inflate(inflater, container, false)
        binding.wifiStepTitle.setText(R.string.wifi_provision_sending)
        binding.wifiStepMessage.text = args.networkSSID
        binding.wifiStepProgress.isVisible = true
        // Both buttons are hidden, so the user cannot leave this screen while the push runs.
        binding.wifiStepPositive.isVisible = false
        binding.wifiStepNegative.isVisible = false
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val device = args.connectedDevice
        // A null password is pushed, and reported to the host, as an empty string.
        val password = args.password.orEmpty()
        val deviceInfo = setupFactory.newDeviceInfo(device, device.associatedLockId)
        // Read on the main thread while the fragment is attached, because requireActivity would
        // throw after detach.
        val activity = requireActivity()
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                setupFactory.newWifiSetupOrchestrator(activity, deviceInfo)
                    .pushConnectionCredentials(deviceInfo, ConnectionCredentials.WifiCredentials(args.networkSSID, null, password))
            }
            // Runs back on the main thread. A null errorCode yields a null error for the host;
            // otherwise the code's ordinal is passed.
            listener?.onWifiCredentialsPushed(device, args.networkSSID, password, result.errorCode?.ordinal)
        }
    }
}
