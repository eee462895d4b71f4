package com.brabefen.luna.windowactuators.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.navigation.navArgument
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.windowactuators.navroute.WADeviceSettingsRoute
import com.brabefen.luna.windowactuators.settings.view.WADevicesSettingsScreen
import com.brabefen.luna.windowactuators.settings.view.WARemoteSettingsScreen
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint

/**
 * The settings of a window actuator system's devices: the list of its hub, remotes and actuators,
 * and the settings of the device the intent names, opened on the route the intent gives.
 */
@AndroidEntryPoint
class WADeviceSettingsActivity : ComponentActivity() {

    private val systemId: String by lazy { intent?.getStringExtra(SYSTEM_ID) ?: "" }
    private val houseId: String by lazy { intent?.getStringExtra(HOUSE_ID) ?: "" }
    private val deviceId: String by lazy { intent?.getStringExtra(DEVICE_ID) ?: "" }
    private val targetRoute: WADeviceSettingsRoute by lazy {
        intent?.getSerializableExtra(TARGET_ROUTE) as? WADeviceSettingsRoute ?: WADeviceSettingsRoute.WA_SETTINGS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberAnimatedNavController()
            // The settings view models read the system and house from their page's arguments.
            val systemArguments = listOf(
                navArgument(SYSTEM_ID) { defaultValue = systemId },
                navArgument(HOUSE_ID) { defaultValue = houseId },
            )
            val deviceArguments = systemArguments + navArgument(DEVICE_ID) { defaultValue = deviceId }
            // The page of the device the intent names, where it is in the graph; else the system's devices.
            val remoteSettings = routesMap.getValue(WADeviceSettingsRoute.REMOTE_SETTINGS)
            val start = if (targetRoute == WADeviceSettingsRoute.REMOTE_SETTINGS) remoteSettings else DEVICE_SETTINGS
            AnimatedNavHost(navController = navController, startDestination = start) {
                defaultTransitionComposable(DEVICE_SETTINGS, arguments = systemArguments) {
                    WADevicesSettingsScreen(
                        systemId = systemId,
                        value = window.statusBarColor,
                        controller = navController,
                        onBack = { finish() },
                    )
                }
                defaultTransitionComposable(remoteSettings, arguments = deviceArguments) {
                    WARemoteSettingsScreen(
                        controller = navController,
                        deviceId = systemId,
                        remoteId = it.arguments?.getString(DEVICE_ID).orEmpty(),
                        onBack = { finish() },
                        onIntent = { intent -> startActivity(intent) },
                    )
                }
            }
        }
    }

    companion object {
        private const val SYSTEM_ID = "wa_system_id"
        private const val HOUSE_ID = "wa_house_id"
        private const val DEVICE_ID = "wa_device_id"
        private const val TARGET_ROUTE = "wa_target_route"
        private const val DEVICE_SETTINGS = "DEVICE_SETTINGS"

        /** The route pattern of each settings page, as the settings screens navigate to it. */
        val routesMap: Map<WADeviceSettingsRoute, String> = hashMapOf(
            WADeviceSettingsRoute.WA_SETTINGS to "WA_SETTINGS/{$DEVICE_ID}",
            WADeviceSettingsRoute.REMOTE_SETTINGS to "REMOTE_SETTINGS/{$DEVICE_ID}",
            WADeviceSettingsRoute.HUB_SETTINGS to "HUB_SETTINGS/{$DEVICE_ID}",
            WADeviceSettingsRoute.DEVICE_LOCATION to "DEVICE_LOCATION/{$DEVICE_ID}/{wa_device_type}?wa_location_id={wa_location_id}&wa_location_name={wa_location_name}",
        ).withDefault { DEVICE_SETTINGS }

        /** The system and house also reach the settings view models, as the activity's default arguments. */
        @JvmStatic
        fun createIntent(
            context: Context?,
            systemId: String,
            houseId: String,
            deviceId: String,
            targetRoute: WADeviceSettingsRoute,
        ): Intent = Intent(context, WADeviceSettingsActivity::class.java)
            .putExtra(SYSTEM_ID, systemId)
            .putExtra(HOUSE_ID, houseId)
            .putExtra(DEVICE_ID, deviceId)
            .putExtra(TARGET_ROUTE, targetRoute)
    }
}
