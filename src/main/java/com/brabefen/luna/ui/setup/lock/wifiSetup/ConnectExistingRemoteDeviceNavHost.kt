/*
 * Runs the flow for connecting a lock to a remote device the user already has, as Compose
 * navigation across a device list, a connecting screen, an optional signal test and a completion
 * screen. Picking a device pushes CONNECTING with the device id and model number as path segments.
 * The connecting result either pushes TEST_SIGNAL or goes straight to COMPLETED, carrying the
 * URL-encoded product image URL and a string resource id for the final message. TEST_SIGNAL hosts
 * its own inner NavHost, whose completion moves the outer controller to COMPLETED. The private
 * route objects hold the route strings, view-model creation and navigation calls that the
 * destinations use.
 */
package com.brabefen.luna.ui.setup.lock.wifiSetup

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.R
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModel
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModelFactory
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.ui.setup.chooseWifi.viewmodel.ChooseWifiOptionViewModel
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModel
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModelFactory
import com.brabefen.luna.ui.setup.setupWifi.testSignalsGraph
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.pelnetro.design.composables.PelneTroParagraphMediumText

/**
 * Hosts the four outer destinations. The shared ChooseWifiOptionViewModel supplies the lock id to
 * the connecting and test-signal view models, and the callbacks hand results back to the caller.
 */
