/*
 * Collects the network name and password for the device named in the navigation arguments and
 * hands them to the host activity, which must implement OnWifiCredentialListener or attaching
 * throws. Nothing is sent to the device here; the host decides the next step.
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
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import dagger.hilt.android.AndroidEntryPoint

/** Takes the home network's name and password; they go to the host. */
@AndroidEntryPoint
class GetWifiCredentialFragment : BaseFragment() {

    interface OnWifiCredentialListener {
        fun onWifiCredentialsReceived(connectedDevice: ConnectedDevice, ssid: String, password: String)
    }

    private val args: GetWifiCredentialFragmentArgs by navArgs()
    private var listener: OnWifiCredentialListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host is the only receiver of the credentials, so a host without the interface fails
        // at attach time instead of dropping input.
        listener = context as? OnWifiCredentialListener
            ?: throw IllegalStateException("Context $context does not implement ${OnWifiCredentialListener::class.simpleName}")
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped on detach so the fragment does not hold the activity; clicks arriving afterwards
        // reach no one.
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentWifiProvisionStepBinding.inflate(inflater, container, false)
        binding.wifiStepTitle.setText(R.string.wifi_name)
        binding.wifiStepSsid.isVisible = true
        binding.wifiStepPassword.isVisible = true
        // This step offers no way back, so the negative button is hidden.
        binding.wifiStepNegative.isVisible = false
        binding.wifiStepPositive.setText(R.string.connect)
        binding.wifiStepPositive.setOnClickListener {
            // Only the name is trimmed, so "  Home " becomes "Home"; the password keeps its
            // spaces, which can be part of it.
            val ssid = binding.wifiStepSsid.text.toString().trim()
            // A blank or empty name makes the click do nothing.
            if (ssid.isNotEmpty()) {
                listener?.onWifiCredentialsReceived(args.connectedDevice, ssid, binding.wifiStepPassword.text.toString())
            }
        }
        return binding.root
    }
}
