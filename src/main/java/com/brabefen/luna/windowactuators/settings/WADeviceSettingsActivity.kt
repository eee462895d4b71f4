/*
 * Builds one activity's navigation graph of window actuator settings pages and picks the first
 * page to open from its intent. The system, house and device ids and the target route are read
 * lazily from the extras that createIntent writes. The ids also become default values of the
 * pages' navigation arguments, so the first page gets the intent's device even though its route
 * still holds a placeholder. Pages opened later take their ids and types from the route strings
 * the screens build, which must match the patterns and argument names declared here. A factory
 * reset ends the activity with RESULT_OK.
 */
package com.brabefen.luna.windowactuators.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.navArgument
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.utils.decodeBase64Url
import com.brabefen.luna.windowactuators.navroute.WADeviceSettingsRoute
import com.brabefen.luna.windowactuators.ota.WaOtaUpdateActivity
import com.brabefen.luna.windowactuators.settings.view.WAActuatorSettingsScreen
import com.brabefen.luna.windowactuators.settings.view.WACreateCustomLocationScreen
import com.brabefen.luna.windowactuators.settings.view.WADeviceLocationScreen
import com.brabefen.luna.windowactuators.settings.view.WADevicesSettingsScreen
import com.brabefen.luna.windowactuators.settings.view.WADisconnectDeviceScreen
import com.brabefen.luna.windowactuators.settings.view.WAFactoryResetScreen
import com.brabefen.luna.windowactuators.settings.view.WAEditDeviceNameScreen
import com.brabefen.luna.windowactuators.settings.view.WAHubSettingsScreen
import com.brabefen.luna.windowactuators.settings.view.WANetworkSettingsScreen
import com.brabefen.luna.windowactuators.settings.view.WARemoteSettingsScreen
import com.brabefen.luna.windowactuators.wifiswitch.WaWifiSwitchActivity
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint

/**
 * The settings of a window actuator system's devices: the list of its hub, remotes and actuators,
 * and the settings of the device the intent names, opened on the route the intent gives (the
 * actuators' route without a device opens the list).
 */
@AndroidEntryPoint
class WADeviceSettingsActivity : ComponentActivity() {

