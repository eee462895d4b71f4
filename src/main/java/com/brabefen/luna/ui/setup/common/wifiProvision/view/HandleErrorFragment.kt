/*
 * Error step of the provisioning flow. The navigation arguments pick the title, and the network
 * name fills the message. Each button becomes an ErrorStateAction sent to the host activity, which
 * must implement OnErrorHandleListener. The fragment retries nothing itself; the host acts on the
 * action it receives.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentWifiProvisionStepBinding
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.ErrorStateAction
import com.brabefen.luna.ui.setup.common.wifiProvision.driver.WifiConfigurationError
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import dagger.hilt.android.AndroidEntryPoint

/** Shows why provisioning failed and takes the user's choice: try again (or test the signal again) or quit. */
@AndroidEntryPoint
class HandleErrorFragment : BaseFragment() {

    interface OnErrorHandleListener {
        fun onErrorHandle(connectedDevice: ConnectedDevice, action: ErrorStateAction)
    }

    private val args: HandleErrorFragmentArgs by navArgs()
    private var listener: OnErrorHandleListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast fails at attach time when the host lacks the interface, so clicks cannot be
        // lost to a wrong host.
        listener = context as? OnErrorHandleListener
            ?: throw IllegalStateException("Context $context does not implement ${OnErrorHandleListener::class.simpleName}")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentWifiProvisionStepBinding.inflate(inflater, container, false)
        binding.wifiStepTitle.setText(
            when (args.error) {
                WifiConfigurationError.FAILED_WRONG_WIFI_PASSWORD -> R.string.wrong_password
                WifiConfigurationError.TEST_SIGNAL_NO_NETWORK -> R.string.signal_strength_status_unknown
                else -> R.string.connect_wifi_unknown_error_title
            }
        )
        // The name may be null, which leaves the message empty.
        binding.wifiStepMessage.text = args.ssid
        binding.wifiStepPositive.setText(R.string.button_try_again)
        binding.wifiStepPositive.setOnClickListener {
            // A failed signal test asks to repeat only the test: TEST_SIGNAL_NO_NETWORK gives
            // RETRY_TEST_SIGNAL. Any other error, such as a wrong password, gives RETRY.
            listener?.onErrorHandle(
                args.connectedDevice,
                if (args.error == WifiConfigurationError.TEST_SIGNAL_NO_NETWORK) ErrorStateAction.RETRY_TEST_SIGNAL else ErrorStateAction.RETRY
            )
        }
        // The negative button keeps its label from the layout and reports QUIT for every error.
        binding.wifiStepNegative.setOnClickListener { listener?.onErrorHandle(args.connectedDevice, ErrorStateAction.QUIT) }
        return binding.root
    }
}
