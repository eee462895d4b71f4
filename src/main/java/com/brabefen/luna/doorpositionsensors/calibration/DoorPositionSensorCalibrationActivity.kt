/*
 * Hosts the calibration flow as a Compose navigation graph of four routes, starting at ENTRY. The
 * serial number and admin flag come from the intent that createIntent builds, and both view models
 * are created through assisted factories with that serial number. The entry and success screens
 * share the sensor view model, while the calibration screen uses the view model that talks to the
 * lock. Only onCalibrated sets RESULT_OK, so a caller sees a cancelled result whenever the flow
 * ends another way.
 */
package com.brabefen.luna.doorpositionsensors.calibration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.doorpositionsensors.calibration.view.DoorPositionSensorCalibrationEntryScreen
import com.brabefen.luna.doorpositionsensors.calibration.view.DoorPositionSensorCalibrationErrorScreen
import com.brabefen.luna.doorpositionsensors.calibration.view.DoorPositionSensorCalibrationScreen
import com.brabefen.luna.doorpositionsensors.calibration.view.DoorPositionSensorCalibrationSuccessScreen
import com.brabefen.luna.doorpositionsensors.calibration.viewmodel.DoorPositionSensorCalibrationViewModel
import com.brabefen.luna.doorpositionsensors.calibration.viewmodel.DoorPositionSensorCalibrationViewModelFactory
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModelFactory
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/**
 * Calibrates a tilt door position sensor: an introduction, the open and closed positions, then success or error.
 * From the sensor's settings (admin mode) the user may leave at any point and a failed calibration can be
 * retried later; after a change of opening style the calibration is asked for before leaving.
 */
@AndroidEntryPoint
class DoorPositionSensorCalibrationActivity : AppCompatActivity() {

    /**
     * Read lazily from the intent; a missing extra becomes an empty string rather than null.
     */
    private val serialNumber by lazy { intent.getStringExtra(EXTRA_SERIAL_NUMBER).orEmpty() }
    private val isAdminMode by lazy { intent.getBooleanExtra(EXTRA_ADMIN_MODE, false) }

    /**
     * withCreationCallback passes the serial number to the Hilt assisted factory when the view
     * model is first created.
     */
    private val doorPositionSensorViewModel by viewModels<DoorPositionSensorViewModel>(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<DoorPositionSensorViewModelFactory> { it.create(serialNumber) }
    })

    private val calibrationViewModel by viewModels<DoorPositionSensorCalibrationViewModel>(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<DoorPositionSensorCalibrationViewModelFactory> { it.create(serialNumber) }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()
            // Route names are plain strings shared by the graph and its screens; ENTRY is where
            // the flow starts.
            NavHost(navController, "ENTRY") {
                defaultTransitionComposable("ENTRY") {
                    DoorPositionSensorCalibrationEntryScreen(navController, doorPositionSensorViewModel, ::finish, isAdminMode)
                }
                defaultTransitionComposable("CALIBRATION") {
                    DoorPositionSensorCalibrationScreen(navController, calibrationViewModel, ::finish, isAdminMode)
                }
                defaultTransitionComposable("SUCCESS") {
                    // The success screen is the only one given onCalibrated, so it alone can
                    // report a completed calibration.
                    DoorPositionSensorCalibrationSuccessScreen(doorPositionSensorViewModel, ::onCalibrated, ::finish, isAdminMode)
                }
                defaultTransitionComposable("ERROR") {
                    // The error screen can leave the flow through finish, which reports no result.
                    DoorPositionSensorCalibrationErrorScreen(navController, ::finish, isAdminMode)
                }
            }
        }
    }

    /**
     * The result is set before finishing, so the caller can tell a completed calibration from
     * leaving early.
     */
    private fun onCalibrated() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * The extra keys are private; callers build the intent through createIntent.
     */
    companion object {
        private const val EXTRA_SERIAL_NUMBER = "door_position_sensor_serial_number"
        private const val EXTRA_ADMIN_MODE = "door_position_sensor_admin_mode"
        private const val EXTRA_FROM_OPENING_STYLE = "door_position_sensor_from_opening_style"

        /**
         * JvmStatic lets Java callers call this on the class. With the defaults,
         * createIntent(context, serial) starts a flow that is not in admin mode and not from an
         * opening style change.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            doorPositionSensorSerialNumber: String,
            isAdminMode: Boolean = false,
            isFromOpeningStyle: Boolean = false
        ): Intent = Intent(context, DoorPositionSensorCalibrationActivity::class.java)
            .putExtra(EXTRA_SERIAL_NUMBER, doorPositionSensorSerialNumber)
            .putExtra(EXTRA_ADMIN_MODE, isAdminMode)
            .putExtra(EXTRA_FROM_OPENING_STYLE, isFromOpeningStyle)
    }
}
