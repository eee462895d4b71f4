/*
 * Presents the Wi-Fi setup choices and turns taps into ChooseWifiAction requests on the
 * activity-scoped ChooseWifiOptionViewModel. The built-in Wi-Fi and new-bridge buttons are wired
 * once in onCreateView. The built-in and existing-bridge rows are shown or hidden each time
 * viewSetupWiFiOption publishes a ChooseWifiProperty, and a failed load ends the page with
 * FINISH_PAGE. Depending on its flags, the existing-bridge row either navigates to the bridge list
 * screen or requests the combined bridge-and-hub flow.
 */
package com.brabefen.luna.ui.setup.chooseWifi.view

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.activityViewModels
import androidx.navigation.Navigation
import com.brabefen.luna.databinding.FragmentChooseWifiOptionBinding
import com.brabefen.luna.ui.setup.chooseWifi.model.ChooseWifiAction
import com.brabefen.luna.ui.setup.chooseWifi.viewmodel.ChooseWifiOptionViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

@AndroidEntryPoint
@StabilityInferred(parameters = 0)
class ChooseWifiOptionFragment : Fragment() {

    companion object {
        private val logger = LoggerFactory.getLogger(ChooseWifiOptionFragment::class.java.simpleName)
    }
    private val viewModel: ChooseWifiOptionViewModel by activityViewModels()
    lateinit var mViewBinding: FragmentChooseWifiOptionBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        mViewBinding = FragmentChooseWifiOptionBinding.inflate(inflater, container, false)
        mViewBinding = FragmentChooseWifiOptionBinding.bind(mViewBinding.root)
        // The listener is set even if the row is later hidden; a GONE view receives no taps, so
        // visibility alone decides whether SETUP_INTEGRATED_WIFI can be sent.
        mViewBinding.useBuiltInWifi.setOnClickListener {
            viewModel.chooseWifiNextAction(ChooseWifiAction.SETUP_INTEGRATED_WIFI)
        }
        mViewBinding.setUpNewBridge.setOnClickListener {
            viewModel.chooseWifiNextAction(ChooseWifiAction.START_BRIDGE_SETUP)
        }
        return mViewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.viewSetupWiFiOption.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ViewModelResult.Processing -> {
                    // Processing only logs, so the rows keep the visibility from the layout or
                    // from the previous state.
                    logger.info("choose wifi option processing")
                }
                is ViewModelResult.Success -> {
                    handleViewState(result.value)
                }
                is ViewModelResult.Failure -> {
                    // Rather than leaving the options on screen, a failure asks the view model to
                    // finish the page.
                    logger.error("get user bridge failure ${result.error}")
                    viewModel.chooseWifiNextAction(ChooseWifiAction.FINISH_PAGE)
                }
            }
        }
    }

    private fun handleViewState(value: ChooseWifiOptionViewModel.ViewState) {
        if (value is ChooseWifiOptionViewModel.ViewState.ChooseWifiProperty) {
            showWifiProperties(value)
        } else {
            logger.info("view model result type not support or used")
        }
    }

    /**
     * Both groups are set from the same state on every emission, so a later ChooseWifiProperty can
     * hide rows that an earlier one showed.
     */
    private fun showWifiProperties(chooseWifiState: ChooseWifiOptionViewModel.ViewState.ChooseWifiProperty) {
        setIntegratedWifiVisible(chooseWifiState.hasIntegratedWifi)
        setExistBridgeVisible(chooseWifiState.showExistBridge, chooseWifiState.showExistBridgeAndHub)
    }

    /**
     * The divider and its button always change together, so no divider is left without its row.
     */
    private fun setIntegratedWifiVisible(hasIntegratedWifi: Boolean) {
        if (hasIntegratedWifi) {
            mViewBinding.useBuiltInWifiDivider.visibility = View.VISIBLE
            mViewBinding.useBuiltInWifi.visibility = View.VISIBLE
        } else {
            mViewBinding.useBuiltInWifiDivider.visibility = View.GONE
            mViewBinding.useBuiltInWifi.visibility = View.GONE
        }
    }

    /**
     * Either flag shows the row, and showExistBridge takes priority when both are true: true and
     * true navigates to the list instead of sending START_EXIST_BRIDGE_AND_HUB. The listener
     * captures the flags of this call, so each new state replaces it.
     */
    private fun setExistBridgeVisible(showExistBridge: Boolean, showExistBridgeAndHub: Boolean) {
        if (showExistBridge || showExistBridgeAndHub) {
            mViewBinding.connectToExistBridgeDivider.visibility = View.VISIBLE
            mViewBinding.connectToExistBridge.visibility = View.VISIBLE
            mViewBinding.connectToExistBridge.setOnClickListener {
                // Both this screen and ChooseExistBridgeListFragment use activityViewModels, so
                // the list screen reached here shares this view model and its bridge list.
                if (showExistBridge) {
                    // 2131428162 is the id of the activity's navigation host view
                    Navigation.findNavController(requireActivity(), 2131428162).navigate(
                        ChooseWifiOptionFragmentDirections.actionChooseWifiSetupBridgeToChooseExistBridgeList()
                    )
                } else if (showExistBridgeAndHub) {
                    viewModel.chooseWifiNextAction(ChooseWifiAction.START_EXIST_BRIDGE_AND_HUB)
                } else {
                    // Only reached if both captured flags are false, which the enclosing check
                    // rules out while this listener is installed.
                    logger.error("wrong state, showExistBridge is $showExistBridge, showExistBridgeAndHub is $showExistBridgeAndHub")
                }
            }
        } else {
            mViewBinding.connectToExistBridgeDivider.visibility = View.GONE
            mViewBinding.connectToExistBridge.visibility = View.GONE
            // Clearing the listener drops the lambda and its captured flags, so a hidden row keeps
            // no earlier action.
            mViewBinding.connectToExistBridge.setOnClickListener(null)
        }
    }
}
