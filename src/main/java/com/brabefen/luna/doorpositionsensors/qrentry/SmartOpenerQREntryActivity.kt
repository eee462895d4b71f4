/*
 * Shows the smart opener QR entry screen inside a single-route Compose navigation graph. The
 * screen gets a view model that Hilt builds through its factory, plus two callbacks into this
 * activity: one starts device setup and the other returns to the keychain with the activity stack
 * cleared.
 */
package com.brabefen.luna.doorpositionsensors.qrentry

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.compose.setContent
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.doorpositionsensors.qrentry.view.SmartOpenerQREntryScreen
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import com.brabefen.luna.utils.LunaIntents
import dagger.hilt.android.AndroidEntryPoint

/**
 * Hilt needs this annotation on the activity so that hiltViewModel below can get
 * DeviceResourceViewModelFactory.
 */
@AndroidEntryPoint
class SmartOpenerQREntryActivity : AppCompatActivity() {

    /**
     * This is the graph's only route. Its name string serves as both the start destination and the
     * registered route, so the two must stay the same.
     */
    enum class SmartOpenerQREntryRoute { ENTRY }

    companion object {
        @JvmStatic
        fun createIntent(context: Context?): Intent {
            // The intent carries no extras because the screen takes no input from the caller.
            return Intent(context, SmartOpenerQREntryActivity::class.java)
        }
    }

    // Returns to the keychain screen, clearing the activity stack
    private fun onClose() {
        startActivity(LunaIntents.clearActivityStackToKeychainIntent(this))
    }

    /**
     * This activity is not finished here, so pressing back from device setup returns to it.
     */
    fun onSetupDevice() {
        startActivity(Intent(this, AddDeviceActivityReskinned::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()
            NavHost(
                navController = navController,
                startDestination = SmartOpenerQREntryRoute.ENTRY.name
            ) {
                defaultTransitionComposable(SmartOpenerQREntryRoute.ENTRY.name) {
                    // The view model is scoped to the ENTRY back-stack entry and is built by
                    // calling the factory's create() with no arguments.
                    SmartOpenerQREntryScreen(
                        hiltViewModel<DeviceResourceViewModel, DeviceResourceViewModelFactory> { factory ->
                            factory.create()
                        },
                        ::onSetupDevice,
                        ::onClose
                    )
                }
            }
        }
    }
}
