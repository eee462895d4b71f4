/*
 * Hosts the Wi-Fi option choice for one lock, identified by an id passed in the launch intent. It
 * watches the view model's result stream and shows a spinner while work is processing. A
 * ChooseWifiProperty state loads the navigation graph, and terminal states send a result code back
 * to the caller and finish the activity. The nav controller must be assigned before the observer
 * is registered, because rendering a state uses it.
 */
package com.brabefen.luna.ui.setup.chooseWifi

import com.brabefen.luna.framework.BaseActivity
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityChooseWifiOptionBinding
import com.brabefen.luna.ui.setup.chooseWifi.model.ChooseWifiAction
import com.brabefen.luna.ui.setup.chooseWifi.viewmodel.ChooseWifiOptionViewModel
import com.brabefen.luna.ui.setup.chooseWifi.viewmodel.ChooseWifiOptionViewModel.ViewState
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Deprecated("This is old UI version", ReplaceWith("LockSelectWifiOptionActivity"))
@AndroidEntryPoint
class ChooseWifiOptionActivity : BaseActivity() {
    private val viewModel by viewModels<ChooseWifiOptionViewModel>()

    private lateinit var binding: ActivityChooseWifiOptionBinding

    /**
     * Read lazily from the key that createIntent writes; it is null when the activity is started
     * without that extra.
     */
    private val lockId: String? by lazy {
        intent.extras?.getString(
            "com.brabefen.lock_extras_key"
        )
    }

    private lateinit var navController: NavController

    /**
     * Only three ViewState subtypes are acted on and any other is just logged. The nav host gets
     * its graph only when ChooseWifiProperty arrives, so its fragments start at that point and not
     * at launch.
     */
    private fun renderViewState(vs: ViewState) {
        if (vs is ViewState.ChooseWifiProperty) {
            binding.loadingProgress.visibility = View.GONE
            navController.setGraph(
                R.navigation.graph_choose_wifi
            )

        } else if (vs is ViewState.SelectedBridgeResult) {
            // Returns the chosen bridge's serial and id under this class's extra keys, so the
            // caller can continue setup with that bridge.
            setResult(
                START_EXISTING_BRIDGE_SETUP,
                Intent().putExtra(BRIDGE_SERIALNUMBER, vs.bridge.serial)
                    .putExtra(BRIDGE_ID, vs.bridge.id)
            )
            finish()
        } else if (vs is ViewState.ChooseWifiNextAction) {
            handleNextAction(vs.action)
        } else {
            logger.info("view model result type not support or used")
        }
    }

    /**
     * A Success value is cast straight to ViewState, so any other payload type would throw here. A
     * Failure finishes without calling setResult, so the caller receives Android's default
     * cancelled result.
     */
    private fun handleViewModelResult(viewModelResult: ViewModelResult<*>) {
        if (viewModelResult is ViewModelResult.Processing) {
            binding.loadingProgress.visibility = View.VISIBLE
        } else if (viewModelResult is ViewModelResult.Success) {
            renderViewState(viewModelResult.value as ViewState)
        } else if (viewModelResult is ViewModelResult.Failure) {
            logger.error("get user bridge failure")
            finish()
        }
    }

    /**
     * Each action maps to exactly one result code and always finishes the activity. Only
     * START_EXIST_BRIDGE_AND_HUB carries data back: the lock id under LOCK_ID.
     */
    private fun handleNextAction(action: ChooseWifiAction) {
        when (action) {
            ChooseWifiAction.SETUP_INTEGRATED_WIFI -> setResult(SETUP_INTEGRATED_WIFI)
            ChooseWifiAction.START_BRIDGE_SETUP -> setResult(START_NEW_BRIDGE_SETUP)
            ChooseWifiAction.START_EXIST_BRIDGE_AND_HUB -> setResult(
                START_EXIST_BRIDGE_AND_HUB,
                Intent().putExtra(LOCK_ID, lockId)
            )

            ChooseWifiAction.FINISH_PAGE -> setResult(FINISH_PAGE)
        }
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChooseWifiOptionBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The view is inflated first so that layout is in place either way. When the id is
        // missing, the activity finishes before the controller or observer is set up, so
        // renderViewState never meets an uninitialised navController.
        if (lockId == null) {
            logger.error("lock id is null")
            finish()
        } else {
            navController = Navigation.findNavController(this, R.id.host_fragment_activity_choose_wifi)
            // Registered only after navController is assigned, because a delivered
            // ChooseWifiProperty state calls setGraph on it.
            viewModel.viewSetupWiFiOption.observe(this) { handleViewModelResult(it) }
            binding.wifiSetupHeaderToolbar.setNavigationOnClickListener { onPerformBackPress() }
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ChooseWifiOptionActivity::class.java)

        // resultCode of activity
        const val FINISH_PAGE = 1004
        const val SETUP_INTEGRATED_WIFI = 1001
        const val START_NEW_BRIDGE_SETUP = 1002
        const val START_EXIST_BRIDGE_AND_HUB = 1003
        /**
         * The codes run from 1001 to 1005 and are all distinct, so the caller can branch on the
         * result code alone. This one is paired with the bridge extras.
         */
        const val START_EXISTING_BRIDGE_SETUP = 1005

        /**
         * Written by createIntent as a boolean extra; nothing in this class reads it back.
         */
        const val WIFI_SETUP_LAUNCHED_FROM_SETTINGS = "wifi_setup_launched_from_settings"
        const val BRIDGE_SERIALNUMBER = "ChooseWifiOptionActivity:bridgeSerialNumber"
        const val BRIDGE_ID = "ChooseWifiOptionActivity:bridgeID"
        const val LOCK_ID = "ChooseWifiOptionActivity:lockID"

        /**
         * Builds the launch intent, storing lockID under the key that the lazy lockId reads.
         * Without the default argument it records false.
         */
        @JvmStatic
        fun createIntent(
            activity: Activity,
            lockID: String,
            launchedFromSettings: Boolean = false
        ): Intent {
            return Intent(activity, ChooseWifiOptionActivity::class.java).apply {
                putExtra("com.brabefen.lock_extras_key", lockID)
                putExtra(WIFI_SETUP_LAUNCHED_FROM_SETTINGS, launchedFromSettings)
            }
        }
    }
}
