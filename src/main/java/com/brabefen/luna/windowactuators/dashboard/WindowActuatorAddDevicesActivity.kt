/*
 * Shows an add-device screen for a window actuator system and starts the multi-device setup flow
 * from it. createIntent stores a house ID and a system ID as extras, and the lazy properties read
 * them back under the same keys. The screen is the only destination in an animated navigation
 * host. Choosing the manual flow opens the setup activity through resultLauncher, and the result
 * code it returns decides whether the app clears back to the keychain or simply closes this
 * activity.
 */
package com.brabefen.luna.windowactuators.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.windowactuators.dashboard.view.WAAddDeviceScreen
import com.brabefen.luna.windowactuators.navroute.WindowActuatorAddDevicesRoute
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupMultiDeviceRoute
import com.brabefen.luna.windowactuators.setup.WindowActuatorSetupMultiDeviceActivity
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WindowActuatorAddDevicesActivity : BaseActivity() {

    /**
     * Read on first use rather than at construction, when the intent may not be set yet. It falls
     * back to an empty string if the extra is missing.
     */
    private val systemId: String by lazy {
        intent.getStringExtra("wa_system_id") ?: ""
    }
    private val houseId: String by lazy {
        intent.getStringExtra("wa_house_id") ?: ""
    }

    /**
     * The launcher is registered in a property initializer, so it exists before the activity
     * starts, which the result API requires.
     */
    internal val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // 1001: the setup flow asks to clear the activity stack
            if (it.resultCode == WindowActuatorSetupMultiDeviceActivity.WINDOW_ACTUATOR_MULTI_DEVICE_SETUP_FINISH_ACTION) {
                startActivity(LunaIntents.clearActivityStackToKeychainIntent(this))
            } else {
                // Any other code, including a cancelled setup, closes this activity.
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberAnimatedNavController()
            AnimatedNavHost(
                navController = navController,
                startDestination = routeNames.getValue(WindowActuatorAddDevicesRoute.ADD_DEVICE),
            ) {
                defaultTransitionComposable(
                    route = routeNames.getValue(WindowActuatorAddDevicesRoute.ADD_DEVICE),
                ) {
                    // The manual-flow callback opens the setup activity at MULTI_DEVICE_INTRO for
                    // systemId. That activity's result then reaches the launcher callback above.
                    WAAddDeviceScreen(
                        navController = navController,
                        navigateToManualFlow = {
                            resultLauncher.launch(
                                WindowActuatorSetupMultiDeviceActivity.createIntent(
                                    this@WindowActuatorAddDevicesActivity,
                                    systemId,
                                    WindowActuatorSetupMultiDeviceRoute.MULTI_DEVICE_INTRO
                                )
                            )
                        },
                        finishActivity = { finish() }
                    )
                }
            }
        }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(WindowActuatorAddDevicesActivity::class.java.simpleName)

        /**
         * @param systemId - defines in which system we need to add devices to
         */
        @JvmStatic
        fun createIntent(context: Context?, houseId: String, systemId: String): Intent {
            // These keys must match the ones read by systemId and houseId. Note that houseId comes
            // before systemId in the parameters.
            return Intent(context, WindowActuatorAddDevicesActivity::class.java)
                .putExtra("wa_house_id", houseId)
                .putExtra("wa_system_id", systemId)
        }

        /**
         * Because of withDefault, getValue returns "ADD_DEVICE" for any route not in the map
         * instead of throwing.
         */
        private val routeNames: Map<WindowActuatorAddDevicesRoute, String> = hashMapOf(
            WindowActuatorAddDevicesRoute.ADD_DEVICE to "ADD_DEVICE"
        ).withDefault { "ADD_DEVICE" }
    }
}
