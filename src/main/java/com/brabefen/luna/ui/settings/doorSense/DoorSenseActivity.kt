/*
 * Shows a one-screen Compose flow for DoorSense that offers three actions: enable it, open
 * installation instructions, or close. Lock identifiers come from intent extras. onCreate
 * registers a result launcher and passes the activity's three handler methods to DoorSenseScreen.
 * Enabling launches a calibration activity through that launcher, and this activity finishes when
 * calibration reports OK or canceled. createIntent builds the launching intent using the same
 * extra keys that the properties read.
 */
package com.brabefen.luna.ui.settings.doorSense

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.main.home.BaseComposeActivity
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.settings.calibration.reskin.LockCalibrationReskinnedActivity
import com.brabefen.luna.ui.settings.doorSense.view.DoorSenseScreen
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.utils.InstallInstructionsType
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class DoorSenseActivity : BaseComposeActivity() {

    /**
     * Lazy, so the intent is read only on first use; a missing extra becomes an empty string
     * instead of null.
     */
    private val lockId: String by lazy { intent?.getStringExtra("lock_id") ?: "" }
    val lockSerialNumber: String by lazy { intent?.getStringExtra("lock_serial_number") ?: "" }

    /**
     * Assigned in onCreate, so calling onEnableDoorSense before that would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var lockCalibrationLauncher: ActivityResultLauncher<Intent>

    fun onClose() {
        finish()
    }

    fun onEnableDoorSense() {
        // Passes this screen's lock id on to calibration; the third argument is fixed at -1 here.
        val intent = LockCalibrationReskinnedActivity.createIntent(this, lockId, -1)
        lockCalibrationLauncher.launch(intent)
    }

    fun onInstallationInstructions() {
        startActivity(
            DeviceInstallationWebviewActivity.createIntent(
                this,
                null,
                lockSerialNumber,
                null,
                230,
                InstallInstructionsType.DoorSenseInstallInstructions
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registration happens in onCreate, before the activity starts, as the Activity Result API
        // requires; registering after the STARTED state throws IllegalStateException.
        lockCalibrationLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            onCalibrationResult(it)
        }

        setContent {
            val navController = rememberNavController()
            NavHost(
                navController = navController,
                startDestination = "ENABLE_DOORSENSE"
            ) {
                // This route must match startDestination above, or the NavHost has no start screen
                // to show.
                defaultTransitionComposable("ENABLE_DOORSENSE") {
                    DoorSenseScreen(
                        ::onEnableDoorSense,
                        ::onInstallationInstructions,
                        ::onClose
                    )
                }
            }
        }
    }

    // Calibration finished or was cancelled: either way this screen is done.
    private fun onCalibrationResult(activityResult: ActivityResult) {
        // Any other result code leaves the activity open on the DoorSense screen.
        when (activityResult.resultCode) {
            Activity.RESULT_OK, Activity.RESULT_CANCELED -> finish()
        }
    }

    companion object {

        @JvmStatic
        fun createIntent(
            context: Context,
            lockId: String?,
            lockSerialNumber: String?
        ): Intent = Intent(context, DoorSenseActivity::class.java).also {
            // A null argument stores a null extra, which the lazy readers above turn into "".
            it.putExtra("lock_id", lockId)
            it.putExtra("lock_serial_number", lockSerialNumber)
        }
    }
}
