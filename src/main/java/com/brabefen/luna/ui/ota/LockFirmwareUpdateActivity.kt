/*
 * Hosts the lock firmware update flow as a Compose navigation graph in one activity. An integer
 * route extra picks the start screen (0 info, 1 check, 2 update) and also decides whether back
 * returns to the info screen or finishes. createIntent builds the launching intent with the lock
 * id and that route.
 */
package com.brabefen.luna.ui.ota

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.ui.ota.navigation.LockFirmwareCheckRoute
import com.brabefen.luna.ui.ota.navigation.LockFirmwareInfoRoute
import com.brabefen.luna.ui.ota.navigation.LockFirmwareUpdateNavHost
import com.brabefen.luna.ui.ota.navigation.LockFirmwareUpdateRoute
import com.pelnetro.design.theme.MainTheme
import dagger.hilt.android.AndroidEntryPoint
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class LockFirmwareUpdateActivity : ComponentActivity() {
    /**
     * The intent is read only on first access, during composition; a missing extra gives 0, so the
     * flow starts on the info screen.
     */
    private val initRouteLazy = lazy { intent.getIntExtra(INIT_ROUTE_KEY, 0) }
    private val initRoute by initRouteLazy

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the window draws behind the system bars;
        // safeDrawingPadding below keeps content clear of them.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            MainTheme {
                val navController = rememberNavController()

                LockFirmwareUpdateNavHost(
                    onClose = this::finish,
                    onPopBackStackOrClose = {
                        // Started from the info screen: go back to it, otherwise close the activity
                        if (initRoute == 0) {
                            // false keeps the info destination and pops only screens above it;
                            // this works because with route 0 the info screen is the start
                            // destination, so it is on the stack.
                            navController.popBackStack<LockFirmwareInfoRoute>(false)
                        } else {
                            finish()
                        }
                    },
                    modifier = Modifier
                        .background(MainTheme.colors.background)
                        .safeDrawingPadding(),
                    controller = navController,
                    startDestination = when (initRoute) {
                        0 -> LockFirmwareInfoRoute
                        1 -> LockFirmwareCheckRoute
                        2 -> LockFirmwareUpdateRoute
                        else -> {
                            logger.error("Invalid initial route: $initRoute")
                        }
                    },
                    viewModel = hiltViewModel<LockFirmwareUpdateViewModel>(),
                )
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(LockFirmwareUpdateActivity::class.simpleName)
        private const val INIT_ROUTE_KEY = "initRoute"

        @JvmStatic
        fun createIntent(context: Context, lockId: String, initRoute: Int): Intent {
            // The lock id goes under a literal key, so any reader must use the same string.
            return Intent(context, LockFirmwareUpdateActivity::class.java)
                .putExtra("com.brabefen.lock_extras_key", lockId)
                .putExtra(INIT_ROUTE_KEY, initRoute)
        }

    }
}
