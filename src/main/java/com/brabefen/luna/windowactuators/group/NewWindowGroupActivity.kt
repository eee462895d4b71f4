/*
 * Runs a two-step flow for creating a window actuator group: first device selection, then naming.
 * Both steps share one view model, built for the system id taken from the launching intent, and
 * one animated nav controller that moves between them. Leaving from the naming step sets a result
 * code so the caller can tell a completed group apart from a plain exit. The device step can also
 * open the add-devices activity for the same house and system.
 */
package com.brabefen.luna.windowactuators.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.windowactuators.dashboard.WindowActuatorAddDevicesActivity
import com.brabefen.luna.windowactuators.group.view.NamedGroupScreen
import com.brabefen.luna.windowactuators.group.view.SelectDevicesScreen
import com.brabefen.luna.windowactuators.group.viewmodel.NewWindowGroupViewModel
import com.brabefen.luna.windowactuators.group.viewmodel.NewWindowGroupViewModelFactory
import com.brabefen.luna.windowactuators.navroute.NewWindowGroupRoute
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import kotlin.jvm.JvmStatic
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class NewWindowGroupActivity : SimpleActivity() {

    /**
     * The extras producer runs when the view model is first requested and passes systemId to the
     * Hilt-provided factory. The single instance lives for the activity, so devices picked on the
     * first screen are still there on the naming screen.
     */
    val viewModel by viewModels<NewWindowGroupViewModel>(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<NewWindowGroupViewModelFactory> { factory ->
                factory.create(systemId)
            }
        },
    )

    /**
     * Both ids are read on first use rather than at construction, so the launching intent is in
     * place by then.
     */
    private val houseId by lazy { extractHouseId(this) }
    private val systemId by lazy { extractSystemId(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val navController = rememberAnimatedNavController()

            AnimatedNavHost(
                navController = navController,
                startDestination = "SELECT_DEVICES",
            ) {
                // Both enum keys are in routesMap, so getValue finds each route directly and never
                // uses the map's default.
                defaultTransitionComposable(
                    route = routesMap.getValue(NewWindowGroupRoute.SELECT_DEVICES),
                ) {
                    SelectDevicesScreen(
                        viewModel = viewModel,
                        navController = navController,
                        finishScreen = this@NewWindowGroupActivity::finish,
                        startAddDeviceActivity = {
                            startActivity(
                                WindowActuatorAddDevicesActivity.createIntent(
                                    this@NewWindowGroupActivity,
                                    houseId,
                                    systemId,
                                ),
                            )
                        },
                    )
                }

                defaultTransitionComposable(
                    route = routesMap.getValue(NewWindowGroupRoute.NAMED_GROUP),
                ) {
                    NamedGroupScreen(
                        model = viewModel,
                        controller = navController,
                        color = window.statusBarColor,
                        onFinishActivity = {
                            setResult(WINDOW_NEW_GROUP_COMPLETED_ACTION)
                            finish()
                        },
                    )
                }
            }
        }
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(NewWindowGroupActivity::class.java.simpleName)

        const val WINDOW_NEW_GROUP_REQUEST_CODE = 1103
        const val WINDOW_NEW_GROUP_COMPLETED_ACTION = 1000

        // Routes missing from the map fall back to the device selection screen.
        val routesMap: Map<NewWindowGroupRoute, String> = hashMapOf(
            NewWindowGroupRoute.SELECT_DEVICES to "SELECT_DEVICES",
            NewWindowGroupRoute.NAMED_GROUP to "NAMED_GROUP",
        ).withDefault { "SELECT_DEVICES" }

        /**
         * The extra keys written here must match the keys read by extractSystemId and
         * extractHouseId.
         */
        @JvmStatic
        fun createIntent(
            context: Context?,
            systemId: String,
            houseId: String,
        ): Intent = Intent(context, NewWindowGroupActivity::class.java)
            .putExtra("wa_system_id", systemId)
            .putExtra("wa_house_id", houseId)

        /**
         * A missing intent or missing extra gives an empty string, not null, so callers such as
         * createIntent always get a non-null id.
         */
        private fun extractHouseId(activity: NewWindowGroupActivity): String =
            activity.intent?.getStringExtra("wa_house_id") ?: ""

        private fun extractSystemId(activity: NewWindowGroupActivity): String =
            activity.intent?.getStringExtra("wa_system_id") ?: ""
    }
}
