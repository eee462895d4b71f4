/*
 * Adds the Wi-Fi setup completion destination to a navigation graph and draws it. The route's
 * imageUrl argument is nullable and read back from the back stack entry, so a missing picture
 * reaches the page as null. The page logs a view on resume and a duration on stop, and it ignores
 * system back. Its single button returns home first and logs the complete click after.
 */
package com.brabefen.luna.ui.setup.setupWifi

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.bridge.model.BridgeCompletePage
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

/** The page that ends a device's Wi-Fi setup; its route carries the device's picture (URL-encoded). */
fun NavGraphBuilder.wifiSetupCompleteScreen(onBackToHome: () -> Unit) = defaultTransitionComposable(
    route = "wifi_setup_complete_screen_route/{imageUrl}",
    arguments = listOf(navArgument("imageUrl") { type = NavType.StringType; nullable = true }),
) { backStackEntry ->
    WifiSetupCompleteScreen(
        productImageUrl = backStackEntry.arguments?.getString("imageUrl"),
        onDoneClick = onBackToHome,
    )
}

/**
 * Usable outside navigation as well. A null productImageUrl is passed on unchanged as the image
 * model.
 */
@Composable
fun WifiSetupCompleteScreen(productImageUrl: String?, onDoneClick: () -> Unit) {
    val context = LocalContext.current
    // The same title string serves as the page name for the information screen and for the
    // page-view event.
    val page = stringResource(id = R.string.setup_complete_screen_title)
    // An empty handler swallows system back, leaving the action button as the way out.
    BackHandler { }
    TrackPage(
        trackEventOnResume = BridgeCompletePage.PageView(page),
        trackDurationEventOnStop = { duration: Double -> BridgeCompletePage.PageDuration(duration) },
    ) {
        // The content text and the logged click both use the R.string.done text, the latter
        // fetched through context inside the click lambda.
        SingleButtonInformationScreen(
            title = stringResource(id = R.string.generic_setup_title),
            page = page,
            content = stringResource(id = R.string.done),
            imageModel = productImageUrl,
            onActionClick = {
                onDoneClick()
                DeviceSetupAnalytic.log(BridgeCompletePage.CompleteClick(context.getString(R.string.done)))
            },
        )
    }
}