    /**
     * Read once, on first use, from the extras that createIntent puts. A missing extra or a null
     * intent gives an empty string, which the nav arguments then carry as their default.
     */
    private val systemId: String by lazy { intent?.getStringExtra(SYSTEM_ID) ?: "" }
    private val houseId: String by lazy { intent?.getStringExtra(HOUSE_ID) ?: "" }
    /**
     * Empty when createIntent got no device. With the WA_SETTINGS route, an empty id opens the
     * device list instead of one actuator's page.
     */
    private val deviceId: String by lazy { intent?.getStringExtra(DEVICE_ID) ?: "" }
    /**
     * The extra is accepted only if it casts to WADeviceSettingsRoute. A missing extra or any
     * other type falls back to WA_SETTINGS, which, with no device id, means the device list.
     */
    private val targetRoute: WADeviceSettingsRoute by lazy {
        intent?.getSerializableExtra(TARGET_ROUTE) as? WADeviceSettingsRoute ?: WADeviceSettingsRoute.WA_SETTINGS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every page below is built inside this one Compose tree, so all pages share the same
        // controller and the lazily read intent values.
        setContent {
            // Remembered across recompositions, so the back stack survives redraws. Every screen
            // gets this controller so they can navigate to each other's routes.
            val navController = rememberAnimatedNavController()
            // The settings view models read the system and house from their page's arguments.
            val systemArguments = listOf(
                navArgument(SYSTEM_ID) { defaultValue = systemId },
                navArgument(HOUSE_ID) { defaultValue = houseId },
            )
            // The start page's route still contains the {wa_device_id} placeholder, so this
            // default supplies the intent's device id. For example, REMOTE_SETTINGS with device
            // "r7" opens the remote page for "r7". Pages opened later by route get the id from the
            // route string instead.
            val deviceArguments = systemArguments + navArgument(DEVICE_ID) { defaultValue = deviceId }
            // The device type is nullable with a null default, so a route that leaves the type out
            // still matches and gives null here.
            val typedArguments = deviceArguments + navArgument(DEVICE_TYPE) { nullable = true; defaultValue = null }
            // The page of the device the intent names, where it is in the graph; else the system's devices.
            val remoteSettings = routesMap.getValue(WADeviceSettingsRoute.REMOTE_SETTINGS)
            val hubSettings = routesMap.getValue(WADeviceSettingsRoute.HUB_SETTINGS)
            val actuatorSettings = routesMap.getValue(WADeviceSettingsRoute.WA_SETTINGS)
            // For example, REMOTE_SETTINGS opens "REMOTE_SETTINGS/{wa_device_id}" and HUB_SETTINGS
            // opens the hub pattern. WA_SETTINGS opens the actuator page only when a device id was
            // given. Any other route, such as DEVICE_LOCATION, falls back to the device list.
            val start = when (targetRoute) {
                WADeviceSettingsRoute.REMOTE_SETTINGS -> remoteSettings
                WADeviceSettingsRoute.HUB_SETTINGS -> hubSettings
                WADeviceSettingsRoute.WA_SETTINGS -> if (deviceId.isEmpty()) DEVICE_SETTINGS else actuatorSettings
                else -> DEVICE_SETTINGS
            }
            // Each destination is registered through defaultTransitionComposable with a route
            // pattern. A screen's navigate call reaches a page only if its string fits one of
            // these patterns.
            AnimatedNavHost(navController = navController, startDestination = start) {
                // The list page needs only the system and house, so it declares no device
                // argument. The status bar colour is handed over as the banner's background.
                defaultTransitionComposable(DEVICE_SETTINGS, arguments = systemArguments) {
                    WADevicesSettingsScreen(
                        systemId = systemId,
                        value = window.statusBarColor,
                        controller = navController,
                        onBack = { finish() },
                    )
                }
                // The remote screen gets the system id as its deviceId and the remote's id from
                // the route. Intents that the screen builds are started by this activity.
                defaultTransitionComposable(remoteSettings, arguments = deviceArguments) {
                    WARemoteSettingsScreen(
                        controller = navController,
                        deviceId = systemId,
                        remoteId = it.arguments?.getString(DEVICE_ID).orEmpty(),
                        onBack = { finish() },
                        onIntent = { intent -> startActivity(intent) },
                    )
                }
                // The actuator is looked up by this id in the system's device list. An empty id
                // finds no actuator and leaves the page with only the id.
                defaultTransitionComposable(actuatorSettings, arguments = deviceArguments) {
                    WAActuatorSettingsScreen(
                        controller = navController,
                        actuatorId = it.arguments?.getString(DEVICE_ID).orEmpty(),
                        onBack = { finish() },
                    )
                }
                // The hub's page: the screen takes the system as its device and the hub as its device name.
                defaultTransitionComposable(hubSettings, arguments = deviceArguments) {
                    WAHubSettingsScreen(
                        controller = navController,
                        deviceId = systemId,
                        deviceName = it.arguments?.getString(DEVICE_ID).orEmpty(),
                        onBack = { finish() },
                        onIntent = { intent -> startActivity(intent) },
                    )
                }
                // The type arrives as a server string and is parsed with AAEDeviceType.fromString,
                // or is null when absent. Switching Wi-Fi opens WaWifiSwitchActivity with the
                // system, serial number, MAC address and network that the screen passes back.
                defaultTransitionComposable("NETWORK_SETTINGS/{$DEVICE_ID}/{$DEVICE_TYPE}", arguments = typedArguments) {
                    WANetworkSettingsScreen(
                        controller = navController,
                        wifiName = systemId,
                        wifiDeviceId = it.arguments?.getString(DEVICE_ID),
                        deviceType = it.arguments?.getString(DEVICE_TYPE)?.let { type -> AAEDeviceType.fromString(type) },
                        onGotoWifiSwitch = { system, serialNumber, macAddress, network ->
                            startActivity(WaWifiSwitchActivity.createIntent(this@WADeviceSettingsActivity, system, serialNumber, macAddress, network))
                        },
                    )
                }
                // The current name travels Base64-URL encoded in the optional query argument,
                // which stops characters such as "/" or "&" in a name from breaking the route. It
                // is decoded here, and a missing argument gives null.
                defaultTransitionComposable(
                    "DEVICE_NAME_SETTINGS/{$DEVICE_ID}/{$DEVICE_TYPE}?$DEVICE_NAME_BASE64={$DEVICE_NAME_BASE64}",
                    arguments = typedArguments + navArgument(DEVICE_NAME_BASE64) { nullable = true; defaultValue = null },
                ) {
                    WAEditDeviceNameScreen(
                        systemId = systemId,
                        deviceId = it.arguments?.getString(DEVICE_ID).orEmpty(),
                        deviceType = AAEDeviceType.fromString(it.arguments?.getString(DEVICE_TYPE).orEmpty()),
                        controller = navController,
                        topBarTitleResId = R.string.device_name_title,
                        initialDeviceName = it.arguments?.getString(DEVICE_NAME_BASE64)?.decodeBase64Url(),
                    )
                }
                // The location id and name are optional query arguments, so the page can open with
                // or without a current location.
                defaultTransitionComposable(
                    routesMap.getValue(WADeviceSettingsRoute.DEVICE_LOCATION),
                    arguments = typedArguments + listOf(
                        navArgument(LOCATION_ID) { nullable = true; defaultValue = null },
                        navArgument(LOCATION_NAME) { nullable = true; defaultValue = null },
                    ),
                ) {
                    // A location object is built only when an id is present. An id without a name
                    // gets an empty name, and a name without an id is ignored.
                    val locationId = it.arguments?.getString(LOCATION_ID)
                    WADeviceLocationScreen(
                        houseId = houseId,
                        systemId = systemId,
                        deviceId = it.arguments?.getString(DEVICE_ID).orEmpty(),
                        deviceType = AAEDeviceType.fromString(it.arguments?.getString(DEVICE_TYPE).orEmpty()),
                        controller = navController,
                        bannerColor = window.statusBarColor,
                        location = locationId?.let { id -> UniversalDeviceLocation(id, it.arguments?.getString(LOCATION_NAME).orEmpty()) },
                        onErrorClose = { navController.popBackStack() },
                    )
                }
                // A new location of the house, handed back to the location page that opened it.
                defaultTransitionComposable(CREATE_CUSTOM_LOCATION, arguments = systemArguments) {
                    WACreateCustomLocationScreen(houseId = houseId, controller = navController)
                }
                // The device name is an optional, URI-encoded query argument. A missing name
                // reaches the screen as null.
                defaultTransitionComposable(
                    "DISCONNECT_DEVICE/{$DEVICE_ID}/{$DEVICE_TYPE}?$DEVICE_NAME={$DEVICE_NAME}",
                    arguments = typedArguments + navArgument(DEVICE_NAME) { nullable = true; defaultValue = null },
                ) {
                    WADisconnectDeviceScreen(
                        navBgColor = window.statusBarColor,
                        deviceId = it.arguments?.getString(DEVICE_ID).orEmpty(),
                        deviceType = AAEDeviceType.fromString(it.arguments?.getString(DEVICE_TYPE).orEmpty()),
                        deviceName = it.arguments?.getString(DEVICE_NAME),
                        controller = navController,
                        onFallbackWeb = { intent -> startActivity(intent) },
                    )
                }
                // The hub's factory reset takes the system away: the settings are left either way.
                defaultTransitionComposable("FACTORY_RESET/{$DEVICE_ID}", arguments = deviceArguments) {
                    // Both outcomes set RESULT_OK before finishing, so the caller cannot tell
                    // own-house from not-own-house resets by the result code.
                    WAFactoryResetScreen(
                        controller = navController,
                        color = window.statusBarColor,
                        productName = it.arguments?.getString(DEVICE_ID).orEmpty(),
                        onOwnHouse = { setResult(RESULT_OK); finish() },
                        onNotOwnHouse = { setResult(RESULT_OK); finish() },
                    )
                }
                // A device's firmware is the system's firmware update flow.
                defaultTransitionComposable("FIRMWARE_VERSION/{$DEVICE_ID}/{$DEVICE_TYPE}", arguments = typedArguments) {
                    // Keyed on Unit, so the update activity starts once each time this page enters
                    // composition. Popping the page straight away means Back from the update
                    // returns to the page that opened it. The system id is passed, not the route's
                    // device id.
                    LaunchedEffect(Unit) {
                        startActivity(WaOtaUpdateActivity.createIntent(this@WADeviceSettingsActivity, systemId))
                        navController.popBackStack()
                    }
                }
            }
        }
    }