@Composable
fun ConnectExistingRemoteDeviceNavHost(
    viewModel: ChooseWifiOptionViewModel,
    onSuccess: () -> Unit,
    onGetHelp: () -> Unit,
    onBackPressed: () -> Unit,
    onDismissSetup: () -> Unit,
) {
    // This controller is also passed into the test-signal graph as outerController, so the inner
    // graph can leave to COMPLETED.
    val navController = rememberNavController()

    // safeDrawingPadding applies to the outer host, so every outer destination, including the
    // nested test-signal host, is laid out inside the safe drawing area.
    NavHost(
        navController = navController,
        startDestination = "LIST_EXISTING_REMOTE_DEVICE",
        modifier = Modifier.safeDrawingPadding()
    ) {
        defaultTransitionComposable("LIST_EXISTING_REMOTE_DEVICE") {
            // The list screen reports the chosen device's id and model number, which become the
            // two path segments of the CONNECTING route.
            ExistingRemoteDeviceScreen(viewModel, onBackPressed, onDismissSetup) { deviceId, modelNumber ->
                ExistingRemoteDeviceRoute.navigateToConnecting(navController, deviceId, modelNumber)
            }
        }

        // The second segment holds the model number, even though it is named REMOTE_DEVICE_SERIAL.
        defaultTransitionComposable(
            route = "CONNECTING/{REMOTE_DEVICE_ID}/{REMOTE_DEVICE_SERIAL}",
            arguments = listOf(
                navArgument("REMOTE_DEVICE_ID") {
                    type = NavType.StringType
                },
                navArgument("REMOTE_DEVICE_SERIAL") {
                    type = NavType.StringType
                }
            )
        ) {
            // Both values stay nullable here and are passed on as they are, unlike the TEST_SIGNAL
            // destination, which defaults them to an empty string.
            val deviceId = it.arguments?.getString("REMOTE_DEVICE_ID")
            val modelNumber = it.arguments?.getString("REMOTE_DEVICE_SERIAL")

            // The creation callback runs only when no instance exists yet for this back-stack
            // entry. It builds the view model from the shared lock id, which becomes an empty
            // string when lockId is null.
            val lockConnectToExistingRemoteDeviceViewModel =
                hiltViewModel<LockConnectToRemoteDeviceViewModel, LockConnectToRemoteDeviceViewModelFactory>(
                    creationCallback = { factory ->
                        ConnectingRoute.createLockViewModel(viewModel, factory)
                    }
                )
            // Gives the view model the selected device id and model number read from the route.
            lockConnectToExistingRemoteDeviceViewModel.setSelectRemoteDeviceIdAndType(deviceId, modelNumber)

            // Product resources are looked up by the model number, passed in as serialNumber.
            val deviceResourceViewModel =
                hiltViewModel<DeviceResourceViewModel, DeviceResourceViewModelFactory>(
                    creationCallback = { factory ->
                        ConnectingRoute.createDeviceResourceViewModel(modelNumber, factory)
                    }
                )

            // On success the screen reports whether a signal test should follow, plus the image
            // URL and message id. Try again pops CONNECTING and returns to the device list.
            ConnectExistingRemoteDeviceScreen(
                connectToRemoteDeviceViewModel = lockConnectToExistingRemoteDeviceViewModel,
                deviceResourceViewModel = deviceResourceViewModel,
                onConnected = { isTestSignal, imgUrl, connectMessageId ->
                    ConnectingRoute.navigateToTestSignal(
                        navController, deviceId, modelNumber,
                        isTestSignal, imgUrl, connectMessageId
                    )
                },
                onGetHelp = onGetHelp,
                onTryAgain = { ConnectingRoute.popBackStack(navController) },
                onDismissSetup = onDismissSetup
            )
        }

        // test signals graph
        defaultTransitionComposable(
            route = "TEST_SIGNAL/{REMOTE_DEVICE_ID}/{REMOTE_DEVICE_SERIAL}/{PRODUCT_IMG_URL}/{CONNECTED_MESSAGE_ID}",
            arguments = listOf(
                navArgument("REMOTE_DEVICE_ID") { type = NavType.StringType },
                navArgument("REMOTE_DEVICE_SERIAL") { type = NavType.StringType },
                navArgument("PRODUCT_IMG_URL") { type = NavType.StringType },
                navArgument("CONNECTED_MESSAGE_ID") { type = NavType.IntType },
            )
        ) {
            // Missing arguments fall back to an empty string, because the test-signal view model
            // takes non-null values.
            val deviceId = it.arguments?.getString("REMOTE_DEVICE_ID") ?: ""
            val modelNumber = it.arguments?.getString("REMOTE_DEVICE_SERIAL") ?: ""
            // The URL is encoded again so that it stays one path segment when navigateToCompleted
            // puts it into the COMPLETED route.
            val imgUrlEncoded = it.arguments?.getString("PRODUCT_IMG_URL")?.run { Uri.encode(this) } ?: ""
            // getInt returns a plain Int, so this is null only when the entry has no arguments
            // bundle at all.
            val connectMessageArg = it.arguments?.getInt("CONNECTED_MESSAGE_ID")

            // The inner controller keeps a back stack of its own, separate from the outer
            // controller's stack.
            val testSignalNavController = rememberNavController()

            // Scoped to the outer TEST_SIGNAL entry, so every inner destination built by
            // testSignalsGraph shares this one instance.
            val testSignalViewModel = hiltViewModel<TestSignalViewModel, TestSignalViewModelFactory>(
                creationCallback = { factory ->
                    TestSignalRoute.createTestSignalViewModel(
                        modelNumber, deviceId, viewModel, factory
                    )
                },
            )

            NavHost(
                navController = testSignalNavController,
                startDestination = "TEST_SIGNAL",
            ) {
                TestSignalRoute.buildTestSignalGraph(
                    navController = testSignalNavController,
                    viewModel = testSignalViewModel,
                    onDismissSetup = onDismissSetup,
                    outerController = navController,
                    imgUrlEncoded = imgUrlEncoded,
                    connectMessageArg = connectMessageArg,
                    builder = this,
                )
            }
        }

        defaultTransitionComposable(
            route = "COMPLETED/{PRODUCT_IMG_URL}/{CONNECTED_MESSAGE_ID}",
            arguments = listOf(
                navArgument("PRODUCT_IMG_URL") { type = NavType.StringType },
                navArgument("CONNECTED_MESSAGE_ID") { type = NavType.IntType },
            )
        ) {
            // This value arrives encoded and is decoded before it is handed to ProductImage.
            val imgUrlEncoded = it.arguments?.getString("PRODUCT_IMG_URL") ?: ""
            val connectMessageArg = it.arguments?.getInt("CONNECTED_MESSAGE_ID")

            // Controls whether the quit confirmation dialog is shown. remember keeps it across
            // recompositions of this destination.
            val showQuitAlertDialog = remember { mutableStateOf(false) }

            SingleButtonInformationScreen(
                title = stringResource(id = R.string.set_up_your_lock),
                productImage = {
                    ProductImage(imageUrl = Uri.decode(imgUrlEncoded))
                },
                information = {
                    Box(
                        modifier = it,
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Shows the message id carried in the route, or a default beep message
                        // when there are no arguments.
                        PelneTroParagraphMediumText(
                            modifier = Modifier.align(Alignment.Center),
                            text = stringResource(id = connectMessageArg ?: R.string.your_lock_should_beep),
                            textAlign = TextAlign.Start,
                        )
                    }
                },
                primaryButtonText = stringResource(id = R.string.done),
                showCloseIcon = true,
                onCloseClick = { CompletedDestination.setFlagTrue(showQuitAlertDialog) },
                onPrimaryButtonClick = onSuccess
            )

            // readFlag reads state.value during composition, so Compose recomposes here whenever
            // the close icon or the dialog changes the flag.
            if (CompletedDestination.readFlag(showQuitAlertDialog)) {
                // Dismissing the dialog only clears the flag. Confirming it calls onDismissSetup
                // to leave the setup.
                QuitConfirmationAlertDialog.Compose(
                    QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration,
                    { CompletedDestination.setFlagFalse(showQuitAlertDialog) },
                    onDismissSetup
                )
            }

            // Consumes system back with no action, so the user can leave only through Done or the
            // close icon.
            BackHandler(true) { CompletedDestination.doNothing() }
        }
    }
}

