/*
 * Debug settings screen that shows and edits a few flags held by DebugViewModel, and can upload
 * zipped logs. onCreate starts collecting the view model's uiState, asks it to load data, and
 * wires two switches and a clear button to companion helpers that call the view model's save and
 * clear methods. UiStateRenderer turns each ViewState into visibility, text and checked states. It
 * shares the switchesInitialized flag with the activity, so the switches are written only once.
 * postLogs zips the logs off the main thread, then hands either the upload's return value or a
 * failure to postLogsResult.
 */
package com.brabefen.luna.ui.settings.debug

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.ui.settings.debug.DebugViewModel.ViewState
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.logging.LogUtil
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

@AndroidEntryPoint
class DebugActivity : BaseActionBarActivity(), LogsUploadProvider {

    /**
     * Created with the activity instance; within this class only postLogs uses it.
     */
    val apiClient = BrabeFenAPIClientWrapper(BrabeFenUtils.getBrabeFenAPI())

    private val viewModel: DebugViewModel by viewModels()

    /**
     * A field of the activity, so a recreated activity starts at false again and reloads the
     * switches from the next Success state.
     */
    private var switchesInitialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleScope.launch {
            // The block is cancelled when the activity drops below STARTED and runs again on the
            // next start. Each run builds a new UiStateRenderer, but the one-time switch guard
            // lives on the activity and survives this.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.uiState.collect(UiStateRenderer(this@DebugActivity))
            }
        }

        // Called after collection is set up; the loaded values reach the screen through uiState.
        viewModel.getDebugModeData()

        binding.debugEnableUpgradeVersion.setOnCheckedChangeListener { _, isChecked ->
            onUpgradeCheckChanged(this, isChecked)
        }

        binding.disableAccountSetupV2.setOnCheckedChangeListener { _, isChecked ->
            onAccountSetupV2Changed(this, isChecked)
        }

        binding.clearFirmwareUpdateIgnoreListButton.setOnClickListener { _ ->
            onClearIgnoreListClicked(this)
        }
    }

    override fun postLogs(context: Context?) {
        // The IO dispatcher keeps the zipping off the main thread, and the work is tied to
        // lifecycleScope.
        lifecycleScope.launch(Dispatchers.IO) {
            val zippedLogsFile = LogUtil.getZippedLogs(context)

            // The upload call and postLogsResult both run on the main dispatcher.
            withContext(Dispatchers.Main) {
                if (zippedLogsFile != null) {
                    apiClient
                        .uploadLogs(zippedLogsFile)
                        .also(::postLogsResult)
                } else {
                    // A null zip becomes a Failure, so postLogsResult is the single place both
                    // outcomes are reported.
                    postLogsResult(
                        AuResult.Failure(
                            Exception(
                                "Could not create the zip version of the log file"
                            )
                        )
                    )
                }
            }
        }
    }

    /**
     * Passed directly to collect; it keeps the activity to reach its binding and
     * switchesInitialized.
     */
    private class UiStateRenderer(private val activity: DebugActivity) :
        FlowCollector<ViewState> {

        override suspend fun emit(value: ViewState) {
            renderState(value)
        }

        private suspend fun renderState(state: ViewState) {
            when (state) {
                is ViewState.Init -> {
                    // Init hides all four controls until the data has loaded.
                    activity.binding.apply {
                        debugEnableUpgradeVersion.visibility = View.GONE
                        disableAccountSetupV2.visibility = View.GONE
                        clearFirmwareUpdateIgnoreListButton.visibility = View.GONE
                        currentFirmwareUpdateIgnoreList.visibility = View.GONE
                    }
                }
                is ViewState.Success -> {
                    activity.binding.apply {
                        debugEnableUpgradeVersion.visibility = View.VISIBLE
                        disableAccountSetupV2.visibility = View.VISIBLE
                        // Setting isChecked fires the listeners registered in onCreate when the
                        // value changes, so the first render also passes the loaded values to the
                        // view model's save methods. Later renders keep the user's choices.
                        if (!activity.switchesInitialized) {
                            debugEnableUpgradeVersion.isChecked = state.upgradeCheckMode
                            disableAccountSetupV2.isChecked = state.accountSetupV2Disabled
                            activity.switchesInitialized = true
                        }
                        currentFirmwareUpdateIgnoreList.text = state.firmwareUpdateIgnoreList
                        // For example, null or "" gives GONE for both the label and the button,
                        // while any non-empty list shows both. The text is set either way.
                        val clearIgnoreListVisibility =
                            if (state.firmwareUpdateIgnoreList.isNullOrEmpty()) View.GONE else View.VISIBLE
                        clearFirmwareUpdateIgnoreListButton.visibility = clearIgnoreListVisibility
                        currentFirmwareUpdateIgnoreList.visibility = clearIgnoreListVisibility
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Each helper takes the activity because the companion has no instance of its own and must
         * reach the private viewModel through it.
         */
        private fun onUpgradeCheckChanged(activity: DebugActivity, isChecked: Boolean) {
            activity.viewModel.saveUpgradeCheckMode(isChecked)
        }

        private fun onAccountSetupV2Changed(activity: DebugActivity, isChecked: Boolean) {
            activity.viewModel.saveAccountSetupV2DisabledFlag(isChecked)
        }

        private fun onClearIgnoreListClicked(activity: DebugActivity) {
            activity.viewModel.clearFirmwareUpdateIgnoreList()
        }
    }
}
