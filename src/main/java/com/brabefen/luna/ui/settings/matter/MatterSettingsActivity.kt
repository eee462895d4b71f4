/*
 * Hosts a four-route Compose navigation graph over one MatterViewModel, built through a Hilt
 * assisted factory from the intent's lock id and a new ManagedLockConnection. onCreate requests
 * the commissioning info, then chooses the start route from whether the lock is commissioned. Each
 * route's screen gets the shared view model plus callbacks. These callbacks move within the graph,
 * finish the activity, or start other activities: bridge settings, a Matter app or the help page.
 */
package com.brabefen.luna.ui.settings.matter

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.settings.bridgeV2.BridgeSettingActivity
import com.brabefen.luna.ui.settings.matter.screen.ConnectToMatterAppFinalScreen
import com.brabefen.luna.ui.settings.matter.screen.ConnectToMatterAppPairingCodeScreen
import com.brabefen.luna.ui.settings.matter.screen.FabricListScreen
import com.brabefen.luna.ui.settings.matter.screen.MatterIntroductionScreen
import com.brabefen.luna.ui.settings.matter.viewmodel.MatterViewModel
import com.brabefen.luna.ui.settings.matter.viewmodel.MatterViewModelFactory
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.LoggerFactory

/**
 * A lock's Matter settings. A lock not yet in a Matter network is taken through the introduction, its pairing
 * code and the step that puts it in commissioning mode for a Matter app; a commissioned lock shows the networks
 * (fabrics) it has joined, from where it can leave Matter.
 */
@AndroidEntryPoint
class MatterSettingsActivity : ComponentActivity() {

    /**
     * The creation callback runs only when the view model is first built, and viewModels keeps the
     * view model across configuration changes. A missing lock id extra becomes an empty id.
     */
    val viewModel: MatterViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<MatterViewModelFactory> { factory ->
            factory.create(intent?.getStringExtra(EXTRA_LOCK_ID).orEmpty(), ManagedLockConnection())
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.getCommissioningInfo()
        // Chosen once. A commissioned lock opens on its fabric list; any other lock opens on the
        // introduction, which leads to the pairing code and then to the connect step.
        val startDestination = if (viewModel.lockHasBeenCommissioned()) ROUTE_FABRIC_LIST else ROUTE_INTRODUCTION
        setContent {
            val navController = rememberNavController()
            NavHost(navController = navController, startDestination = startDestination) {
                // Going to the lock settings and going back both just close the activity. Only
                // continuing stays in the graph.
                composable(ROUTE_INTRODUCTION) {
                    MatterIntroductionScreen(
                        viewModel = viewModel,
                        onContinue = { navController.navigate(ROUTE_PAIRING_CODE) },
                        onNavigateToLockSettings = { finish() },
                        onNavigateToBridgeSettings = {
                            startActivity(BridgeSettingActivity.createIntent(this@MatterSettingsActivity,
                                intent?.getStringExtra(EXTRA_LOCK_ID).orEmpty(), viewModel.getBridgeId()))
                        },
                        onBackPressed = { finish() }
                    )
                }
                // Back pops to the introduction, which is the only route that navigates here.
                composable(ROUTE_PAIRING_CODE) {
                    ConnectToMatterAppPairingCodeScreen(
                        viewModel = viewModel,
                        onBackPressed = { navController.popBackStack() },
                        onNext = { navController.navigate(ROUTE_CONNECT) }
                    )
                }
                // Entering commissioning mode finishes the activity. launchApp and the help link
                // open other activities without finishing this one.
                composable(ROUTE_CONNECT) {
                    ConnectToMatterAppFinalScreen(
                        viewModel = viewModel,
                        onBackPressed = { navController.popBackStack() },
                        onEnteredCommissioningMode = { finish() },
                        onLaunchApp = ::launchApp,
                        onGetHelp = { startActivity(viewModel.brandedUrlCreator.getBrandedIntent(Urls.MATTER_HELP)) }
                    )
                }
                // Leaving Matter closes the activity rather than returning to the introduction.
                composable(ROUTE_FABRIC_LIST) {
                    FabricListScreen(
                        viewModel = viewModel,
                        onBackPressed = { finish() },
                        onDisconnectMatterSuccess = { finish() }
                    )
                }
            }
        }
    }

    /** Opens the Matter app [packageName], or its store page when it is not installed. */
    private fun launchApp(packageName: String) {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            logger.error("No app can open $packageName", e)
        }
    }

    companion object {
        /**
         * Read twice: by the view model's creation callback and again when opening bridge
         * settings.
         */
        const val EXTRA_LOCK_ID = "lock_id"
        private const val ROUTE_INTRODUCTION = "introduction"
        private const val ROUTE_PAIRING_CODE = "pairing_code"
        private const val ROUTE_CONNECT = "connect"
        private const val ROUTE_FABRIC_LIST = "fabric_list"

        private val logger = LoggerFactory.getLogger(MatterSettingsActivity::class.java)

        @JvmStatic
        fun createIntent(context: Context, lockId: String): Intent =
            Intent(context, MatterSettingsActivity::class.java).putExtra(EXTRA_LOCK_ID, lockId)
    }
}
