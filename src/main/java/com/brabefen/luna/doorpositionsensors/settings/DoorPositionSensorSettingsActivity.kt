/*
 * Shows the settings screen for one door position sensor and sends each action chosen there to
 * another activity or a web page. The sensor id comes in as an intent extra set by createIntent.
 * It is read lazily and passed to a Hilt assisted view-model factory, so the view model is bound
 * to that one sensor. onCreate builds a Compose NavHost with a single "ENTRY" destination that
 * renders DoorPositionSensorSettingsScreen, wired to this activity's handlers by reference.
 * onResume requests sensor info again each time the activity comes back to the foreground,
 * including after returning from the activities it starts.
 */
package com.brabefen.luna.doorpositionsensors.settings

import androidx.appcompat.app.AppCompatActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.doorpositionsensors.calibration.DoorPositionSensorCalibrationActivity
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.doorpositionsensors.openingstyle.DoorPositionSensorOpeningStyleActivity
import com.brabefen.luna.doorpositionsensors.ota.DoorPositionSensorFirmwareUpdateActivity
import com.brabefen.luna.doorpositionsensors.reset.DoorPositionSensorResetActivity
import com.brabefen.luna.doorpositionsensors.settings.view.DoorPositionSensorSettingsScreen
import com.brabefen.luna.doorpositionsensors.settings.viewmodel.DoorPositionSensorSettingsViewModel
import com.brabefen.luna.doorpositionsensors.settings.viewmodel.DoorPositionSensorSettingsViewModelFactory
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.utils.InstallInstructionsType
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class DoorPositionSensorSettingsActivity : AppCompatActivity() {

    /**
     * Hilt fills this field during super.onCreate, so it must not be read before then; only
     * onTroubleshoot uses it.
     */
    @Inject
    lateinit var brandedUrlCreator: BrandedUrlCreator

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(DoorPositionSensorSettingsActivity::class.java.simpleName)
        /**
         * Key shared by createIntent, which writes the extra, and doorPositionSensorId, which
         * reads it, so both sides always agree.
         */
        private const val DOOR_POSITION_SENSOR_ID = "door_position_sensor_id"

        @JvmStatic
        fun createIntent(context: Context, doorPositionSensorId: String): Intent=
            Intent(context, DoorPositionSensorSettingsActivity::class.java)
                .putExtra(DOOR_POSITION_SENSOR_ID, doorPositionSensorId)
    }

    /**
     * Lazy because the intent is only readable once the activity exists. A missing extra falls
     * back to an empty string instead of failing, and that value then reaches the factory and
     * every launched activity that takes the id.
     */
    private val doorPositionSensorId by lazy {
        intent.getStringExtra(DOOR_POSITION_SENSOR_ID) ?: ""
    }

    /**
     * The view model is created on first access and kept across configuration changes.
     * withCreationCallback gives Hilt a lambda that calls the assisted factory with the sensor id,
     * so the id is fixed when the view model is created.
     */
    val viewModel: DoorPositionSensorSettingsViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<DoorPositionSensorSettingsViewModelFactory> { factory ->
                factory.create(doorPositionSensorId)
            }
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val navController = rememberNavController()
            // The graph has just the "ENTRY" route; the other screens open as separate activities,
            // not as nav destinations.
            NavHost(
                navController = navController,
                startDestination = "ENTRY"
            ) {
                defaultTransitionComposable(
                    "ENTRY"
                ) {

                    // Each callback is a reference to a method of this activity, and
                    // onFinishActivity closes the activity directly.
                    DoorPositionSensorSettingsScreen(
                        viewModel = viewModel,
                        onDoorOpenerStyle = ::onDoorOpenerStyle,
                        onFirmwareUpdate = ::onFirmwareUpdate,
                        onCalibrateDevice = ::onCalibrateDevice,
                        onFactoryReset = ::onFactoryReset,
                        onInstallationGuide = ::onInstallationGuide,
                        onTroubleshoot = ::onTroubleshoot,
                        onFinishActivity = ::finish)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate, so the screen reloads
        // whenever the user returns to it.
        viewModel.getDoorPositionSensorInfo()
    }

    /**
     * Calibration takes only the serial number, not the sensor id, and always opens in admin mode.
     */
    fun onCalibrateDevice(doorPositionSensorSerialNumber: String) {
        startActivity(
            DoorPositionSensorCalibrationActivity.createIntent(
                context = this,
                doorPositionSensorSerialNumber = doorPositionSensorSerialNumber,
                isAdminMode = true
            )
        )
    }

    fun onDoorOpenerStyle(doorPositionSensorSerialNumber: String) {
        startActivity(
            DoorPositionSensorOpeningStyleActivity.createIntent(
                context = this,
                doorPositionSensorId = doorPositionSensorId,
                doorPositionSensorSerialNumber = doorPositionSensorSerialNumber
            )
        )
    }

    fun onFactoryReset(doorPositionSensorSerialNumber: String) {
        startActivity(
            DoorPositionSensorResetActivity.createIntent(
                context = this,
                doorPositionSensorId = doorPositionSensorId,
                doorPositionSensorSerialNumber = doorPositionSensorSerialNumber
            )
        )
        // Finishing right after the reset activity starts takes this screen off the back stack, so
        // pressing back after a reset does not return to settings for that sensor.
        finish()
    }

    fun onFirmwareUpdate(doorPositionSensorSerialNumber: String) {
        startActivity(
            DoorPositionSensorFirmwareUpdateActivity.createIntent(
                context = this,
                doorPositionSensorId = doorPositionSensorId,
                doorPositionSensorSerialNumber = doorPositionSensorSerialNumber,
                isAdminMode = true
            )
        )
    }

    /**
     * The install instruction variant comes from installInstructionsFor; the other arguments are
     * constants that do not depend on the sensor.
     */
    fun onInstallationGuide(doorPositionSensorMode: DoorPositionSensorMode){
        val intent = DeviceInstallationWebviewActivity.createIntent(
            this,
            UniversalDeviceId.RABJERG.value,
            null,
            null,
            230,
            installInstructionsFor(doorPositionSensorMode)
        )
        startActivity(intent)
    }

    fun onTroubleshoot(){
        // The intent for the troubleshooting URL is built by the injected creator, not by this
        // activity.
        val intent = brandedUrlCreator.getBrandedIntent(Urls.DOOR_POSITION_SENSOR_TROUBLESHOOTING)
        startActivity(intent)
    }

    /**
     * TILT and MAGNET each map to their own instructions; any other mode falls back to the
     * unrecognized-device instructions.
     */
    fun installInstructionsFor(doorPositionSensorMode : DoorPositionSensorMode): InstallInstructionsType {
        return when(doorPositionSensorMode){
            DoorPositionSensorMode.TILT -> InstallInstructionsType.DpsTiltInstallInstructions
            DoorPositionSensorMode.MAGNET -> InstallInstructionsType.DpsMagnetInstallInstructions
            else -> InstallInstructionsType.UnrecognizedDeviceInstallInstructions
        }
    }
}
