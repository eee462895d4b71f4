/*
 * Shows a help screen during bridge setup, fills its images and text from the shared setup view
 * model, and passes a tap on continue to the hosting activity. The host must implement
 * OnBridgeSetupGetHelpListener or attaching fails. onCreateView sets mViewBinding before
 * onViewCreated starts observing imageResource, so the image callbacks can use the binding. Each
 * result goes to onImageResourceChanged, and successes go to showDeviceImage, which chooses what
 * to draw from the bridge type in the navigation arguments.
 */
package com.brabefen.luna.ui.setup.bridgeV2.view

import androidx.fragment.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.constants.BridgeType
import com.brabefen.luna.databinding.FragmentBridgeSetupGetHelpBinding
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupActivityViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class BridgeSetupGetHelpFragment : Fragment() {

    companion object {
        private val logger: Logger =
            LoggerFactory.getLogger(BridgeSetupGetHelpFragment::class.java.simpleName)
    }

    interface OnBridgeSetupGetHelpListener {
        fun bridgeSetupGetHelpReceived(currentStep: BridgeSetupStep)
    }

    private lateinit var mViewBinding: FragmentBridgeSetupGetHelpBinding
    private var listener: OnBridgeSetupGetHelpListener? = null

    /**
     * Scoped to the activity, so this fragment reads the same imageResource instance as the
     * hosting activity.
     */
    private val activityViewModel: BridgeSetupActivityViewModel by activityViewModels()
    /**
     * bridgeSetupType from these arguments both picks the images to show and is passed on to the
     * provisioning step.
     */
    private val navArgs: BridgeSetupIntroFragmentArgs by navArgs()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Failing here at attach means a host without the listener is caught before the continue
        // button can be tapped.
        if (context is OnBridgeSetupGetHelpListener) {
            listener = context
        } else {
            throw IllegalStateException("Context $context does not implement interface ${OnBridgeSetupGetHelpListener::class.simpleName}")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = FragmentBridgeSetupGetHelpBinding.inflate(inflater, container, false).root
        mViewBinding = FragmentBridgeSetupGetHelpBinding.bind(root)
        mViewBinding.bridgeGetHelpContinue.setOnClickListener { onContinueClicked(it) }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner, so callbacks follow the view's lifecycle, not the
        // fragment's, and do not reach a destroyed binding.
        activityViewModel.imageResource.observe(
            viewLifecycleOwner,
            Observer<ViewModelResult<BridgeSetupActivityViewModel.DeviceImageResource>>(
                ::onImageResourceChanged
            )
        )
    }

    private fun onContinueClicked(view: View?) {
        // Moves the flow on to provisioning with the same setup type that opened this screen.
        listener?.bridgeSetupGetHelpReceived(
            BridgeSetupStep.BridgeSetupProvision(navArgs.bridgeSetupType)
        )
    }

    private fun onImageResourceChanged(
        result: ViewModelResult<BridgeSetupActivityViewModel.DeviceImageResource>
    ) {
        // Processing leaves the screen as it is, and Failure is only logged, so the layout's
        // defaults stay visible in both cases.
        when (result) {
            is ViewModelResult.Processing -> Unit
            is ViewModelResult.Success -> showDeviceImage(result.value)
            is ViewModelResult.Failure -> {
                logger.error("bridge set up get install instruction resource fail: ${result.error.message}")
            }
        }
    }

    private fun showDeviceImage(deviceResource: BridgeSetupActivityViewModel.DeviceImageResource) {
        // Only a RemoteResource fills the screen; any other resource kind is just logged.
        if (deviceResource is BridgeSetupActivityViewModel.DeviceImageResource.RemoteResource) {
            val deviceType =
                navArgs.bridgeSetupType.bridgeType
            // Coronado keeps the layout's product image and sets only the background and text.
            // Cancri loads both images from the resource through Glide as bitmaps. Any other
            // bridge type leaves the screen unchanged.
            if (BridgeType.isCoronado(deviceType)) {
                // Local drawable resource id for the coronado background
                mViewBinding.bridgeSetupGetHelpBackgroundImage.setImageResource(2131230982)
                mViewBinding.bridgeSetUpGetHelpContent.setText(deviceResource.getHelpContent)
            } else if (BridgeType.isCancri(deviceType)) {
                Glide.with(mViewBinding.bridgeSetupGetHelpBackgroundImage)
                    .asBitmap()
                    .load(deviceResource.backgroundImage)
                    .into(mViewBinding.bridgeSetupGetHelpBackgroundImage)
                Glide.with(mViewBinding.bridgeSetupGetHelpProductImage)
                    .asBitmap()
                    .load(deviceResource.productImage)
                    .into(mViewBinding.bridgeSetupGetHelpProductImage)
                mViewBinding.bridgeSetUpGetHelpContent.setText(deviceResource.getHelpContent)
            }
        } else {
            logger.debug("Only the coronado no device error has added the 'GET HELP' button.")
        }
    }
}
