/*
 * Shows the reskinned lock setup screen and hands its outcome back to the caller as an activity
 * result rather than opening the next step itself. The screen's callbacks decide the result: a
 * registration request returns the chosen lock's details with RESULT_OK, a reset request returns
 * the given intent with a custom code, and each then finishes the activity.
 */
package com.brabefen.luna.ui.setup.reskin.lock

import androidx.activity.ComponentActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.brabefen.luna.ui.setup.lock.SmartLockSetupActivity
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

@AndroidEntryPoint
class LockSetupReskinnedActivity : ComponentActivity() {

    /**
     * The view model is created through the Hilt creation callback so its factory receives a
     * LockSetupReskinnedUiState built with its defaults.
     */
    private val viewModel by viewModels<LockSetupReskinnedViewModel>(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<LockSetupReskinnedViewModelFactory> { factory ->
                factory.create(
                    LockSetupReskinnedUiState(),
                )
            }
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate so the window is configured before any
        // content is set.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            LockSetupReskinnedScreen(
                viewModel = viewModel,
                onStartRegistration = { lockSetupFlow ->
                    val intent = Intent()
                    lockSetupFlow.apply {
                        // Result extras use literal keys, distinct from the companion's launch
                        // keys, so the caller must read them by these exact strings.
                        intent.putExtra("com.brabefen.lock_extras_key", id)
                        intent.putExtra("lock_sn", serialNumber)
                        intent.putExtra("lock_capabilities", capabilities)
                        // The extra needs an ArrayList, so the unowned lock ids are copied into one.
                        intent.putStringArrayListExtra(
                            "scanned_lock",
                            ArrayList(allUnownedLockIds),
                        )
                        intent.putExtra("host_hardware_id", hostHardwareId)
                        intent.putExtra("product_image_url", brandedImageUrl)
                        intent.putExtra("failed_to_register_msg", failedToRegisterMessage)
                    }
                    setResult(RESULT_OK, intent)
                    finish()
                },
                onStartResetLockFlow = { intent ->
                    // Custom result code passed back to the caller
                    setResult(SmartLockSetupActivity.RESULT_REMOTE_FACTORY_RESET, intent)
                    finish()
                },
            )
        }
    }

    companion object {
        val UD_ID = "udId"
        val SERIAL_NUM = "serialNum"
        val HOST_HARDWARE_ID = "hostHardwareId"

        /**
         * Each argument may be null and is stored as-is under its companion key.
         */
        fun createIntent(
            context: Context,
            universalDeviceId: String?,
            hostHardwareID: String?,
            serialNum: String?,
        ): Intent = Intent(
            context,
            LockSetupReskinnedActivity::class.java,
        ).putExtra(UD_ID, universalDeviceId)
            .putExtra(HOST_HARDWARE_ID, hostHardwareID)
            .putExtra(SERIAL_NUM, serialNum)
    }
}
