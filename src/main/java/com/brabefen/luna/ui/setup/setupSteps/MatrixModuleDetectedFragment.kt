/*
 * Shows the module-detected setup step as a fragment whose layout gets the matrix-module header as
 * its title. Its two buttons forward straight to the host, which is captured when the fragment
 * attaches. The companion builds instances with the module type and the optional capabilities
 * stored in the fragment's argument Bundle.
 */
package com.brabefen.luna.ui.setup.setupSteps

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brabefen.luna.R
import com.brabefen.luna.constants.SupportedModuleType
import com.brabefen.luna.databinding.FragmentSetupStepSelectWifiBinding
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.ui.BaseFragment
import dagger.hilt.android.AndroidEntryPoint

/**
 * The page shown when the lock reports an installed module: the user either sets the lock up with
 * that module or chooses another way. The host activity must implement SetupStepButtonAction.
 */
@AndroidEntryPoint
class MatrixModuleDetectedFragment : BaseFragment() {

    /**
     * Set in onAttach, before any view exists. Being lateinit, reading it before then throws.
     */
    private lateinit var setupStepButtonAction: SetupStepButtonAction

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Casting the attaching context means a host that does not implement the interface fails
        // here with ClassCastException, not at the first tap.
        setupStepButtonAction = context as SetupStepButtonAction
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The binding keeps its layout's own texts except the title, which is set next.
        val binding = FragmentSetupStepSelectWifiBinding.inflate(layoutInflater)
        binding.contentTitleText.text = getString(R.string.setup_devices_install_matrix_module_header_text)
        // The primary action accepts the detected module and the secondary asks for another. Both
        // go to the host captured in onAttach.
        binding.primaryAction.setOnClickListener { setupStepButtonAction.useMatrixModuleClicked() }
        binding.secondaryAction.setOnClickListener { setupStepButtonAction.setupOtherModuleClicked() }
        return binding.root
    }

    companion object {
        private const val ARG_MODULE_TYPE = "MatrixModuleDetectedFragment:Module_Type"
        private const val ARG_CAPABILITIES_INPUT = "MatrixModuleDetectedFragment:Capabilities_Input"

        /**
         * Builds a fragment, not an Intent. A null capabilitiesInput is stored as a null
         * Parcelable under its key.
         */
        fun createIntent(moduleType: SupportedModuleType, capabilitiesInput: CapabilitiesInput?): MatrixModuleDetectedFragment =
            MatrixModuleDetectedFragment().apply {
                // The 2 only presizes the Bundle for the two entries put below.
                arguments = Bundle(2).apply {
                    putParcelable(ARG_MODULE_TYPE, moduleType)
                    putParcelable(ARG_CAPABILITIES_INPUT, capabilitiesInput)
                }
            }
    }
}
