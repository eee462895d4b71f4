/*
 * Hosts a two-screen Compose flow for one lock: a list of existing remote devices, then a
 * connecting-and-success screen. The lock ID arrives as an intent extra, seeds a single view model
 * that both screens share, and callers get RESULT_OK from the connect screen or RESULT_CANCELED
 * from the list screen. Callers should build the intent with createIntent so the extra key
 * matches.
 */
package com.brabefen.luna.multiprotocolgateway.wifi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.multiprotocolgateway.wifi.navroute.LockConnectToRemoteDeviceRoute
import com.brabefen.luna.multiprotocolgateway.wifi.view.ConnectToRemoteDeviceScreen
import com.brabefen.luna.multiprotocolgateway.wifi.view.ExistRemoteDeviceListScreen
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModel
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.LockConnectToRemoteDeviceViewModelFactory
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class LockConnectToRemoteDeviceActivity : ComponentActivity() {

    /**
     * Lazy, so the intent is read only on first use, after the activity is attached. A missing
     * extra becomes an empty string and is passed to the factory as is.
     */
    private val lockId by lazy { intent?.getStringExtra("com.brabefen.lock_extras_key") ?: "" }

    /**
     * The extras producer runs when the view model is first created, handing lockId to the Hilt
     * assisted factory. Both screens receive this same instance, so state set on the list screen
     * carries into the connecting screen.
     */
    private val viewModel by viewModels<LockConnectToRemoteDeviceViewModel>(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<LockConnectToRemoteDeviceViewModelFactory> { factory ->
                factory.create(lockId)
            }
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val navController = rememberNavController()
            NavHost(
                navController = navController,
                startDestination = routesMap.getValue(LockConnectToRemoteDeviceRoute.REMOTE_LIST)
            ) {
                defaultTransitionComposable(routesMap.getValue(LockConnectToRemoteDeviceRoute.REMOTE_LIST)) {
                    ExistRemoteDeviceListScreen(
                        viewModel,
                        navController,
                        window.statusBarColor,
                        this@LockConnectToRemoteDeviceActivity::finish,
                        {
                            // The result is set before finish so the caller receives the cancel
                            // code.
                            setResult(RESULT_CANCELED)
                            finish()
                        }
                    )
                }

                defaultTransitionComposable(routesMap.getValue(LockConnectToRemoteDeviceRoute.CONNECTING_AND_SUCCESS)) {
                    ConnectToRemoteDeviceScreen(
                        viewModel,
                        navController,
                        onFinish = {
                            setResult(RESULT_OK)
                            finish()
                        }
                    )
                }
            }
        }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(LockConnectToRemoteDeviceActivity::class.java.simpleName)

        /**
         * With withDefault, getValue returns "REMOTE_LIST" for any route not in the map instead of
         * throwing.
         */
        val routesMap: Map<LockConnectToRemoteDeviceRoute, String> = hashMapOf(
            LockConnectToRemoteDeviceRoute.REMOTE_LIST to "REMOTE_LIST",
            LockConnectToRemoteDeviceRoute.CONNECTING_AND_SUCCESS to "CONNECTING_AND_SUCCESS"
        ).withDefault { "REMOTE_LIST" }

        /**
         * Puts lockId under the same key that the lockId property reads.
         */
        @JvmStatic
        fun createIntent(context: Context?, lockId: String): Intent {
            return Intent(context, LockConnectToRemoteDeviceActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lockId)
        }
    }
}
