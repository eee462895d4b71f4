/*
 * Shows the provisioning instruction screen of the bridge setup flow and reports the provisioning
 * step to the host activity when the user continues. It observes the image resource shared through
 * the activity-scoped view model. Each successful result sets the background image and instruction
 * title according to the resource variant, and for remote resources also the bridge type from the
 * navigation arguments. The host must implement OnBridgeSetupProvisioningListener or onAttach
 * throws. The listener is held only until onDetach, and the binding is created in onCreateView
 * before observation starts in onViewCreated.
 */
package com.brabefen.luna.ui.setup.bridgeV2.view

import androidx.fragment.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.databinding.FragmentBridgeSetupProvisioningBinding
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupActivityViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class BridgeSetupProvisioningFragment : Fragment() {
    companion object {
        private val logger = LoggerFactory.getLogger(BridgeSetupProvisioningFragment::class.java.simpleName)
    }

    /**
     * Callback interface for this Fragment's parent.
     */
    interface OnBridgeSetupProvisioningListener {
        /**
         * Supply the current step of the Bridge setup workflow.
         */
        fun bridgeSetupProvisioningReceived(currentStep: BridgeSetupStep)
    }

    private var listener: OnBridgeSetupProvisioningListener? = null
    private lateinit var viewBinding: FragmentBridgeSetupProvisioningBinding
    /**
     * bridgeSetupType from these arguments picks the remote branch in showDeviceImage and is
     * copied into the step sent on continue.
     */
    private val args: BridgeSetupInstallInstructionFragmentArgs by navArgs()
    /**
     * Shared with the activity, so an image resource already loaded for an earlier setup screen is
     * delivered here without a new request.
     */
    private val viewModel: BridgeSetupActivityViewModel by activityViewModels()

    /**
     * Parent must implement callback interface to handle this Fragment's events. Otherwise throw.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = (context as? OnBridgeSetupProvisioningListener)
            ?: throw IllegalStateException("Context $context does not implement interface ${OnBridgeSetupProvisioningListener::class.simpleName}")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = FragmentBridgeSetupProvisioningBinding.inflate(inflater, container, false).root
        viewBinding = FragmentBridgeSetupProvisioningBinding.bind(view)

        viewBinding.bridgeProvisioningContinue.setOnClickListener {
            onContinueClicked(it)
        }

        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Later clicks find no listener and return without notifying anything.
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.imageResource.observe(viewLifecycleOwner) { result ->
            handleImageResult(result)
        }
    }

    /**
     * Unlike the intro screen, remote image strings are never loaded here: remote resources use
     * bundled drawables chosen by bridge type, and only the title comes from the resource.
     */
    private fun showDeviceImage(deviceResource: BridgeSetupActivityViewModel.DeviceImageResource) {
        when (deviceResource) {
            is BridgeSetupActivityViewModel.DeviceImageResource.LocalResource -> {
                viewBinding.bridgeSetupProvisioningBackgroundImage.setImageResource(deviceResource.backgroundImage)
                // For local resources, both the background and the title come from the resource.
                viewBinding.bridgeSetUpProvisioningTitle.setText(deviceResource.installInstructionContent)
            }
            is BridgeSetupActivityViewModel.DeviceImageResource.RemoteResource -> {
                when {
                    // The when has no else branch, so a remote resource for a type that is neither
                    // Coronado nor Cancri leaves the background, product image and title at their
                    // layout state.
                    BridgeType.isCoronado(args.bridgeSetupType.bridgeType) -> {
                        viewBinding.bridgeSetupProvisioningBackgroundImage.setImageResource(R.drawable.coronado_image)
                        // A null installInstructionContent keeps the existing title rather than
                        // clearing it.
                        deviceResource.installInstructionContent?.let {
                            viewBinding.bridgeSetUpProvisioningTitle.setText(it)
                        }
                    }
                    BridgeType.isCancri(args.bridgeSetupType.bridgeType) -> {
                        viewBinding.bridgeSetupProvisioningBackgroundImage.setImageResource(R.drawable.driveway2)
                        // Only the Cancri branch hides the product image; the Coronado branch
                        // leaves its visibility untouched.
                        viewBinding.bridgeSetupProvisioningProductImage.visibility = View.GONE
                        deviceResource.installInstructionContent?.let {
                            viewBinding.bridgeSetUpProvisioningTitle.setText(it)
                        }
                    }
                }
            }
            is BridgeSetupActivityViewModel.DeviceImageResource.VenusResource -> {
                viewBinding.bridgeSetupProvisioningBackgroundImage.setImageResource(R.drawable.chime_image)
                // The Venus variant ignores the resource's fields and uses a fixed drawable and
                // title string.
                viewBinding.bridgeSetUpProvisioningTitle.text = getString(R.string.bridge_setup_provisioning_title)
            }
        }
    }

    /**
     * Button listener for continue button. Send the current step to the parent.
     */
    private fun onContinueClicked(view: View) {
        // The local copy allows a smart cast; if the fragment is detached, the click does nothing.
        val listener = listener ?: return
        val nextStep = BridgeSetupStep.BridgeSetupProvision(args.bridgeSetupType)
        listener.bridgeSetupProvisioningReceived(nextStep)
    }

    /**
     * No visibility changes happen here, so the views show their layout state until a Success
     * result fills them.
     */
    private fun handleImageResult(result: ViewModelResult<*>) {
        when (result) {
            is ViewModelResult.Processing -> return
            is ViewModelResult.Success<*> -> {
                // Requires a successful value to be a DeviceImageResource; the unchecked cast
                // throws for any other type.
                showDeviceImage(result.value as BridgeSetupActivityViewModel.DeviceImageResource)
            }
            is ViewModelResult.Failure -> {
                // Failure is only logged; the screen keeps whatever it showed before and the
                // continue button still works.
                logger.error("bridge set up get install instruction resource fail: ${result.error.message}")
            }
        }
    }
}
