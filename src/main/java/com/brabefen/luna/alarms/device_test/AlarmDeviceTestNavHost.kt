/*
 * Shows a device test as two pages in one NavHost: a test page and a result page, under a shared
 * top bar and over a possible no-internet dialog. The view model's state drives both pages. The
 * test button calls testDevice, and an effect moves to the result page once the request ends as
 * SENT or FAILED. Done goes to the same callback on both pages. The result page's help button
 * opens the help page that helpPage picks from the device type and the break-in flag.
 */
package com.brabefen.luna.alarms.device_test

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.common.ProductImage
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton

/**
 * Route names for the two pages; the effect and the NavHost must use the same strings.
 */
private const val TEST_ROUTE = "test"
private const val RESULT_ROUTE = "result"

/**
 * The device test's pages: the test (the device, a siren's volume, and the button that asks the hub
 * to test it), then how the request went, with the device's help page for a test that showed nothing.
 * Done finishes the setup when the screen closes one, else leaves.
 */
@Composable
fun AlarmDeviceTestNavHost(
    stateFlow: AlarmDeviceTestViewModel,
    finishActivity: () -> Unit,
    finishSetup: () -> Unit,
    imageUrl: String,
    isFromSetup: Boolean,
    isBreakInSensorOnly: Boolean,
    launchCMS: (String, CmsType) -> Unit,
    systemStatusBarColor: Int,
) {
    // Collection follows the lifecycle, so the state stops updating while the screen is below
    // STARTED.
    val state by stateFlow.state.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    val systemUiController = rememberSystemUiController()
    // Keyed on the colour, so the status bar is set once per colour value, not on every
    // recomposition.
    LaunchedEffect(systemStatusBarColor) { systemUiController.setStatusBarColor(Color(systemStatusBarColor)) }
    // Keyed on testResult, so it reruns only when the result changes. Going back from the result
    // page leaves SENT or FAILED in place and does not return to it. A new test passes through
    // SENDING first, so its outcome navigates again.
    LaunchedEffect(state.testResult) {
        val result = state.testResult
        if (result == AlarmDeviceTestState.TestResult.SENT || result == AlarmDeviceTestState.TestResult.FAILED) {
            // The route check keeps a second result page off the back stack if the effect reruns
            // while that page is already shown.
            if (navController.currentDestination?.route != RESULT_ROUTE) navController.navigate(RESULT_ROUTE)
        }
    }
    // Chosen once for both Done buttons: from setup it finishes the setup, otherwise it finishes
    // the activity.
    val onDone = if (isFromSetup) finishSetup else finishActivity
    Column(Modifier.fillMaxSize()) {
        PelneTroTopBar(title = stringResource(R.string.alarm_device_test_title))
        // weight(1f) lets the pages fill the height left under the top bar.
        NavHost(navController = navController, startDestination = TEST_ROUTE, modifier = Modifier.weight(1f)) {
            composable(TEST_ROUTE) {
                Column(Modifier.fillMaxSize()) {
                    ProductImage(imageUrl = imageUrl)
                    Column(Modifier.weight(1f).padding(16.dp)) {
                        // Empty until the view model's read of the device succeeds, and it stays
                        // empty if that read fails.
                        Text(text = state.device?.name.orEmpty())
                        Text(text = stringResource(R.string.alarm_device_test_description))
                        // The volume line appears only once a siren volume has been set through
                        // updateSirenVolumeFlow.
                        state.sirenVolume?.let { Text(text = stringResource(it.displayNameRes)) }
                    }
                    // Disabled while SENDING, so a second test request cannot start while one is
                    // running.
                    PelneTroPrimaryButton(
                        text = stringResource(R.string.alarm_device_test_start),
                        enabled = state.testResult != AlarmDeviceTestState.TestResult.SENDING,
                        onClick = { stateFlow.testDevice() },
                    )
                    PelneTroSecondaryButton(text = stringResource(R.string.done), onClick = onDone)
                }
            }
            composable(RESULT_ROUTE) {
                Column(Modifier.fillMaxSize().padding(16.dp)) {
                    // Any result other than SENT shows the failure text.
                    val sent = state.testResult == AlarmDeviceTestState.TestResult.SENT
                    Text(
                        modifier = Modifier.weight(1f),
                        text = stringResource(if (sent) R.string.alarm_device_test_sent else R.string.alarm_device_test_failed),
                    )
                    // Passes an empty serial while the device is unread, together with the page
                    // that helpPage chooses.
                    PelneTroSecondaryButton(text = stringResource(R.string.generic_troubleshooting), onClick = {
                        launchCMS(state.device?.serial.orEmpty(), helpPage(state.deviceType, isBreakInSensorOnly))
                    })
                    PelneTroPrimaryButton(text = stringResource(R.string.done), onClick = onDone)
                }
            }
        }
    }
    // Drawn outside the NavHost, so it covers whichever page is showing. Dismissing it and
    // pressing OK both reset the state to NONE, which removes it.
    if (state.dialogState == AlarmDeviceTestDialogState.NO_INTERNET) {
        val dismiss = { stateFlow.updateDialogState(AlarmDeviceTestDialogState.NONE) }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text(stringResource(R.string.error_title_no_internet)) },
            text = { Text(stringResource(R.string.error_message_no_internet)) },
            confirmButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.common_ok)) } },
        )
    }
}

/** The help page for a test that showed nothing: by what the device senses, else its troubleshooting. */
private fun helpPage(deviceType: AAEDeviceType, isBreakInSensorOnly: Boolean): CmsType = when {
    // Checked first, so the break-in flag wins over the type: an INDOOR_CONTACT with
    // isBreakInSensorOnly true gets the vibration page, not the contact page.
    deviceType == AAEDeviceType.BREAK_IN_SENSOR || isBreakInSensorOnly -> CmsType.TESTING_VIBRATION_NO_CONNECTION
    deviceType == AAEDeviceType.INDOOR_CONTACT || deviceType == AAEDeviceType.OUTDOOR_CONTACT -> CmsType.TESTING_CONTACT_NO_CONNECTION
    deviceType == AAEDeviceType.ALARM_PIR_INDOOR || deviceType == AAEDeviceType.ALARM_PIR_OUTDOOR -> CmsType.TESTING_NO_MOTION
    else -> CmsType.TROUBLESHOOT
}
