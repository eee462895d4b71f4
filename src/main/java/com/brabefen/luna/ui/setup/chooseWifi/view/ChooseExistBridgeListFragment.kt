/*
 * Lists the user's existing bridges and enables a continue button once one of them is
 * pre-selected. The bridge list comes from the same viewSetupWiFiOption state that the option
 * screen observes, through the activity-scoped ChooseWifiOptionViewModel. The adapter is given
 * this fragment as its ChooseExistBridgeListener, and onItemClicked writes the tapped bridge into
 * the view model. The preSelectedBridge observer then arms the continue button, which hands that
 * bridge to selectedBridgeResult.
 */
package com.brabefen.luna.ui.setup.chooseWifi.view

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.activityViewModels
import com.brabefen.luna.databinding.FragmentChooseExistBridgeListBinding
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.ui.setup.chooseWifi.model.ChooseBridgeAdapter
import com.brabefen.luna.ui.setup.chooseWifi.model.ChooseExistBridgeListener
import com.brabefen.luna.ui.setup.chooseWifi.viewmodel.ChooseWifiOptionViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

@AndroidEntryPoint
@StabilityInferred(parameters = 0)
class ChooseExistBridgeListFragment : Fragment(), ChooseExistBridgeListener {

    companion object {
        private val logger = LoggerFactory.getLogger(ChooseExistBridgeListFragment::class.java.simpleName)
    }

    /**
     * activityViewModels scopes the view model to the host activity, so state set here is visible
     * to the activity's other fragments that use the same call.
     */
    private val viewModel: ChooseWifiOptionViewModel by activityViewModels()
    lateinit var mViewBinding: FragmentChooseExistBridgeListBinding
    /**
     * Created with the fragment rather than with its view, so the same adapter is attached to the
     * new RecyclerView each time onCreateView runs.
     */
    private val adapter = ChooseBridgeAdapter(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        mViewBinding = FragmentChooseExistBridgeListBinding.inflate(inflater, container, false)
        mViewBinding = FragmentChooseExistBridgeListBinding.bind(mViewBinding.root)
        mViewBinding.connectToExistBridgeRecyclerview.adapter = adapter
        return mViewBinding.root
    }

    override fun onDestroyView() {
        // Sets the pre-selection back to null as the view goes away, using the same call that
        // onItemClicked uses to set it.
        viewModel.setPreSelectedBridge(null)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both observers use viewLifecycleOwner, so they stop with the view and are registered
        // again in each onViewCreated without piling up duplicates.
        viewModel.viewSetupWiFiOption.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ViewModelResult.Processing -> {
                    logger.info("choose exist bridge processing")
                }
                is ViewModelResult.Success -> {
                    // Only a ChooseWifiProperty state carries a bridge list. Any other state is
                    // logged and leaves the current list untouched.
                    if (result.value is ChooseWifiOptionViewModel.ViewState.ChooseWifiProperty) {
                        adapter.updateSettingList(result.value.bridges)
                    } else {
                        logger.info("view model result type not support or used")
                    }
                }
                is ViewModelResult.Failure -> {
                    logger.error("get user bridge failure")
                }
            }
        }

        viewModel.preSelectedBridge.observe(viewLifecycleOwner) { result ->
            when (result) {
                is ViewModelResult.Processing -> {
                    logger.info("get user selected bridge processing")
                }
                is ViewModelResult.Success -> {
                    // A null value is only logged, so the button keeps its previous state. A
                    // PreSelectBridge whose bridge is null is what disables it.
                    result.value?.let {
                        updateContinueButton(it)
                    } ?: run {
                        logger.info("view model result type not support or used")
                    }
                }
                is ViewModelResult.Failure -> {
                    logger.error("get user selected bridge failure")
                }
            }
        }
    }

    /**
     * Each non-null bridge installs a new click listener, so pressing continue reports the most
     * recently pre-selected bridge.
     */
    private fun updateContinueButton(value: ChooseWifiOptionViewModel.ViewState.PreSelectBridge) {
        value.bridge?.let { bridge ->
            mViewBinding.continueButton.isEnabled = true
            mViewBinding.continueButton.setOnClickListener {
                viewModel.selectedBridgeResult(bridge)
            }
        } ?: run {
            mViewBinding.continueButton.isEnabled = false
        }
    }

    /**
     * The button is not changed here. It updates when the view model publishes the new
     * pre-selection to the observer in onViewCreated.
     */
    override fun onItemClicked(bridge: Bridge) {
        viewModel.setPreSelectedBridge(bridge)
    }
}
