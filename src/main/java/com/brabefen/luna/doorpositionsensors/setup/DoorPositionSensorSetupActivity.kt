/*
 * Runs the door position sensor setup flow as one Compose navigation graph inside a single
 * activity. The launch extras written by createIntent carry a device id, a sensor serial number
 * and a mode, and they seed the view models of the destinations. REGISTER_DEVICE is the start
 * route, and every screen that gets the shared NavController can move to the scan, choose, setup,
 * success and error routes. One local serial-number variable is captured by the destination
 * lambdas, and the SETUP_DEVICE destination may overwrite it before later destinations read it.
 * The flow ends with RESULT_OK from onContinue, RESULT_CANCELED from onNavigateBack, or a jump to
 * the keychain through onClose.
 */
package com.brabefen.luna.doorpositionsensors.setup

import androidx.appcompat.app.AppCompatActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModelFactory
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorSetupErrorType
import com.brabefen.luna.doorpositionsensors.setup.view.DoorPositionSensorChooseDeviceScreen
import com.brabefen.luna.doorpositionsensors.setup.view.DoorPositionSensorRegistrationScreen
import com.brabefen.luna.doorpositionsensors.setup.view.DoorPositionSensorScanScreen
import com.brabefen.luna.doorpositionsensors.setup.view.DoorPositionSensorSetupErrorScreen
import com.brabefen.luna.doorpositionsensors.setup.view.DoorPositionSensorSetupScreen
import com.brabefen.luna.doorpositionsensors.setup.view.DoorPositionSensorSetupSuccessScreen
import com.brabefen.luna.doorpositionsensors.setup.viewmodel.DoorPositionSensorChooseDeviceViewModel
import com.brabefen.luna.doorpositionsensors.setup.viewmodel.DoorPositionSensorChooseDeviceViewModelFactory
import com.brabefen.luna.doorpositionsensors.setup.viewmodel.DoorPositionSensorScanViewModel
import com.brabefen.luna.doorpositionsensors.setup.viewmodel.DoorPositionSensorScanViewModelFactory
import com.brabefen.luna.doorpositionsensors.setup.viewmodel.DoorPositionSensorSetupViewModel
import com.brabefen.luna.doorpositionsensors.setup.viewmodel.DoorPositionSensorSetupViewModelFactory
import com.brabefen.luna.doorpositionsensors.utils.DoorPositionSensorDataStore
import com.brabefen.luna.doorpositionsensors.utils.getAvailableSmartOpeners
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.utils.LunaIntents
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

/**
 * Hilt entry point, so the destinations below can build assisted view models with hiltViewModel
 * and a factory creationCallback.
 */
@AndroidEntryPoint
internal class DoorPositionSensorSetupActivity: AppCompatActivity() {

