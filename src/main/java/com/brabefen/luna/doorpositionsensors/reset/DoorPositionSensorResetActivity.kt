/*
 * Runs a Compose navigation flow for resetting a door position sensor, using the sensor id and
 * serial number taken from the launching intent. One activity-scoped view model, built from the
 * serial number, is shared by the entry and success screens. The reset route builds its own view
 * model from both values. Screens move between routes through the nav controller. Cancel and error
 * paths reopen the settings activity for the same sensor, while success only finishes.
 */
package com.brabefen.luna.doorpositionsensors.reset

import androidx.appcompat.app.AppCompatActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModelFactory
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorResetErrorType
import com.brabefen.luna.doorpositionsensors.reset.view.DoorPositionSensorResetEntryScreen
import com.brabefen.luna.doorpositionsensors.reset.view.DoorPositionSensorResetErrorScreen
import com.brabefen.luna.doorpositionsensors.reset.view.DoorPositionSensorResetScreen
import com.brabefen.luna.doorpositionsensors.reset.view.DoorPositionSensorResetSuccessScreen
import com.brabefen.luna.doorpositionsensors.reset.viewmodel.DoorPositionSensorResetViewModel
import com.brabefen.luna.doorpositionsensors.reset.viewmodel.DoorPositionSensorResetViewModelFactory
import com.brabefen.luna.doorpositionsensors.settings.DoorPositionSensorSettingsActivity
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class DoorPositionSensorResetActivity : AppCompatActivity() {

    /**
     * Lazy, so the intent is read on first use rather than at construction. A missing extra
     * becomes an empty string, not null.
     */
    private val sensorId by lazy { readSensorId() }
    private val serialNumber by lazy { readSerialNumber() }
    /**
     * Hilt passes the assisted factory to this callback when the view model is first created.
     * Reading serialNumber here triggers its lazy intent read at that point.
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
            // "ENTRY" is the start route. Routes are plain strings, so the screens must navigate
            // with exactly these names.
            NavHost(navController, "ENTRY") {
                defaultTransitionComposable("ENTRY") {
                    DoorPositionSensorResetEntryScreen(navController, viewModel, this@DoorPositionSensorResetActivity::onCancel)
                }
                defaultTransitionComposable("RESET") {
                    // This view model is scoped to the RESET back stack entry, so each new entry
                    // into that route gets a fresh one built from sensorId and serialNumber.
                    val vm = hiltViewModel<DoorPositionSensorResetViewModel, DoorPositionSensorResetViewModelFactory> {
                        it.create(sensorId, serialNumber)
                    }
                    DoorPositionSensorResetScreen(navController, vm)
                }
                defaultTransitionComposable("SUCCESS") {
                    // On success this activity only finishes, unlike onCancel, which also opens
                    // settings.
                    DoorPositionSensorResetSuccessScreen(viewModel, this@DoorPositionSensorResetActivity::finish)
                }
                defaultTransitionComposable("NO_CONNECTION") {
                    // Both error routes use the same screen and differ only in the error type
                    // passed in.
                    DoorPositionSensorResetErrorScreen(navController, DoorPositionSensorResetErrorType.NO_CONNECTION, this@DoorPositionSensorResetActivity::onCancel)
                }
                defaultTransitionComposable("ERROR") {
                    DoorPositionSensorResetErrorScreen(navController, DoorPositionSensorResetErrorType.ERROR, this@DoorPositionSensorResetActivity::onCancel)
                }
            }
        }
    }

    /**
     * Starts the settings activity for this sensor before finishing, so cancelling lands on
     * settings rather than on whatever was below in the task.
     */
    fun onCancel() {
        startActivity(DoorPositionSensorSettingsActivity.createIntent(this, sensorId))
        finish()
    }

    companion object {
        private const val EXTRA_DOOR_POSITION_SENSOR_ID = "door_position_sensor_id"
        private const val EXTRA_DOOR_POSITION_SENSOR_SERIAL_NUMBER = "door_position_sensor_serial_number"

        val LOG: Logger = LoggerFactory.getLogger(DoorPositionSensorResetActivity::class.java.simpleName)

        private fun DoorPositionSensorResetActivity.readSensorId() =
            intent.getStringExtra(EXTRA_DOOR_POSITION_SENSOR_ID).orEmpty()

        private fun DoorPositionSensorResetActivity.readSerialNumber() =
            intent.getStringExtra(EXTRA_DOOR_POSITION_SENSOR_SERIAL_NUMBER).orEmpty()

        @JvmStatic
        fun createIntent(context: Context, doorPositionSensorId: String, doorPositionSensorSerialNumber: String): Intent =
            Intent(context, DoorPositionSensorResetActivity::class.java)
                .putExtra(EXTRA_DOOR_POSITION_SENSOR_ID, doorPositionSensorId)
                .putExtra(EXTRA_DOOR_POSITION_SENSOR_SERIAL_NUMBER, doorPositionSensorSerialNumber)
    }
}
