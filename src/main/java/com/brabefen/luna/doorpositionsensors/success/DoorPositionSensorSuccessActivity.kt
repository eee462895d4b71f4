/*
 * Shows the success screen at the end of door position sensor setup, inside a Compose navigation
 * graph with one destination. createIntent stores the sensor serial number as an extra, and the
 * activity reads it back under the same key. That number is passed to the view model factory.
 * Pressing done returns RESULT_OK to the caller and closes the activity.
 */
package com.brabefen.luna.doorpositionsensors.success

import androidx.appcompat.app.AppCompatActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModelFactory
import com.brabefen.luna.doorpositionsensors.success.view.DoorPositionSensorSuccessScreen
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class DoorPositionSensorSuccessActivity : AppCompatActivity() {

    /**
     * ENTRY is the only route, so it is both the start destination and the only screen.
     */
    enum class DoorPositionSensorSuccessRoute {
        ENTRY,
    }


    companion object {
        @JvmStatic
        fun createIntent(context: Context?, doorPositionSensorSerialNumber: String): Intent {
            return Intent(context, DoorPositionSensorSuccessActivity::class.java)
                .putExtra("door_position_sensor_serial_number", doorPositionSensorSerialNumber)
        }
    }

    private val serialNumber: String by lazy {
        // Falls back to an empty string when the extra is missing.
        intent.getStringExtra("door_position_sensor_serial_number") ?: ""
    }

    fun onCompleteSetup() {
        val data = Intent()
        data.putExtra("ACTIVITY_REQUEST_CODE", 1)
        // finish() delivers this result, with its request-code extra of 1, to the activity that
        // started this one.
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {

            val navController = rememberNavController()

            NavHost(
                navController = navController,
                startDestination = DoorPositionSensorSuccessRoute.ENTRY.name,
            ) {
                defaultTransitionComposable(
                    route = DoorPositionSensorSuccessRoute.ENTRY.name
                ) {
                    // The creation callback passes serialNumber to the factory, so the view model
                    // is built for this sensor.
                    val sensorViewModel: DoorPositionSensorViewModel = hiltViewModel(creationCallback = { viewModelFactory: DoorPositionSensorViewModelFactory ->
                        viewModelFactory.create(serialNumber)
                    })

                    val onDonePressed = ::onCompleteSetup

                    DoorPositionSensorSuccessScreen(sensorViewModel, onDonePressed)
                }
            }
        }
    }

}
