/*
 * Hosts a Compose navigation graph with a single destination and reports how the user leaves it.
 * onCreate builds a NavHost whose only route, ENTRY, gets a DeviceResourceViewModel from its Hilt
 * factory and passes it to the entry screen with two callbacks. Beginning setup returns RESULT_OK
 * to the caller and finishes, while closing starts the intent from LunaIntents instead.
 */
package com.brabefen.luna.doorpositionsensors.qrentry

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.doorpositionsensors.qrentry.view.DoorPositionSensorQREntryScreen
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.utils.LunaIntents
import dagger.hilt.android.AndroidEntryPoint

/*
 * Declare NavRoutes within the Activity. Each Activity holds its
 * own Nav graph that interacts with ViewModel and the concrete
 * implementations for destinations.
 */

@AndroidEntryPoint
class DoorPositionSensorQREntryActivity :  AppCompatActivity() {

    /**
     * Route strings come from the constant names, so renaming ENTRY changes both the start
     * destination and the registered route together.
     */
    enum class DoorPositionSensorQREntryRoute {
        ENTRY,
    }

    //region [impl] Companion Object
    companion object {
        @JvmStatic fun createIntent(context: Context?) =
            Intent(context, DoorPositionSensorQREntryActivity::class.java)
    }
    //endregion [impl] Companion Object

    //region [impl] Navigation
    private fun onClose() {
        startActivity(LunaIntents.clearActivityStackToKeychainIntent(this))
    }

    fun onBeginSetup() {
        val intent = Intent()
        // The request code travels as an extra, so the caller reads 1 from the result data rather
        // than from its own request code.
        intent.putExtra("ACTIVITY_REQUEST_CODE", 1)
        // setResult must run before finish, or the caller would not receive this result.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
    //endregion [impl] Navigation

    //region [impl] Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberNavController()

            NavHost(
                navController  = navController,
                startDestination = DoorPositionSensorQREntryRoute.ENTRY.name
            ) {
                defaultTransitionComposable(DoorPositionSensorQREntryRoute.ENTRY.name) {
                    // Inside the NavHost, hiltViewModel scopes the ViewModel to the ENTRY back
                    // stack entry and builds it through the assisted factory.
                    val deviceResourceViewModel =
                        hiltViewModel<DeviceResourceViewModel, DeviceResourceViewModelFactory> { factory ->
                            factory.create()
                        }

                    DoorPositionSensorQREntryScreen(
                        deviceResourceViewModel,
                        ::onBeginSetup,
                        ::onClose
                    )
                }
            }
        }
    }
    //endregion [impl] Lifecycle
}
