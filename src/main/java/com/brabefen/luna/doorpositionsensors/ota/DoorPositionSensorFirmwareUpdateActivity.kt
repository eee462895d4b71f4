/*
 * Hosts the door position sensor firmware update as one Compose navigation graph, where each route
 * builds its own screen and, where needed, its own assisted view model. The sensor's id, serial
 * number and admin flag arrive in the Intent made by createIntent and are read lazily on first
 * use. A DoorPositionSensorViewModel scoped to the activity is shared across routes: the update
 * view model receives its product image URL, and the success screen gets the view model itself.
 * The check, update and error screens receive the NavController, and the firmware version and
 * error type travel as path segments of the routes they open.
 */
package com.brabefen.luna.doorpositionsensors.ota

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModelFactory
import com.brabefen.luna.doorpositionsensors.ota.view.DoorPositionSensorFirmwareUpdateCheckScreen
import com.brabefen.luna.doorpositionsensors.ota.view.DoorPositionSensorFirmwareUpdateErrorScreen
import com.brabefen.luna.doorpositionsensors.ota.view.DoorPositionSensorFirmwareUpdateErrorType
import com.brabefen.luna.doorpositionsensors.ota.view.DoorPositionSensorFirmwareUpdateScreen
import com.brabefen.luna.doorpositionsensors.ota.view.DoorPositionSensorFirmwareUpdateSuccessScreen
import com.brabefen.luna.doorpositionsensors.ota.viewmodel.DoorPositionSensorFirmwareUpdateCheckViewModel
import com.brabefen.luna.doorpositionsensors.ota.viewmodel.DoorPositionSensorFirmwareUpdateCheckViewModelFactory
import com.brabefen.luna.doorpositionsensors.ota.viewmodel.DoorPositionSensorFirmwareUpdateViewModel
import com.brabefen.luna.doorpositionsensors.ota.viewmodel.DoorPositionSensorFirmwareUpdateViewModelFactory
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * The door position sensor's firmware update: CHECK asks the cloud for a newer version, UPDATE
 * installs it, SUCCESS and ERROR end the flow (leaving it finishes the screen).
 */
@AndroidEntryPoint
class DoorPositionSensorFirmwareUpdateActivity : AppCompatActivity() {

    /**
     * Lazy, so the Intent is read only once the activity has one; a missing extra becomes an empty
     * string instead of null.
     */
    private val sensorId by lazy { intent.getStringExtra(EXTRA_DOOR_POSITION_SENSOR_ID).orEmpty() }
    private val serialNumber by lazy { intent.getStringExtra(EXTRA_DOOR_POSITION_SENSOR_SERIAL_NUMBER).orEmpty() }
    /**
     * A missing flag counts as not admin; only the success screen receives it.
     */
    private val isAdminMode by lazy { intent.getBooleanExtra(EXTRA_IS_ADMIN_MODE, false) }

    /**
     * Scoped to the activity, so every route shares one instance; the creation callback supplies
     * the serial number the assisted factory needs.
     */
    private val viewModel by viewModels<DoorPositionSensorViewModel>(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<DoorPositionSensorViewModelFactory> {
                it.create(serialNumber)
            }
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()
            // CHECK is the start route, so opening the activity always begins with the version
            // check.
            NavHost(navController, "CHECK") {
                defaultTransitionComposable("CHECK") {
                    // hiltViewModel scopes this view model to the route's back stack entry, and
                    // the lambda passes the sensor's id and serial number to the assisted factory.
                    val vm = hiltViewModel<DoorPositionSensorFirmwareUpdateCheckViewModel, DoorPositionSensorFirmwareUpdateCheckViewModelFactory> {
                        it.create(sensorId, serialNumber)
                    }
                    DoorPositionSensorFirmwareUpdateCheckScreen(navController, vm)
                }
                // The version to install comes in as a path segment; a missing one becomes an
                // empty string.
                defaultTransitionComposable("UPDATE/{firmwareVersion}") { entry ->
                    val version = entry.arguments?.getString("firmwareVersion").orEmpty()
                    val vm = hiltViewModel<DoorPositionSensorFirmwareUpdateViewModel, DoorPositionSensorFirmwareUpdateViewModelFactory> {
                        // The product image URL is read from the shared view model's value when
                        // this view model is created; later changes to it do not reach this view
                        // model.
                        it.create(sensorId, serialNumber, version, viewModel.productImageUrl.value)
                    }
                    DoorPositionSensorFirmwareUpdateScreen(navController, vm)
                }
                defaultTransitionComposable("SUCCESS") {
                    // Passing ::finish lets the success screen close the activity.
                    DoorPositionSensorFirmwareUpdateSuccessScreen(viewModel, ::finish, isAdminMode)
                }
                // Both segments are read back from the route; fromValue turns a missing or unknown
                // error type into CHECK_FAILED, and the version goes to the error screen with the
                // NavController and ::finish.
                defaultTransitionComposable("ERROR/{errorType}/{firmwareVersion}") { entry ->
                    DoorPositionSensorFirmwareUpdateErrorScreen(
                        navController,
                        DoorPositionSensorFirmwareUpdateErrorType.fromValue(entry.arguments?.getString("errorType")),
                        entry.arguments?.getString("firmwareVersion").orEmpty(),
                        ::finish,
                    )
                }
            }
        }
    }

    companion object {
        /**
         * These keys are shared by createIntent and the lazy reads above; renaming only one side
         * would make the reads fall back to their defaults.
         */
        private const val EXTRA_DOOR_POSITION_SENSOR_ID = "door_position_sensor_id"
        private const val EXTRA_DOOR_POSITION_SENSOR_SERIAL_NUMBER = "door_position_sensor_serial_number"
        private const val EXTRA_IS_ADMIN_MODE = "is_admin_mode"

        /**
         * JvmStatic lets Java code call createIntent on the class itself instead of through
         * Companion.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            doorPositionSensorId: String,
            doorPositionSensorSerialNumber: String,
            isAdminMode: Boolean,
        ): Intent = Intent(context, DoorPositionSensorFirmwareUpdateActivity::class.java)
            .putExtra(EXTRA_DOOR_POSITION_SENSOR_ID, doorPositionSensorId)
            .putExtra(EXTRA_DOOR_POSITION_SENSOR_SERIAL_NUMBER, doorPositionSensorSerialNumber)
            .putExtra(EXTRA_IS_ADMIN_MODE, isAdminMode)
    }
}