/**
 * Builds the CONNECTING route. The values are inserted unencoded, so an id containing a slash
 * would split into extra segments.
 */
private object ExistingRemoteDeviceRoute {
    fun navigateToConnecting(
        controller: NavHostController,
        deviceId: String,
        modelNumber: String,
    ) {
        controller.navigate("CONNECTING/${deviceId}/${modelNumber}")
    }
}

private object ConnectingRoute {
    /**
     * The lock id comes from the shared choose-Wi-Fi view model, and null becomes an empty string.
     */
    fun createLockViewModel(viewModel: ChooseWifiOptionViewModel, factory: LockConnectToRemoteDeviceViewModelFactory): LockConnectToRemoteDeviceViewModel {
        return factory.create(viewModel.lockId.orEmpty())
    }

    fun createDeviceResourceViewModel(modelNumber: String?, factory: DeviceResourceViewModelFactory): DeviceResourceViewModel {
        return factory.create(serialNumber = modelNumber)
    }

    /**
     * Example: imgUrl "img/a b.png", isTestSignal false and connectMessageId 42 give
     * "COMPLETED/img%2Fa%20b.png/42". With isTestSignal true, the device id and model number come
     * first after TEST_SIGNAL.
     */
    fun navigateToTestSignal(controller: NavHostController, deviceId: String?, modelNumber: String?, isTestSignal: Boolean, imgUrl: String, connectMessageId: Int) {
        val imgUrlEncoded = Uri.encode(imgUrl)
        if(isTestSignal) {
            controller.navigate("TEST_SIGNAL/${deviceId}/${modelNumber}/${imgUrlEncoded}/${connectMessageId}")
        } else {
            controller.navigate("COMPLETED/${imgUrlEncoded}/${connectMessageId}")
        }
    }

    /**
     * Pops the current CONNECTING entry and returns to the device list below it.
     */
    fun popBackStack(controller: NavHostController) {
        controller.popBackStack()
    }
}

/**
 * Creates the test-signal view model and wires the shared test-signal graph into the inner host.
 */
private object TestSignalRoute {
    /**
     * The created device carries the model number as setupName and the shared lock id as
     * associatedLockId.
     */
    fun createTestSignalViewModel(
        modelNumber: String,
        deviceId: String,
        viewModel: ChooseWifiOptionViewModel,
        factory: TestSignalViewModelFactory
    ): TestSignalViewModel {
        // deviceId fills both the BLE MAC address and the bridge id, and only the BLE signal
        // is tested, with the lock check on.
        return factory.create(
            lockDevice = ConnectedDevice.BleLocalWifiRemote(
                mac = deviceId,
                setupName = modelNumber,
                peripheralId = deviceId,
                associatedLockId = viewModel.lockId,
                type = ConnectedDeviceType.VENUS
            ),
            isLockCheckNeeded = true,
            signalTypes = listOf(TestSignalViewModel.SignalType.BLE)
        )
    }

    /**
     * Adds the shared test-signal destinations to the inner graph, starting from the TEST_SIGNAL
     * route. A repeated test reruns analyzeCurrentSignal, and completion leaves through the outer
     * controller.
     */
    fun buildTestSignalGraph(
        navController: NavHostController,
        viewModel: TestSignalViewModel,
        onDismissSetup: () -> Unit,
        outerController: NavHostController,
        imgUrlEncoded: String,
        connectMessageArg: Int?,
        builder: NavGraphBuilder,
    ) {
        testSignalsGraph(
            navGraphBuilder = builder,
            navController = navController,
            fromRoute = "TEST_SIGNAL",
            viewModel = viewModel,
            onRunAnotherTest = viewModel::analyzeCurrentSignal,
            onComplete = {
                navigateToCompleted(
                    outerController,
                    imgUrlEncoded,
                    connectMessageArg
                )
            },
            type = QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration,
            trackingEvent = null,
        )
    }

    /**
     * Example: "img%2Fa%20b.png" with 42 gives "COMPLETED/img%2Fa%20b.png/42". A null message id
     * would be written into the route as the text "null".
     */
    fun navigateToCompleted(controller: NavHostController, imgUrlEncoded: String, connectMessageArg: Int?) {
        controller.navigate("COMPLETED/${imgUrlEncoded}/${connectMessageArg}")
    }
}

/**
 * Small helpers that read and write the quit-dialog flag. doNothing is the body of the completion
 * screen's back handler.
 */
private object CompletedDestination {
    fun readFlag(state: MutableState<Boolean>): Boolean = state.value
    fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    fun setFlagTrue(state: MutableState<Boolean>) = writeFlag(state, true)
    fun setFlagFalse(state: MutableState<Boolean>) = writeFlag(state, false)
    fun doNothing() {}
}
