/*
 * Shows why the bridge setup stopped and sends the user's answer, retry or quit, back to the host
 * activity. The answer is an ErrorState step carrying the same setup type and error this screen
 * received. The host must implement OnBridgeErrorHandleListener, which is checked on attach, and
 * the listener is dropped on detach.
 */
package com.brabefen.luna.ui.setup.bridgeV2.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentWifiProvisionStepBinding
import com.brabefen.luna.ui.BaseFragment
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeErrorAction
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeErrorType
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep
import dagger.hilt.android.AndroidEntryPoint

/** Shows why the bridge setup cannot go on and takes the user's choice: try again or quit. */
@AndroidEntryPoint
class BridgeHandleErrorFragment : BaseFragment() {

    interface OnBridgeErrorHandleListener {
        fun bridgeErrorHandleReceived(currentStep: BridgeSetupStep)
    }

    private val args: BridgeHandleErrorFragmentArgs by navArgs()
    private var listener: OnBridgeErrorHandleListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? OnBridgeErrorHandleListener
            ?: throw IllegalStateException("Context $context does not implement ${OnBridgeErrorHandleListener::class.simpleName}")
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun answer(action: BridgeErrorAction) {
        // The step repeats the arguments unchanged, so the host can resume or end the flow from
        // the same setup type. After detach the listener is null and the answer is dropped.
        listener?.bridgeErrorHandleReceived(BridgeSetupStep.ErrorState(args.bridgeSetupType, args.error, action))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentWifiProvisionStepBinding.inflate(inflater, container, false)
        binding.wifiStepTitle.setText(
            when (args.error) {
                BridgeErrorType.NO_LOCKS -> R.string.bridge_setup_no_locks
                null -> R.string.connect_error_title
            }
        )
        binding.wifiStepPositive.setText(R.string.button_try_again)
        binding.wifiStepPositive.setOnClickListener { answer(BridgeErrorAction.RETRY) }
        binding.wifiStepNegative.setOnClickListener { answer(BridgeErrorAction.QUIT) }
        return binding.root
    }
}
