/*
 * Shows one step of a device setup flow and passes its button taps to the hosting activity.
 * getInstance stores a SetupStepType and a CapabilitiesInput as arguments, and onCreate reads them
 * back before the view is built. onCreateView asks DeviceResourceViewModel for the device's
 * resources using three identifiers. On success it fills the title, description, product image and
 * button listeners for the current step type. A failure is only logged, and a Processing result
 * changes nothing.
 */
package com.brabefen.luna.ui.setup.setupSteps

import com.brabefen.luna.ui.BaseFragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.brabefen.luna.R
import com.brabefen.luna.databinding.FragmentSetupStepSelectWifiBinding
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.LoggerFactory
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

@AndroidEntryPoint
class SetupStepOptionsFragment: BaseFragment() {

    /**
     * Set in onAttach; every call goes through ?., so a null value makes a button tap do nothing.
     */
    var setupStepButtonAction: SetupStepButtonAction? = null
    /**
     * Stays SetupStepUnknown until onCreate reads the argument; that value leads to the else
     * branch, which only logs.
     */
    private var setupStepType: SetupStepType = SetupStepType.SetupStepUnknown
    /**
     * Must be set in onCreate before onCreateView reads its identifiers; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var capabilitiesInput: CapabilitiesInput

    companion object {
        private val logger = LoggerFactory.getLogger(SetupStepOptionsFragment::class.java)

        private const val ARG_SETUP_STEP_TYPE = "SetupStepWifiSelectFragment:Setup_Step_Type"
        private const val ARG_CAPABILITIES_INPUT = "SetupStepWifiSelectFragment:Capablities_Input"
        /**
         * Both values go into the arguments Bundle, so they are still there when the system
         * recreates the fragment and onCreate runs again.
         */
        fun getInstance(setupStepType: SetupStepType, capabilitiesInput : CapabilitiesInput): SetupStepOptionsFragment {

            val ret =
                SetupStepOptionsFragment()
            val args = Bundle(2).apply {
                putParcelable(ARG_SETUP_STEP_TYPE, setupStepType)
                putParcelable(ARG_CAPABILITIES_INPUT, capabilitiesInput)
            }
            ret.arguments = args
            return ret
        }
    }

    /**
     * The creation callback hands Hilt's DeviceResourceViewModelFactory to the view model extras;
     * the view model is created lazily on first access and is scoped to this fragment.
     */
    private val viewModel by viewModels<DeviceResourceViewModel>(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<DeviceResourceViewModelFactory> { factory ->
            factory.create()
        }
    })

    /**
     * The cast below throws ClassCastException if the host context does not implement
     * SetupStepButtonAction.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent activity acts as the SetupStepButtonAction
        setupStepButtonAction = context as SetupStepButtonAction
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if arguments exist but lack a key; if arguments is null the whole
            // block is skipped and capabilitiesInput stays unset.
            setupStepType = it.getParcelable(ARG_SETUP_STEP_TYPE)!!
            capabilitiesInput = it.getParcelable(ARG_CAPABILITIES_INPUT)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val binding = FragmentSetupStepSelectWifiBinding.inflate(layoutInflater)

        var productImageUrl = ""
        // The device can be matched by any of the three identifiers; observing with
        // viewLifecycleOwner stops updates once the view is destroyed, and each new emission
        // applies the UI again.
        viewModel.getResourceByUDIDorSerialNumberorHHID(
            capabilitiesInput.universalDeviceID,
            capabilitiesInput.serialNumber,
            capabilitiesInput.hostHardwareID
        ).observe(viewLifecycleOwner) { resourceResult ->
            when (resourceResult) {
                is ViewModelResult.Processing -> {
                }
                is ViewModelResult.Failure -> {
                    // The view keeps its layout defaults, and no button listeners are attached.
                    logger.error("Error Fetching DeviceResources ${resourceResult.error.localizedMessage}")
                }
                is ViewModelResult.Success -> {
                    // If mainImageUrls or productImage is null, an empty string is passed to
                    // Glide.
                    productImageUrl = resourceResult.value.mainImageUrls?.productImage ?: ""

                    when (setupStepType) {
                        // Only the primary button stays active; INVISIBLE hides the description
                        // and secondary button but keeps their layout space.
                        SetupStepType.SetupCompletedSetupStepType -> {
                            Glide.with(binding.root).load(productImageUrl).into(binding.productImage)
                            binding.contentTitleText.text = getString(R.string.you_ve_added_chandelier)
                            binding.contentDescriptionText.visibility = View.INVISIBLE
                            binding.secondaryAction.visibility = View.INVISIBLE
                            binding.primaryAction.setOnClickListener {
                                setupStepButtonAction?.onContinueClicked()
                            }
                        }
                        // This step loads no product image, even though the URL was fetched.
                        SetupStepType.BridgeSetupStepType -> {
                            binding.contentTitleText.text = getString(R.string.does_your_home_have_a_bridge)
                            binding.contentDescriptionText.text = getString(R.string.the_description_for_this_screen_needs_to_be_updated)
                            binding.secondaryAction.setOnClickListener {
                                setupStepButtonAction?.onSkipClicked()
                            }
                            binding.primaryAction.setOnClickListener {
                                setupStepButtonAction?.onContinueClicked()
                            }
                        }
                        SetupStepType.IntegratedWifiSetupStepType -> {
                            Glide.with(binding.root).load(productImageUrl).into(binding.productImage)
                            binding.contentTitleText.text = getString(R.string.now_let_s_set_up_your_first_chandelier)
                            binding.contentDescriptionText.text = getString(R.string.make_sure_your_mobile_device_and_chandelier_are_both_connected_to_your_wi_fi_network)
                            binding.primaryAction.setOnClickListener {
                                setupStepButtonAction?.onContinueClicked()
                            }
                            binding.secondaryAction.setOnClickListener {
                                setupStepButtonAction?.onSkipClicked()
                            }
                        }
                        else -> {
                            // Reached for SetupStepTypeBlueScreen, SetupStepSetupNewDevice and
                            // SetupStepUnknown; no button gets a listener.
                            logger.error("Unknown Setup Type ")
                        }
                    }
                }
            }
        }
        // Returned at once; the text, image and listeners are filled in later, when the observer
        // gets a Success.
        return binding.root
    }
}