    /**
     * Lazy because the launch intent cannot be read while the activity is being constructed. It is
     * first read inside the SETUP_DEVICE factory callback. The mode extra must be present, because
     * the cast to a non-null DoorPositionSensorMode throws if getSerializableExtra returns null.
     */
    private val mode by lazy {
        val enumName = intent.getSerializableExtra("door_position_sensor_mode") as DoorPositionSensorMode
        enumName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A var rather than a val because SETUP_DEVICE reassigns it from its route argument. A
        // missing extra becomes the empty string. It is a plain captured variable, not Compose
        // state, so changing it causes no recomposition; only factory callbacks that run
        // afterwards see the new value.
        var doorSensorSerialNumber = intent.getStringExtra("door_position_sensor_serial_number") ?: ""

        setContent {
            val navController = rememberNavController()

            // Every launch opens on the registration screen. The other routes are reached only
            // through navController calls made by the screens.
            NavHost(
                navController = navController,
                startDestination = "REGISTER_DEVICE"
            ) {
                defaultTransitionComposable("REGISTER_DEVICE") {
                    // This view model is keyed to the serial number from the launch intent, or to
                    // a value that SETUP_DEVICE set earlier.
                    val doorPositionSensorViewModel: DoorPositionSensorViewModel = hiltViewModel( creationCallback = { factory: DoorPositionSensorViewModelFactory ->
                        factory.create(doorSensorSerialNumber)
                    })
                    DoorPositionSensorRegistrationScreen(
                        controller = navController,
                        doorPositionSensorViewModel = doorPositionSensorViewModel,
                        onClose = ::onClose,
                        onNavigateBack = ::onNavigateBack,
                    )
                }
                defaultTransitionComposable("SCAN_DEVICE") {
                    // The scan view model gets the same captured serial number. The device id
                    // comes from the launch intent, not from a route argument, and falls back to
                    // "" when the extra is absent.
                    val doorPositionSensorScanViewModel = hiltViewModel<DoorPositionSensorScanViewModel, DoorPositionSensorScanViewModelFactory>(creationCallback = { factory -> factory.create(doorSensorSerialNumber) })
                    val deviceId = intent.getStringExtra("device_id") ?: ""

                    DoorPositionSensorScanScreen(
                        controller = navController,
                        scanViewModel = doorPositionSensorScanViewModel,
                        deviceId = deviceId,
                        availableDevices = getAvailableSmartOpeners(),
                    )
                }
                // The serial is an optional query argument. Being nullable with a default of ""
                // lets a bare "CHOOSE_DEVICE" route match and resolve to an empty serial.
                defaultTransitionComposable(
                    "CHOOSE_DEVICE?door_position_sensor_serial_number={door_position_sensor_serial_number}",
                    arguments = listOf(
                        navArgument("door_position_sensor_serial_number") {
                            type = NavType.StringType
                            nullable = true
                            defaultValue = ""
                        },
                    )
                ) { backStackEntry ->
                    val doorPositionSensorChooseDeviceViewModel = viewModel<DoorPositionSensorChooseDeviceViewModel>(
                        factory = DoorPositionSensorChooseDeviceViewModelFactory(),
                    )
                    // This local value shadows the activity-level variable, so this screen uses
                    // the serial from the route and never the launch extra.
                    val doorSensorSerialNumber = backStackEntry.arguments?.getString(
                        "door_position_sensor_serial_number")?:""

                    DoorPositionSensorChooseDeviceScreen(
                        controller = navController,
                        chooseDeviceViewModel = doorPositionSensorChooseDeviceViewModel,
                        doorPositionSensorSerialNumber = doorSensorSerialNumber,
                        onClose = ::onClose,
                    )
                }
                // device_id is a path segment, so a navigation call must always fill it. The
                // serial is optional, as in CHOOSE_DEVICE.
                defaultTransitionComposable(
                    "SETUP_DEVICE/{device_id}?door_position_sensor_serial_number={door_position_sensor_serial_number}",
                    arguments = listOf(
                        navArgument("device_id") {
                            type = NavType.StringType
                            defaultValue = ""
                        },
                        navArgument("door_position_sensor_serial_number") {
                            type = NavType.StringType
                            defaultValue = ""
                            nullable = true
                        },
                    )
                ) { backStackEntry ->

                    backStackEntry.arguments?.getString("door_position_sensor_serial_number")?.let { serial ->
                        if (serial.isNotEmpty()) {
                            // Only a non-empty route serial replaces the captured one. For
                            // example, a launch serial "A" with a route serial "" keeps "A", while
                            // a route serial "B" replaces it. That also makes a SETUP_SUCCESS view
                            // model created later use "B".
                            doorSensorSerialNumber = serial
                        }
                    }
                    // The creation callback runs only when this back stack entry has no view model
                    // yet, so deviceId, serial and mode are fixed at that moment. A new
                    // DoorPositionSensorDataStore is built on each such creation.
                    val doorPositionSensorSetupViewModel = hiltViewModel<DoorPositionSensorSetupViewModel, DoorPositionSensorSetupViewModelFactory>(
                        creationCallback = { factory ->
                            factory.create(
                                deviceId = backStackEntry.arguments?.getString("device_id") ?: "",
                                doorPositionSensorSerialNumber = doorSensorSerialNumber,
                                mode = mode,
                                dataStore = DoorPositionSensorDataStore(application = application),
                            )
                        }
                    )

                    DoorPositionSensorSetupScreen(
                        controller = navController,
                        setupViewModel = doorPositionSensorSetupViewModel,
                    )
                }
                // Both values are path segments, so the success route can be matched only when a
                // sensor id and a serial are both supplied.
                defaultTransitionComposable(
                    "SETUP_SUCCESS/{door_position_sensor_id}/{door_position_sensor_serial_number}",
                    arguments = listOf(
                        navArgument("door_position_sensor_id") {
                            type = NavType.StringType
                            defaultValue = ""
                        },
                        navArgument("door_position_sensor_serial_number") {
                            type = NavType.StringType
                            defaultValue = ""
                        },
                    )
                ) { backStackEntry ->
                    val doorPositionSensorViewModel = hiltViewModel<DoorPositionSensorViewModel, DoorPositionSensorViewModelFactory>(creationCallback = { factory ->
                        factory.create(doorSensorSerialNumber)
                    })
                    // The sensor id reaches the success screen only through the route. It is "" if
                    // the arguments bundle is missing.
                    val doorPositionSensorId = backStackEntry.arguments?.getString("door_position_sensor_id") ?: ""
                    // This is read from the route and handed to onContinue through the screen. It
                    // can differ from the captured serial that keyed the view model above.
                    val setupDoorSensorSerialNumber = backStackEntry.arguments?.getString("door_position_sensor_serial_number") ?: ""

                    DoorPositionSensorSetupSuccessScreen(
                        doorPositionSensorViewModel = doorPositionSensorViewModel,
                        doorPositionSensorId = doorPositionSensorId,
                        doorPositionSensorSerialNumber = setupDoorSensorSerialNumber,
                        onContinue = ::onContinue,
                    )
                }
                // The three error routes differ only in the error type they pass to the shared
                // error screen.
                defaultTransitionComposable("SETUP_ERROR") {
                    DoorPositionSensorSetupErrorScreen(
                        controller = navController,
                        doorPositionSensorSetupErrorType = DoorPositionSensorSetupErrorType.SETUP_ERROR,
                        onClose = ::onClose,
                    )
                }
                // Reached when no device is found; closing goes to the keychain like the other
                // error routes.
                defaultTransitionComposable("NO_DEVICES_FOUND") {
                    DoorPositionSensorSetupErrorScreen(
                        controller = navController,
                        doorPositionSensorSetupErrorType = DoorPositionSensorSetupErrorType.NO_DEVICES_FOUND,
                        onClose = ::onClose,
                    )
                }
                // Same screen as above, with the multiple-devices error type.
                defaultTransitionComposable("MULTIPLE_DEVICES_FOUND") {
                    DoorPositionSensorSetupErrorScreen(
                        controller = navController,
                        doorPositionSensorSetupErrorType = DoorPositionSensorSetupErrorType.MULTIPLE_DEVICES_FOUND,
                        onClose = ::onClose,
                    )
                }
            }
        }
    }

