/*
 * Registers the manual Wi-Fi input destination and provides the call that opens it, passing the
 * entry type as an optional query argument. The entry type is written into the route as text, and
 * the destination reads it back with Gson for the back-press callback. The Wi-Fi configuration
 * callback, the shared view model and the error and completion callbacks pass straight through to
 * the screen.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.lock.LockSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent.ManualSetUpWifiPageDuration
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.setup.xmWifiSetup.ConfigXmWifiErrorType
import com.brabefen.luna.ui.setup.xmWifiSetup.XmManuallyInputEntranceType
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWifiManuallyInputScreen
import com.brabefen.luna.ui.setup.xmWifiSetup.XmWifiSetupViewModel
import com.google.gson.Gson

const val ENTER_TYPE = "enterType"
const val WIFI_MANUALLY_INPUT_SCREEN_ROUTE_BASE = "xm_wifi_manually_input_screen_route"
/**
 * The argument sits after "?", so it is an optional query argument whose placeholder the
 * navigation call fills, e.g. "xm_wifi_manually_input_screen_route?enterType={enterType}".
 */
const val WIFI_MANUALLY_INPUT_SCREEN_ROUTE = "$WIFI_MANUALLY_INPUT_SCREEN_ROUTE_BASE?$ENTER_TYPE={$ENTER_TYPE}"

fun NavController.navigateToWifiManuallyInputScreen(
    xmManuallyInputEntranceType: XmManuallyInputEntranceType
) {
    // The value goes in as its toString text, which must be something Gson can read back into
    // XmManuallyInputEntranceType in the destination below.
    navigate("$WIFI_MANUALLY_INPUT_SCREEN_ROUTE_BASE?$ENTER_TYPE=$xmManuallyInputEntranceType")
}

fun NavGraphBuilder.xmWifiManuallyInputScreen(
    onBackPressed: (XmManuallyInputEntranceType) -> Unit = {},
    configureWifi: (String, String) -> Unit,
    viewModel: XmWifiSetupViewModel,
    onNavigateErrorScreen: (errorType: ConfigXmWifiErrorType) -> Unit,
    onCompleteWifiConfigure: () -> Unit
) = defaultTransitionComposable(
    route = WIFI_MANUALLY_INPUT_SCREEN_ROUTE,
    arguments = listOf(navArgument(ENTER_TYPE) { type = NavType.StringType })
) { backStackEntry ->
    val xmManuallyInputEntranceTypeJson = backStackEntry.arguments?.getString(ENTER_TYPE)
    // Gson returns null for a null string, so a missing argument gives null here instead of
    // failing; the !! in the back handler then throws only once back is pressed.
    val xmManuallyInputEntranceType: XmManuallyInputEntranceType? = Gson().fromJson(
        xmManuallyInputEntranceTypeJson,
        XmManuallyInputEntranceType::class.java
    )
    TrackPage(WifiModulePageEvent.ManualSetUpWifiPage(null), ::ManualSetUpWifiPageDuration) {
        XmWifiManuallyInputScreen(
            onBackPressed = {
                LockSetupAnalytic.log(WifiModulePageEvent.ManualSetUpWifiPageClickWithoutPassword())
                onBackPressed.invoke(xmManuallyInputEntranceType!!)
            },
            configureWifi = configureWifi,
            viewModel = viewModel,
            onNavigateErrorScreen = onNavigateErrorScreen,
            onCompleteWifiConfigure = onCompleteWifiConfigure
        )
    }
}
