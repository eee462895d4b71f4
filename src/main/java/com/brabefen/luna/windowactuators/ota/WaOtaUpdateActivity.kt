/*
 * Runs the window-actuator OTA update flow as an animated Compose navigation graph of five
 * screens, starting at the route carried by the launching intent. Intent extras are read lazily on
 * first use. The view model comes from a Hilt assisted factory that receives the system id. Every
 * screen shares one view model and nav controller. Each close callback sets RESULT_CANCELED and
 * finishes, except on the completion screen, which sets RESULT_OK. createIntent writes the same
 * extra keys that the read helpers expect.
 */
package com.brabefen.luna.windowactuators.ota

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.CreationExtras
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.windowactuators.navroute.WaOtaUpdateRoute
import com.brabefen.luna.windowactuators.ota.view.WaOtaCheckUpdateScreen
import com.brabefen.luna.windowactuators.ota.view.WaOtaFailedListContent
import com.brabefen.luna.windowactuators.ota.view.WaOtaUpdateCompleteScreen
import com.brabefen.luna.windowactuators.ota.view.WaOtaUpdateListScreen
import com.brabefen.luna.windowactuators.ota.view.WaOtaUpdatingScreen
import com.brabefen.luna.windowactuators.ota.viewmodel.WaOtaUpdateViewModel
import com.brabefen.luna.windowactuators.ota.viewmodel.WaOtaUpdateViewModelFactory
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Activity hosting the Window Actuators OTA update flow.
 *
 * Starts at the route passed in the intent.
 *
 * Results:
 * - RESULT_OK: Update completed successfully
 * - RESULT_CANCELED: User cancelled
 */
@AndroidEntryPoint
class WaOtaUpdateActivity : ComponentActivity() {

    /**
     * Read only by creationExtras, so it is resolved when the view model is first built; a missing
     * extra gives an empty string.
     */
    private val systemId: String by lazy { readSystemId(this) }

    /**
     * The intent must carry the route extra, because readRoute casts it to a non-null type;
     * createIntent always sets it, defaulting to CHECK_UPDATES.
     */
    val route: WaOtaUpdateRoute by lazy { readRoute(this) }

    /**
     * Empty when the extra is absent, so the failed-list screen then gets an empty list.
     */
    val failedList: Array<String> by lazy { readFailedList(this) }

    val forceUpdate: Boolean by lazy { readForceUpdate(this) }

    /**
     * Activity-scoped, so one instance survives configuration changes and is shared by all screens
     * below.
     */
    val viewModel: WaOtaUpdateViewModel by viewModels(extrasProducer = { creationExtras(this) })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val navController = rememberAnimatedNavController()
            // getValue honours the map's withDefault fallback, where a plain get would return
            // null.
            val startDestination = routeLabels.getValue(route)
            AnimatedNavHost(navController, startDestination) {
                defaultTransitionComposable(routeLabels.getValue(WaOtaUpdateRoute.CHECK_UPDATES)) {
                    WaOtaCheckUpdateScreen(viewModel, navController, {
                        setResult(RESULT_CANCELED)
                        finish()
                    })
                }
                defaultTransitionComposable(routeLabels.getValue(WaOtaUpdateRoute.UPDATES_AVAILABLE)) {
                    // Only the update list screen receives the force-update flag.
                    WaOtaUpdateListScreen(viewModel, navController, forceUpdate, {
                        setResult(RESULT_CANCELED)
                        finish()
                    })
                }
                defaultTransitionComposable(routeLabels.getValue(WaOtaUpdateRoute.UPDATING)) {
                    WaOtaUpdatingScreen(viewModel, navController, {
                        setResult(RESULT_CANCELED)
                        finish()
                    })
                }
                defaultTransitionComposable(routeLabels.getValue(WaOtaUpdateRoute.UPDATE_COMPLETE)) {
                    WaOtaUpdateCompleteScreen(viewModel, navController, {
                        // The only path that reports success to the caller.
                        setResult(RESULT_OK)
                        finish()
                    })
                }
                defaultTransitionComposable(routeLabels.getValue(WaOtaUpdateRoute.UPDATE_FAIL_LIST_DASHBOARD)) {
                    WaOtaFailedListContent(
                        failedList.toList(),
                        {
                            // Go back to the check screen, navigating there if it is not on the back stack
                            if (!navController.popBackStack("CHECK_UPDATES", false)) {
                                // popBackStack returns false when no CHECK_UPDATES entry exists,
                                // for example when the activity started directly at the
                                // failed-list route, so a fresh check screen is pushed instead.
                                navController.navigate("CHECK_UPDATES")
                            }
                        },
                        {
                            setResult(RESULT_CANCELED)
                            finish()
                        }
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Tagged with the simple class name rather than the fully qualified one.
         */
        val LOG: Logger = LoggerFactory.getLogger(WaOtaUpdateActivity::class.java.simpleName)

        // Navigation route per update route; unknown routes fall back to CHECK_UPDATES
        private val routeLabels: Map<WaOtaUpdateRoute, String> =
            hashMapOf(
                WaOtaUpdateRoute.CHECK_UPDATES to "CHECK_UPDATES",
                WaOtaUpdateRoute.UPDATES_AVAILABLE to "UPDATES_AVAILABLE",
                WaOtaUpdateRoute.UPDATING to "UPDATING",
                WaOtaUpdateRoute.UPDATE_COMPLETE to "UPDATE_COMPLETE",
                WaOtaUpdateRoute.UPDATE_FAIL_LIST_DASHBOARD to "UPDATE_FAIL_LIST_DASHBOARD",
            ).withDefault { "CHECK_UPDATES" }

        private fun readSystemId(activity: WaOtaUpdateActivity): String {
            // A null intent or a missing extra both yield an empty string.
            return activity.intent?.getStringExtra("wa_system_id") ?: ""
        }

        private fun readRoute(activity: WaOtaUpdateActivity): WaOtaUpdateRoute {
            // The extra is stored as a Serializable by createIntent and is cast back here.
            return activity.intent?.getSerializableExtra("wa_route_id") as WaOtaUpdateRoute
        }

        private fun readFailedList(activity: WaOtaUpdateActivity): Array<String> {
            // A missing extra falls back to an empty array.
            return activity.intent?.getStringArrayExtra("wa_failed_list") ?: arrayOf()
        }

        private fun readForceUpdate(activity: WaOtaUpdateActivity): Boolean {
            // False when the extra is missing or the intent is null.
            return activity.intent?.getBooleanExtra("wa_force_update", false) ?: false
        }

        private fun creationExtras(activity: WaOtaUpdateActivity): CreationExtras {
            // Hilt supplies the assisted factory. The lambda reads systemId, which triggers its
            // lazy read of the intent at view model creation time.
            return activity.defaultViewModelCreationExtras.withCreationCallback<WaOtaUpdateViewModelFactory> {
                it.create(activity.systemId)
            }
        }

        /**
         * Lets Java callers invoke this as a static method on the activity class.
         */
        @JvmStatic
        fun createIntent(
            context: Context?,
            systemId: String,
            route: WaOtaUpdateRoute = WaOtaUpdateRoute.CHECK_UPDATES,
            failedList: Array<String> = arrayOf(),
            forceUpdate: Boolean = false,
        ): Intent {
            // Keys must stay identical to those in the read helpers; the route goes in as a
            // Serializable extra.
            return Intent(context, WaOtaUpdateActivity::class.java)
                .putExtra("wa_system_id", systemId)
                .putExtra("wa_route_id", route)
                .putExtra("wa_failed_list", failedList)
                .putExtra("wa_force_update", forceUpdate)
        }
    }
}