    /**
     * Leaves the flow by starting the keychain intent. No result is set and finish is not called
     * here, so any caller waiting for a result gets none from this path.
     */
    private fun onClose() {
        startActivity(LunaIntents.clearActivityStackToKeychainIntent(this))
    }

    /**
     * Called by the success screen with the route's sensor id and serial. Those two values are
     * returned to the caller under namespaced extra keys.
     */
    private fun onContinue(doorPositionSensorId: String, doorPositionSensorSerialNumber: String) {
        val result = Intent().apply {
            putExtra("com.brabefen.luna.doorpositionsensors.setup::result.doorpositionsensorid", doorPositionSensorId)
            putExtra("com.brabefen.luna.doorpositionsensors.setup::result.doorpositionsensorserialnumber",doorPositionSensorSerialNumber)
            // Both onContinue and onNavigateBack tag their result with ACTIVITY_REQUEST_CODE 1, so
            // a receiver can match either outcome with the same check.
            putExtra("ACTIVITY_REQUEST_CODE", 1)
        }
        // The result must be set before finish so the caller receives it along with RESULT_OK.
        setResult(RESULT_OK, result)
        finish()
    }

    private fun onNavigateBack() {
        // The back action from the registration screen cancels the whole flow. The result carries
        // only the request-code extra.
        setResult(RESULT_CANCELED, Intent().putExtra("ACTIVITY_REQUEST_CODE", 1))
        finish()
    }

    companion object {

        private val logger = LoggerFactory.getLogger(DoorPositionSensorSetupActivity::class.java.simpleName)

        @JvmStatic
        fun createIntent(context: Context?, deviceId: String?, doorPositionSensorSerialNumber: String?, doorPositionSensorMode: DoorPositionSensorMode): Intent {
            // Null deviceId or serial values are stored as null extras, which onCreate and the
            // scan route turn into "". The mode must be non-null, because the lazy mode property
            // depends on it.
            return Intent(context, DoorPositionSensorSetupActivity::class.java).putExtra("device_id", deviceId)
                .putExtra("door_position_sensor_serial_number", doorPositionSensorSerialNumber)
                .putExtra("door_position_sensor_mode", doorPositionSensorMode)
        }
    }
}
