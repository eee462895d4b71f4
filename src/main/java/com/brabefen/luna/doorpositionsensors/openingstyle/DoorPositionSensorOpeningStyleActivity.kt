/*
 * Hosts the opening-style flow for one door position sensor, taking the sensor id and serial
 * number from the Intent built by createIntent. onCreate hands both values to a Hilt assisted
 * factory that builds the screen's view model. The Compose screen is given finish for leaving
 * without a result and onSuccess for completion. onSuccess reports RESULT_OK to the launching
 * caller and then closes the activity.
 */
package com.brabefen.luna.doorpositionsensors.openingstyle

import androidx.appcompat.app.AppCompatActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.hilt.navigation.compose.hiltViewModel
import com.brabefen.luna.doorpositionsensors.openingstyle.view.DoorPositionSensorOpeningStyleScreen
import com.brabefen.luna.doorpositionsensors.openingstyle.viewmodel.DoorPositionSensorOpeningStyleViewModel
import com.brabefen.luna.doorpositionsensors.openingstyle.viewmodel.DoorPositionSensorOpeningStyleViewModelFactory
import dagger.hilt.android.AndroidEntryPoint
import kotlin.jvm.JvmStatic
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Activity for changing the opening style of a door position sensor
 */
@AndroidEntryPoint
class DoorPositionSensorOpeningStyleActivity : AppCompatActivity() {

    /**
     * Read lazily because the Intent is only available once the activity exists; a missing extra
     * falls back to an empty string instead of null.
     */
    private val doorPositionSensorId: String by lazy { intent.getStringExtra("door_position_sensor_id") ?: "" }

    /**
     * Same lazy read and empty-string fallback as the id, so the factory always receives a
     * non-null serial number.
     */
    private val doorPositionSensorSerialNumber: String by lazy { intent.getStringExtra("door_position_sensor_serial_number") ?: "" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // The creation callback runs only when no view model exists yet for this owner, so
            // recompositions and configuration changes reuse the one built from the first id and
            // serial number.
            val viewModel = hiltViewModel<DoorPositionSensorOpeningStyleViewModel, DoorPositionSensorOpeningStyleViewModelFactory> {
                it.create(doorPositionSensorId, doorPositionSensorSerialNumber)
            }

            DoorPositionSensorOpeningStyleScreen(
                viewModel,
                this::finish,
                this::onSuccess
            )
        }

    }

    /**
     * Called by the screen when the new style has been applied; a cancel goes through finish
     * instead and leaves the default cancelled result.
     */
    private fun onSuccess() {
        val result = Intent().apply {
            putExtra("ACTIVITY_REQUEST_CODE", 1)
        }
        // The result must be set before finish so the caller sees RESULT_OK and the extra.
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    companion object {
        /**
         * Returns an Intent that can be used to start the DoorPositionSensorOpeningStyleActivity
         * @param context
         * @param doorPositionSensorId: the id of the door position sensor
         * @param doorPositionSensorSerialNumber: the serial number of the door position sensor
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            doorPositionSensorId: String,
            doorPositionSensorSerialNumber: String
        ) = Intent(context, DoorPositionSensorOpeningStyleActivity::class.java)
            .putExtra("door_position_sensor_id", doorPositionSensorId)
            .putExtra("door_position_sensor_serial_number", doorPositionSensorSerialNumber)

        val LOG: Logger = LoggerFactory.getLogger(DoorPositionSensorOpeningStyleActivity::class.java.simpleName)
    }
}
