/*
 * Hosts the wifi setup choice screen for one lock, whose id it reads from the launching intent,
 * and turns view model states into navigation or a finished result. onCreate stores the lock id
 * before it touches the view model, because the view model factory reads it. Loaded options set
 * the navigation graph; picking an existing bridge moves within that graph. Other picks close the
 * activity with a result code, and a chosen bridge's serial and ID travel back in the result
 * intent.
 */
package com.brabefen.luna.ui.setup.chooseWifi.version2.view

import base.LunaBaseActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.brabefen.luna.R
import com.brabefen.luna.databinding.ActivityChooseWifiOptionsV2Binding
import com.brabefen.luna.model.chooseWifiOptionsModel.ChooseWifiOptionsModel
import com.brabefen.luna.ui.setup.chooseWifi.version2.viewModel.ChooseWifiOptionsV2ViewModel
import com.brabefen.luna.ui.setup.chooseWifi.version2.viewModel.ChooseWifiOptionsV2ViewModelFactory
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class ChooseWifiOptionsActivityV2 : LunaBaseActivity() {

    /**
     * The extras producer runs only on first access, so it reads lockId at that moment; lockId
     * must be set before anything reads viewModel.
     */
    val viewModel: ChooseWifiOptionsV2ViewModel by viewModels(extrasProducer = { buildExtras() })

    // Hands the current lock id to the assisted view model factory
    private fun buildExtras(): CreationExtras {
        val defaultExtras = defaultViewModelCreationExtras
        return defaultExtras.withCreationCallback<ChooseWifiOptionsV2ViewModelFactory> { factory -> factory.create(lockId) }
    }

    /**
     * Stays null until onCreate reads it from the intent, and is passed on in both navigation
     * argument sets below.
     */
    var lockId: String? = null

    /**
     * The lookup runs on every access and finds nothing until the layout holding nav_host_fragment
     * is set as content.
     */
    private val navHostFragment: NavHostFragment?
        get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment?
    lateinit var navController: NavController

    companion object {

        private val LOGGER = LoggerFactory.getLogger(ChooseWifiOptionsActivityV2::class.java)
        /**
         * createInstance stores the lock id under this key and onCreate reads it back.
         */
        private const val LOCK_ID_KEY = "com.brabefen.lock_extras_key"
        const val CHOOSE_WI_OPTIONS_IDENTIFIER = "Choose_wifi_options"

        /**
         * Result codes that handleViewState passes to setResult so the caller can tell which setup
         * path was picked.
         */
        const val SETUP_INTEGRATED_WIFI = 1001
        const val START_NEW_BRIDGE_SETUP = 1002
        const val START_EXISTING_BRIDGE_SETUP = 1003
        const val FINISH_PAGE = 1004

        /**
         * Keys in the result intent sent back for BridgeSelected.
         */
        const val BRIDGE_SERIALNUMBER = "ChooseWifiOptionActivity:bridgeSerialNumber"
        const val BRIDGE_ID = "ChooseWifiOptionActivity:bridgeID"

        /**
         * Starting through this puts the lock id into the intent; without it onCreate finishes or
         * never observes.
         */
        fun createInstance(context: Context, lockId: String): Intent {
            return Intent(context, ChooseWifiOptionsActivityV2::class.java)
                .putExtra(LOCK_ID_KEY, lockId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityChooseWifiOptionsV2Binding.inflate(layoutInflater)
        binding.wifiSetupHeaderToolbar.setNavigationOnClickListener {
            handleBackPress(it)
        }
        setContentView(binding.root)
        // This has to follow setContentView, since the nav host fragment comes from that layout;
        // the cast throws if it is missing.
        navController = (navHostFragment as NavHostFragment).navController
        // With no extras at all, neither branch runs: nothing is observed and the activity neither
        // navigates nor finishes.
        intent?.extras?.let { bundle ->
            lockId = bundle.getString(LOCK_ID_KEY)
            if (lockId.isNullOrEmpty()) {
                LOGGER.error("lock id is null")
                finish()
            } else {
                // This is the first read of viewModel, so the factory gets the lockId set two
                // lines up.
                viewModel.viewStateLiveData.observe(this) { viewState -> handleViewState(viewState) }
            }
        }
    }

    private fun handleBackPress(view: View?) {
        onPerformBackPress()
    }

    /**
     * Success and existing bridge states navigate inside this activity, failure only logs and
     * leaves the screen as it is, and the rest end the activity.
     */
    private fun handleViewState(viewState: ChooseWifiOptionsV2ViewModel.ViewState) {
        when (viewState) {
            is ChooseWifiOptionsV2ViewModel.ViewState.ApiSuccess -> {
                navigateToWifiOptions(viewState.chooseWifiOptionsModel)
            }

            is ChooseWifiOptionsV2ViewModel.ViewState.ApiFailed -> {
                LOGGER.error("Error fetching data from ChooseOptionsModel due to ${viewState.error}")
            }

            is ChooseWifiOptionsV2ViewModel.ViewState.NewConnectClicked -> {
                setResult(START_NEW_BRIDGE_SETUP)
                finish()
            }
            is ChooseWifiOptionsV2ViewModel.ViewState.NewYaleModuleClicked -> {
                setResult(SETUP_INTEGRATED_WIFI)
                finish()
            }
            is ChooseWifiOptionsV2ViewModel.ViewState.ExistingBridgeClicked -> {
                navigateToExistingBridgeList(viewState.chooseWifiOptionsModel)
            }

            is ChooseWifiOptionsV2ViewModel.ViewState.ErrorLockIdNull -> {
                LOGGER.error("The Lock id is null in something is wrong ")
                finish()
            }

            is ChooseWifiOptionsV2ViewModel.ViewState.BridgeSelected -> {
                val avrIntent =
                    Intent()
                        .putExtra(BRIDGE_SERIALNUMBER, viewState.bridge.serial)
                        .putExtra(BRIDGE_ID, viewState.bridge.ID)

                setResult(START_EXISTING_BRIDGE_SETUP, avrIntent)
                finish()
            }
        }
    }

    fun navigateToWifiOptions(chooseWifiOptionsModel: ChooseWifiOptionsModel) {
        val graphId = R.navigation.nav_graph_wifi_options_version2
        val navArgs = ChooseWifiOptionFragmentV2Args.Builder(
            chooseWifiOptionsModel,
            lockId
        ).build().toBundle()

        // Setting the graph replaces any current one and opens its start destination with these
        // arguments.
        this.navController.setGraph(graphId, navArgs)
    }

    fun navigateToExistingBridgeList(chooseWifiOptionsModel: ChooseWifiOptionsModel) {
        // The action belongs to the options fragment, so the graph set by navigateToWifiOptions
        // should be showing when this runs.
        val action =
            ChooseWifiOptionFragmentV2Directions.actionChooseWifiSetupBridgeToChooseExistBridgeList(
                chooseWifiOptionsModel,
                lockId
            )
        this.navController.navigate(action)
    }
}
