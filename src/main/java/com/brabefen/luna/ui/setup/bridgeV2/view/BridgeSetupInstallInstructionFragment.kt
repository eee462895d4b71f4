/*
 * Shows the bridge install-instruction screen of the setup flow. It observes the device image
 * result on the activity-scoped view model and fills the background, image, message and buttons.
 * What it fills depends on the resource variant and, for remote resources, on the bridge type from
 * the navigation arguments. Taps become a BridgeSetupStep handed to the host context through
 * OnBridgeSetupInstallInstructionListener, which is set in onAttach and cleared in onDetach.
 * Binding only works after onCreateView has stored mViewBinding, and onViewCreated starts the
 * observation that drives it.
 */
package com.brabefen.luna.ui.setup.bridgeV2.view

import androidx.fragment.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.databinding.FragmentBridgeSetupInstallInstructionBinding
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep.BridgeSetupInstallInstruction
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep.BridgeSetupProvision
import com.brabefen.luna.ui.setup.bridgeV2.model.InstallInstructionAction
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupActivityViewModel
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupActivityViewModel.DeviceImageResource
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupActivityViewModel.DeviceImageResource.LocalResource
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupActivityViewModel.DeviceImageResource.RemoteResource
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupActivityViewModel.DeviceImageResource.VenusResource
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class BridgeSetupInstallInstructionFragment : Fragment() {

    companion object {
        /**
         * Used only to log failed image results from the view model.
         */
        private val LOGGER = LoggerFactory.getLogger(BridgeSetupInstallInstructionFragment::class.java.simpleName)
    }

    /**
     * Assigned in onCreateView and read by every bind method, so touching it before the view
     * exists throws UninitializedPropertyAccessException.
     */
    lateinit var mViewBinding: FragmentBridgeSetupInstallInstructionBinding

    private val navArgs: BridgeSetupIntroFragmentArgs by navArgs()
    /**
     * Scoped to the host activity, so the image result survives this fragment's view being
     * destroyed and recreated.
     */
    private val viewModel by activityViewModels<BridgeSetupActivityViewModel>()

    /**
     * Null before onAttach and after onDetach; every call uses a safe call, so a tap in those
     * windows sends nothing.
     */
    private var listener: OnBridgeSetupInstallInstructionListener? = null

    interface OnBridgeSetupInstallInstructionListener {
        fun bridgeSetupInstallInstructionReceived(currentStep: BridgeSetupStep)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails with IllegalStateException at attach time when the host does not implement the
        // listener, rather than dropping every later step silently.
        listener = context as? OnBridgeSetupInstallInstructionListener
            ?: throw IllegalStateException("Context $context does not implement interface ${OnBridgeSetupInstallInstructionListener::class.simpleName}")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated without attaching to the container, because the fragment manager adds the
        // returned root itself.
        val root = FragmentBridgeSetupInstallInstructionBinding.inflate(inflater, container, false).root
        mViewBinding = FragmentBridgeSetupInstallInstructionBinding.bind(root)
        return root
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner so delivery stops once the view is destroyed and the bind
        // methods never write to a dead binding. Processing leaves the screen untouched, and
        // Failure only logs, so the layout keeps its defaults.
        viewModel.imageResource.observe(viewLifecycleOwner, Observer { result ->
            when (result) {
                is ViewModelResult.Success -> bindDeviceImageResource(result.value)
                is ViewModelResult.Failure -> LOGGER.error("bridge set up get install instruction resource fail: ${result.error.message}")
                is ViewModelResult.Processing -> {}
            }
        })
    }

    private fun bindDeviceImageResource(deviceResource: DeviceImageResource) {
        // Every branch wires the continue button. Venus sets the message but keeps the layout's
        // button text, while Local sets the button text but not the message.
        when (deviceResource) {
            is VenusResource -> {
                // Fixed drawable resource id for the Venus background
                mViewBinding.installInstructionsBackgroundImage.setImageResource(2131231634)
                mViewBinding.bridgeInstallInstructionsMessagePrimary.text =
                    this.getString(R.string.bridge_setup_provision_game_console_subtitle)
                mViewBinding.bridgeInstallInstructionsContinue.setOnClickListener { onContinueClicked() }
            }
            is RemoteResource -> {
                // A remote resource's layout also depends on the bridge type, so it is handled
                // separately.
                bindRemoteResource(deviceResource)
            }
            is LocalResource -> {
                mViewBinding.installInstructionsBackgroundImage.setImageResource(deviceResource.backgroundImage)
                mViewBinding.bridgeInstallInstructionsContinue.text =
                    this.getString(deviceResource.bridgeSetupInstructionsContinue)
                mViewBinding.bridgeInstallInstructionsContinue.setOnClickListener { onContinueClicked() }
            }
        }
    }

    private fun bindRemoteResource(deviceResource: RemoteResource) {
        // The link button is shown only for a non-null, non-blank URL; for null or "  " its
        // visibility stays as the layout defines it.
        if (!deviceResource.instructionUrl.isNullOrBlank()) {
            mViewBinding.bridgeInstallInstructionsBtn.isVisible = true
            mViewBinding.bridgeInstallInstructionsBtn.setOnClickListener { onOpenInstructionLinkClicked(deviceResource) }
        }

        val bridgeType = navArgs.bridgeSetupType.bridgeType
        // Only Coronado and Cancri types get a background, message, button text and continue
        // listener here; for any other type only the link button above may be set.
        when {
            BridgeType.isCoronado(bridgeType) -> {
                // Glide loads the remote background asynchronously and follows the lifecycle of
                // the view's host, so the image can appear after the texts below are already set.
                Glide.with(mViewBinding.installInstructionsBackgroundImage).asBitmap()
                    .load(deviceResource.backgroundImage)
                    .into(mViewBinding.installInstructionsBackgroundImage)

                mViewBinding.installInstructionsImage.setImageResource(R.drawable.coronado_setup_connect_bridge)
                mViewBinding.bridgeInstallInstructionsMessagePrimary.text =
                    this.getString(R.string.bridge_setup_install_instructions_coronado_subtitle)
                mViewBinding.bridgeInstallInstructionsContinue.text =
                    this.getString(R.string.bridge_setup_begin_setup_txt)
                mViewBinding.bridgeInstallInstructionsContinue.setOnClickListener { onContinueClicked() }
            }
            BridgeType.isCancri(bridgeType) -> {
                mViewBinding.installInstructionsBackgroundImage.setImageResource(R.drawable.cancri_background)
                // Cancri hides the foreground image, so only its local background shows behind the
                // text.
                mViewBinding.installInstructionsImage.isVisible = false
                mViewBinding.bridgeInstallInstructionsMessagePrimary.text =
                    this.getString(R.string.bridge_setup_install_instructions_cancri_subtitle)
                mViewBinding.bridgeInstallInstructionsContinue.text =
                    this.getString(R.string.bridge_setup_install_instructions_cancri_right_btn)
                mViewBinding.bridgeInstallInstructionsContinue.setOnClickListener { onContinueClicked() }
            }
        }
    }

    private fun onOpenInstructionLinkClicked(resource: RemoteResource) {
        // The URL travels with OPEN_LINK inside the step; opening it is left to the listener.
        listener?.bridgeSetupInstallInstructionReceived(
            BridgeSetupInstallInstruction(
                navArgs.bridgeSetupType,
                InstallInstructionAction.OPEN_LINK,
                resource.instructionUrl
            )
        )
    }

    // Picks the next setup step from the bridge type
    fun onContinueClicked() {
        val bridgeType = navArgs.bridgeSetupType.bridgeType
        // Coronado goes straight to provisioning. Cancri and any type that is neither send an
        // install-instruction step with NEXT_STEP and no URL, so both of those branches produce
        // the same step.
        when {
            BridgeType.isCoronado(bridgeType) -> {
                // The provisioning step carries only the setup type from the navigation arguments.
                listener?.bridgeSetupInstallInstructionReceived(
                    BridgeSetupProvision(
                        navArgs.bridgeSetupType
                    )
                )
            }
            BridgeType.isCancri(bridgeType) -> {
                listener?.bridgeSetupInstallInstructionReceived(
                    BridgeSetupInstallInstruction(
                        navArgs.bridgeSetupType,
                        InstallInstructionAction.NEXT_STEP,
                        null
                    )
                )
            }
            else -> {
                listener?.bridgeSetupInstallInstructionReceived(
                    BridgeSetupInstallInstruction(
                        navArgs.bridgeSetupType,
                        InstallInstructionAction.NEXT_STEP,
                        null
                    )
                )
            }
        }
    }
}
