/*
 * Runs the device-found step of a door position sensor setup as one Compose screen inside a
 * navigation host. The serial number from the launching intent is sent to SetupResourcesViewModel
 * for validation, and the setup resources it publishes through LiveData are observed as Compose
 * state. A successful result is copied into a local state holder that supplies the screen's image,
 * name, text and loading flag, along with the page analytics. A failure is only logged. Closing
 * asks for confirmation before clearing the stack to the keychain, while continuing returns
 * RESULT_OK to the caller.
 */
package com.brabefen.luna.doorpositionsensors.devicefound

import androidx.appcompat.app.AppCompatActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.analytics.setup.common.devicefound.model.getButtonClickedEvent
import com.brabefen.luna.analytics.setup.common.devicefound.model.getCloseClickEvent
import com.brabefen.luna.analytics.setup.common.devicefound.model.getPageDurationEvent
import com.brabefen.luna.analytics.setup.common.devicefound.model.getPageExposureEvent
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.setup.issNewDeviceSetup.SetupResourcesViewModel
import com.brabefen.luna.ui.setup.issNewDeviceSetup.deviceFound.DeviceFoundScreen
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class DoorPositionSensorDeviceFoundActivity : AppCompatActivity() {

    private val viewModel: SetupResourcesViewModel by viewModels()
    /**
     * Renames the generated getter so it does not clash on the JVM with the private
     * getSerialNumber() function below. Being lazy, the intent is read on first use inside
     * composition rather than at construction.
     */
    @get:JvmName("serialNumberFromIntent")
    private val serialNumber by lazy { getSerialNumber() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()

            NavHost(navController = navController, startDestination = "DEVICE_FOUND") {
                defaultTransitionComposable("DEVICE_FOUND") { _ ->
                    val showDialog = remember { mutableStateOf(false) }

                    // get product information
                    val setupResourcesResponse: State<ViewModelResult<SetupResourcesResponse>?> = viewModel.getSetupResourceResult().observeAsState()
                    // Stays null until a Success arrives, and null is what drives isLoading on the
                    // screen; remember keeps the value across recompositions.
                    val setupResourcesResponseModel = remember { mutableStateOf<SetupResourcesResponse?>(null) }
                    // Keyed on the serial number, so validation starts once when this destination
                    // enters composition, not on every recomposition.
                    LaunchedEffect(serialNumber) {
                        viewModel.validateSerialNumber(serialNumber, false)
                    }
                    // Re-keyed on each new observed result. A Failure leaves the held model
                    // untouched, so if nothing succeeded earlier the screen stays in its loading
                    // state. A null result, from no emission yet, writes null.
                    LaunchedEffect(setupResourcesResponse.readResourceResult()) {
                        val value = setupResourcesResponse.readResourceResult()
                        if (value is ViewModelResult.Failure) {
                            logger.error("Failed to fetch setup resources: ${value.error}")
                        } else {
                            setupResourcesResponseModel.writeResponse(if (value is ViewModelResult.Success) value.value else null)
                        }
                    }

                    // Runs on every recomposition, so until a response arrives the device is
                    // registered with an empty public name.
                    DeviceSetupAnalytic.setDeviceInfo(serialNumber, setupResourcesResponseModel.readResponse()?.appDevices?.publicName ?: "")

                    // The events are rebuilt from the current model on each recomposition, so
                    // before loading completes they carry a null device type and null introduction
                    // text.
                    TrackPage(
                        trackEventOnResume = getPageExposureEvent(
                            false,
                            setupResourcesResponseModel.readResponse()?.deviceType,
                            setupResourcesResponseModel.readResponse()?.publicIntroductionText
                        ),
                        trackDurationEventOnStop = getPageDurationEvent(false, setupResourcesResponseModel.readResponse()?.deviceType)
                    ) {
                        // Every display value comes from the held model and is null until a
                        // Success has been written.
                        DeviceFoundScreen(
                            onCloseClick = { setupResourcesResponseModel.onCloseClick(showDialog) },
                            serialNumber = serialNumber,
                            deviceImageUrl = setupResourcesResponseModel.readResponse()?.deviceBrandedImageURL,
                            deviceName = setupResourcesResponseModel.readResponse()?.appDevices?.publicName,
                            publicIntroductionText = setupResourcesResponseModel.readResponse()?.publicIntroductionText,
                            onContinueClick = { setupResourcesResponseModel.onButtonClick(this@DoorPositionSensorDeviceFoundActivity, it) },
                            onDeviceInstalledClick = { },
                            isLoading = setupResourcesResponseModel.readResponse() == null,
                            false
                        )
                    }

                    // Dismissing only hides the dialog again. Confirming calls onClose, which
                    // leaves this screen for the keychain.
                    if (showDialog.isDialogVisible()) {
                        QuitConfirmationAlertDialog.Compose(
                            QuitConfirmationAlertDialog.Type.QuitDoorPositionSensorSetup,
                            { showDialog.setDialogVisible(false) },
                            this@DoorPositionSensorDeviceFoundActivity::onClose
                        )
                    }
                }
            }
        }
    }

    /**
     * The dialog flag is set before logging. If the event builder returns null for the current
     * device type, nothing is logged.
     */
    private fun MutableState<SetupResourcesResponse?>.onCloseClick(showDialog: MutableState<Boolean>) {
        showDialog.setDialogVisible(true)
        getCloseClickEvent(false, readResponse()?.deviceType)?.let { DeviceSetupAnalytic.log(it) }
    }

    /**
     * finish() does not tear the activity down immediately, so the analytics call after it still
     * runs within this click.
     */
    private fun MutableState<SetupResourcesResponse?>.onButtonClick(activity: DoorPositionSensorDeviceFoundActivity, buttonName: String) {
        activity.finishWithResult()
        getButtonClickedEvent(false, readResponse()?.deviceType, buttonName)?.let { DeviceSetupAnalytic.log(it) }
    }

    /**
     * Starts the intent built by LunaIntents from this context; this method does not call finish()
     * itself.
     */
    private fun onClose() {
        startActivity(LunaIntents.clearActivityStackToKeychainIntent(this))
    }

    /**
     * Callers receive RESULT_OK with an ACTIVITY_REQUEST_CODE extra of 1.
     */
    private fun finishWithResult() {
        setResult(RESULT_OK, Intent().putExtra("ACTIVITY_REQUEST_CODE", 1))
        finish()
    }

    /**
     * These extensions only read or write a state's value, and every state access above goes
     * through them.
     */
    private fun MutableState<Boolean>.isDialogVisible(): Boolean = this.value
    private fun MutableState<Boolean>.setDialogVisible(isVisible: Boolean) {
        this.value = isVisible
    }

    private fun State<ViewModelResult<SetupResourcesResponse>?>.readResourceResult(): ViewModelResult<SetupResourcesResponse>? = this.value

    private fun MutableState<SetupResourcesResponse?>.readResponse(): SetupResourcesResponse? = this.value
    private fun MutableState<SetupResourcesResponse?>.writeResponse(setupResourcesResponse: SetupResourcesResponse?) {
        this.value = setupResourcesResponse
    }

    /**
     * A missing extra becomes an empty string, which is still passed to validation and analytics.
     */
    private fun getSerialNumber(): String {
        return intent.getStringExtra("serial_number") ?: ""
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(DoorPositionSensorDeviceFoundActivity::class.java)
        @JvmStatic
        fun createIntent(context: Context?, doorPositionSensorSerialNumber: String): Intent {
            return Intent(context, DoorPositionSensorDeviceFoundActivity::class.java)
                .putExtra("serial_number", doorPositionSensorSerialNumber)
        }
    }
}
