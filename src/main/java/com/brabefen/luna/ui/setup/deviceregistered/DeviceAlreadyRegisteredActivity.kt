/*
 * Shows a notice that the device being set up is already registered, fed by the extras that
 * createIntent packs under the companion keys. onCreate must read both extras before setContent,
 * because the composed screen and the navigation helpers use them. The primary action opens a
 * quit-confirmation dialog driven by remembered state, and quitting clears the back stack to the
 * matching house. The secondary action opens that house's settings, and the tertiary action closes
 * the activity.
 */
package com.brabefen.luna.ui.setup.deviceregistered

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.brabefen.luna.R
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.LunaIntents

@Deprecated(message = "using ErrorValidatingSerialNumberAlreadyRegisteredToSelfScreen")
class DeviceAlreadyRegisteredActivity: BaseActivity() {
    private lateinit var setupResourceResponse: SetupResourcesResponse

    private lateinit var serialNumber: String

    // House of the lock whose keypad carries the serial number being set up
    private fun findHouseId(): String{
        // Only locks that have a keypad are compared, so a lock with no keypad never matches.
        val house = User.currentUser().locks().find { it.hasKeypad() && it.keypad.serial == serialNumber}

        // When no lock matches, an empty id is passed on to the navigation builders.
        return house?.houseID ?: ""
    }

    fun close() {
        finish()
    }

    fun navigateToHouse() {
        LunaIntents.clearActivityStackToHouseTaskBuilder(this, findHouseId()).startActivities()
    }

    fun navigateToHouseSettings() {
        LunaIntents.clearActivityStackToHouseSettingsTaskBuilder(this, findHouseId()).startActivities()
    }

    /**
     * Overriding finish gives every exit, including close(), the slide-out animation.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.anim_none, R.anim.anim_slide_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing or null extra throws here, so the lateinit fields are set before setContent
        // runs.
        setupResourceResponse = intent.extras?.let {
            Compatibility.getParcelableCompat(
                it,
                KEY_SETUP_RESOURCES,
                SetupResourcesResponse::class.java)
        } ?: throw IllegalArgumentException("Required value was null.")

        serialNumber = intent.extras?.getString(KEY_SERIAL_NUMBER) ?: throw IllegalArgumentException("Required value was null.")

        setContent {
            // remember keeps the dialog flag across recompositions; it is not kept if the activity
            // is recreated.
            val isShowingAlertDialog = remember { mutableStateOf(false) }

            DeviceAlreadyRegisteredScreen(
                onPrimaryAction = { isShowingAlertDialog.value = true },
                onSecondaryAction = { navigateToHouseSettings() },
                deviceBrandedImageURL = setupResourceResponse.deviceBrandedImageURL,
                onTertiaryAction = { close() })

            if (isShowingAlertDialog.value) {
                // Cancel only hides the dialog, while quit clears the back stack back to the
                // house.
                QuitConfirmationAlertDialog.Compose(
                    QuitConfirmationAlertDialog.Type.QuitDeviceSetup,
                    onCancel = { isShowingAlertDialog.value = false },
                    onQuit = { navigateToHouse() })
            }
        }
    }

    /**
     * The same keys are used to write extras in createIntent and to read them in onCreate, so they
     * must stay in step.
     */
    companion object {
        private const val KEY_SETUP_RESOURCES = "DeviceAlreadyRegisterd_SetupResources"
        private const val KEY_SERIAL_NUMBER = "SerialNumber"

        fun createIntent(
            context: Context,
            setupResources: SetupResourcesResponse?,
            serialNumber: String
        ): Intent {
            return Intent(context, DeviceAlreadyRegisteredActivity::class.java)
                .putExtra(KEY_SETUP_RESOURCES, setupResources)
                .putExtra(KEY_SERIAL_NUMBER, serialNumber)
        }
    }
}