    /**
     * These keys name both the intent extras and the navigation arguments. The screens also build
     * routes with the literal query names "wa_device_name_base64", "wa_device_name",
     * "wa_location_id" and "wa_location_name". Renaming one here without changing those literals
     * stops the argument from reaching its page.
     */
    companion object {
        private const val SYSTEM_ID = "wa_system_id"
        private const val HOUSE_ID = "wa_house_id"
        private const val DEVICE_ID = "wa_device_id"
        private const val TARGET_ROUTE = "wa_target_route"
        private const val DEVICE_TYPE = "wa_device_type"
        private const val DEVICE_NAME_BASE64 = "wa_device_name_base64"
        private const val DEVICE_NAME = "wa_device_name"
        private const val LOCATION_ID = "wa_location_id"
        private const val LOCATION_NAME = "wa_location_name"
        /**
         * Has no placeholders, so it is the only start page that needs no device. It is also the
         * value routesMap gives for any route it lacks.
         */
        private const val DEVICE_SETTINGS = "DEVICE_SETTINGS"
        private const val CREATE_CUSTOM_LOCATION = "CREATE_CUSTOM_LOCATION"

        /** The route pattern of each settings page, as the settings screens navigate to it. */
        val routesMap: Map<WADeviceSettingsRoute, String> = hashMapOf(
            WADeviceSettingsRoute.WA_SETTINGS to "WA_SETTINGS/{$DEVICE_ID}",
            WADeviceSettingsRoute.REMOTE_SETTINGS to "REMOTE_SETTINGS/{$DEVICE_ID}",
            WADeviceSettingsRoute.HUB_SETTINGS to "HUB_SETTINGS/{$DEVICE_ID}",
            WADeviceSettingsRoute.DEVICE_LOCATION to "DEVICE_LOCATION/{$DEVICE_ID}/{$DEVICE_TYPE}?$LOCATION_ID={$LOCATION_ID}&$LOCATION_NAME={$LOCATION_NAME}",
        ).withDefault { DEVICE_SETTINGS }

        /** The system and house also reach the settings view models, as the activity's default arguments. */
        @JvmStatic
        fun createIntent(
            context: Context?,
            systemId: String,
            houseId: String,
            deviceId: String = "",
            targetRoute: WADeviceSettingsRoute = WADeviceSettingsRoute.WA_SETTINGS,
        ): Intent = Intent(context, WADeviceSettingsActivity::class.java)
            .putExtra(SYSTEM_ID, systemId)
            .putExtra(HOUSE_ID, houseId)
            .putExtra(DEVICE_ID, deviceId)
            .putExtra(TARGET_ROUTE, targetRoute)
    }
}
