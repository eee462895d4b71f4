/*
 * Hosts the Compose camera settings screen for one doorbell, whose doorbell and house ids come
 * from the intent extras that createIntent puts in. onCreate tells the settings view model to
 * subscribe to database changes, gives the doorbell id to the shared use-case view model and
 * triggers a camera refresh, all before composing. CameraSettingsNavHost then gets both view
 * models, the ids, the status bar color and callbacks. Those callbacks go back, go to the keychain
 * or dashboard, and show a time picker through the fragment manager.
 */
package com.brabefen.luna.cameras.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.R
import com.brabefen.luna.cameras.settings.view.CameraSettingsNavHost
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.main.home.HomeActivity
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.ui.main.keychain.KeychainActivity
import com.brabefen.luna.utils.showTimePickerDialog
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class CameraSettingsActivity : AppCompatActivity() {
    /**
     * Read from the intent only once, on first access; a missing extra throws, so starting this
     * activity without createIntent fails as soon as onCreate reads the id.
     */
    private val doorbellId: String by lazy {
        intent.getStringExtra(KEY_DOORBELL_ID)
            ?: throw IllegalArgumentException("No doorbell id specified in argument")
    }

    /**
     * Unlike doorbellId, this getter reads the extra again on every access; it also throws when
     * the extra is absent.
     */
    private val houseId: String
        get() {
            return intent.getStringExtra(KEY_HOUSE_ID)
                ?: throw IllegalArgumentException("No house id specified in argument")
        }

    private val cameraSettingsViewModel: CameraSettingsViewModel by viewModels()
    private val sharedUseCasesViewModel: SharedUseCasesViewModel by viewModels()

    /**
     * Every close gets the slide animation, including closes through the onBack and openKeychain
     * callbacks, because both call finish.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cameraSettingsViewModel.subscribeToDbChanges()
        // Assigned before setContent, so the shared view model already holds the id when the
        // screen first composes.
        sharedUseCasesViewModel.doorbellId = doorbellId
        cameraSettingsViewModel.refreshCamera()
        setContent {
            CameraSettingsNavHost(
                cameraSettingsViewModel = cameraSettingsViewModel,
                sharedUseCasesViewModel = sharedUseCasesViewModel,
                doorbellId = doorbellId,
                houseId = houseId,
                statusBarColor = window.statusBarColor,
                onBack = this::finish,
                openKeychain = {
                    if (AppFeaturesModel.isEnableNewDashboard()) {
                        // The feature flag picks the destination; both intents are created with
                        // true, and the finish call after the branch removes this screen from the
                        // back stack.
                        startActivity(HomeActivity.createIntent(this, true))
                    } else {
                        startActivity(KeychainActivity.createIntent(this, true))
                    }
                    finish()
                },
                showTimePickerDialog = { is24Hour, startTime ->
                    supportFragmentManager.showTimePickerDialog(is24Hour, startTime)
                }
            )
        }
    }

    companion object {
        const val KEY_DOORBELL_ID = "doorbell_id"
        const val KEY_HOUSE_ID = "house_id"

        /**
         * Creates the explicit intent for starting the camera settings screen
         *
         * @param context The activity's context.
         * @param doorbell The doorbell whose settings are shown.
         * @return The [Intent].
         */
        fun createIntent(context: Context, doorbell: Doorbell): Intent {
            val intent = Intent(context, CameraSettingsActivity::class.java)
            // Uses the same keys that doorbellId and houseId read back; houseId is sent separately
            // from the doorbell id.
            intent.putExtra(KEY_DOORBELL_ID, doorbell.ID)
            intent.putExtra(KEY_HOUSE_ID, doorbell.houseID)
            return intent
        }
    }
}
