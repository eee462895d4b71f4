/*
 * Shows the intro screen of the bridge setup flow and hands the user's choice to continue back to
 * the host activity. The screen waits for the image resource published by the view model it shares
 * with the activity. On success it reveals the content views and fills them according to the
 * resource variant. The continue button builds a BridgeSetupIntro step from the navigation
 * argument and passes it to the host, which onAttach requires to implement
 * OnBridgeSetupIntroListener. onAttach sets the listener, onCreateView creates the binding, and
 * onViewCreated starts observing, so the binding exists before any result arrives.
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
import com.brabefen.luna.databinding.FragmentBridgeSetupIntroBinding
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupStep
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupActivityViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class BridgeSetupIntroFragment : Fragment() {
    companion object {
        private val logger = LoggerFactory.getLogger(BridgeSetupIntroFragment::class.java.simpleName)
    }

    /**
     * Callback interface for this Fragment's parent.
     */
    interface OnBridgeSetupIntroListener {
        /**
         * Supply the current step of the Bridge setup workflow.
         */
        fun bridgeSetupIntroReceived(currentStep: BridgeSetupStep)
    }

    /**
     * Non-null only between onAttach and onDetach; the click handler checks for this before
     * calling it.
     */
    private var listener: OnBridgeSetupIntroListener? = null
    private lateinit var viewBinding: FragmentBridgeSetupIntroBinding
    private val args: BridgeSetupIntroFragmentArgs by navArgs()
    /**
     * Scoped to the host activity, so this fragment and the other setup fragments observe the same
     * imageResource instead of each loading their own.
     */
    private val viewModel: BridgeSetupActivityViewModel by activityViewModels()

    /**
     * Parent must implement callback interface to handle this Fragment's events. Otherwise throw.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = (context as? OnBridgeSetupIntroListener)
            ?: throw IllegalStateException("Context $context does not implement interface ${OnBridgeSetupIntroListener::class.simpleName}")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = FragmentBridgeSetupIntroBinding.inflate(inflater, container, false).root
        // The kept binding is bound to the inflated root, so its fields refer to the same views
        // the method returns.
        viewBinding = FragmentBridgeSetupIntroBinding.bind(view)

        viewBinding.bridgeSetupIntroPositive.setOnClickListener {
            onContinueClicked(it)
        }

        return view
    }

    override fun onDetach() {
        super.onDetach()
        // After detach, continue clicks are ignored instead of reaching a finished activity.
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to the view lifecycle, so results stop arriving once the view and its binding are
        // torn down.
        viewModel.imageResource.observe(viewLifecycleOwner) { result ->
            handleImageResult(result)
        }
    }

    /**
     * Glide treats each string as a load source and decodes it into a bitmap for its own image
     * view, one independent request per view.
     */
    private fun loadImages(backgroundImage: String, productImage: String) {
        Glide.with(viewBinding.bridgeSetupIntroBackgroundImage)
            .asBitmap()
            .load(backgroundImage)
            .into(viewBinding.bridgeSetupIntroBackgroundImage)

        Glide.with(viewBinding.bridgeSetupIntroProductImage)
            .asBitmap()
            .load(productImage)
            .into(viewBinding.bridgeSetupIntroProductImage)
    }

    /**
     * LocalResource sets only the background from a resource id. RemoteResource loads both images
     * from strings. VenusResource uses a fixed drawable, replaces the title and hides the message.
     */
    private fun showDeviceImage(deviceResource: BridgeSetupActivityViewModel.DeviceImageResource) {
        when (deviceResource) {
            is BridgeSetupActivityViewModel.DeviceImageResource.LocalResource -> {
                viewBinding.bridgeSetupIntroBackgroundImage.setImageResource(deviceResource.backgroundImage)
            }
            is BridgeSetupActivityViewModel.DeviceImageResource.RemoteResource -> {
                loadImages(deviceResource.backgroundImage, deviceResource.productImage)
            }
            is BridgeSetupActivityViewModel.DeviceImageResource.VenusResource -> {
                viewBinding.bridgeSetupIntroBackgroundImage.setImageResource(R.drawable.driveway1)
                viewBinding.bridgeSetupIntroTitle.text = getString(R.string.bridge_setup_intro_v2)
                // This runs after handleImageResult has made the message visible, so hiding it
                // here is the final state for the Venus variant.
                viewBinding.bridgeSetupIntroMessage.visibility = View.GONE
            }
        }
    }

    /**
     * Button listener for continue button. Send the current step to the parent.
     */
    private fun onContinueClicked(view: View) {
        // A local copy allows a smart cast; if the fragment is detached, the click does nothing.
        val listener = listener ?: return
        // Carries the setup type received through navigation forward to the parent unchanged.
        val nextStep = BridgeSetupStep.BridgeSetupIntro(args.bridgeSetupType)
        listener.bridgeSetupIntroReceived(nextStep)
    }

    /**
     * Processing leaves the views as they are. Failure is only logged, so the content views are
     * never revealed by this path.
     */
    private fun handleImageResult(result: ViewModelResult<*>) {
        when (result) {
            is ViewModelResult.Processing -> return
            is ViewModelResult.Success<*> -> {
                viewBinding.bridgeSetupIntroLoadingProgress.visibility = View.GONE
                viewBinding.bridgeSetupIntroProductImageFrame.visibility = View.VISIBLE
                viewBinding.bridgeSetupIntroTitle.visibility = View.VISIBLE
                viewBinding.bridgeSetupIntroMessage.visibility = View.VISIBLE
                viewBinding.bridgeSetupIntroPositive.visibility = View.VISIBLE

                // The views are revealed first so showDeviceImage can hide any of them afterwards.
                // The unchecked cast requires a successful value to be a DeviceImageResource; any
                // other type throws.
                showDeviceImage(result.value as BridgeSetupActivityViewModel.DeviceImageResource)
            }
            is ViewModelResult.Failure -> {
                logger.error("wifi set up intro get image resource fail: ${result.error.message}")
            }
        }
    }
}
