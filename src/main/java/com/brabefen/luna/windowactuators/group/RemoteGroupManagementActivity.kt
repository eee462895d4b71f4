/*
 * Hosts the remote group management screens in a Compose navigation graph with two routes: the
 * remote list, and a group selection list keyed by a group name argument. The launch extras supply
 * the system, remote and house ids, which are read lazily and also feed the view model's assisted
 * factory. Both result launchers are registered as property initializers, so they exist before the
 * activity starts, as the activity result API requires. The graph content classes call back into
 * this activity to open settings or group creation. Those results either reload the group list or
 * finish the activity.
 */
package com.brabefen.luna.windowactuators.group

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavType
import androidx.navigation.navArgument

import com.brabefen.luna.R
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.windowactuators.group.viewmodel.RemoteGroupManagementViewModel
import com.brabefen.luna.windowactuators.group.viewmodel.RemoteGroupManagementViewModelFactory
import com.brabefen.luna.windowactuators.navroute.RemoteGroupRoute
import com.brabefen.luna.windowactuators.navroute.WADeviceSettingsRoute
import com.brabefen.luna.windowactuators.settings.WADeviceSettingsActivity
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController

import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@AndroidEntryPoint
class RemoteGroupManagementActivity : AppCompatActivity() {
    companion object {
        val LOG: Logger =
            LoggerFactory.getLogger(RemoteGroupManagementActivity::class.java.simpleName)

        // Unknown routes fall back to the remote list route
        private val routeTitles = hashMapOf(
            RemoteGroupRoute.REMOTE_LIST to "REMOTE_LIST",
            RemoteGroupRoute.SELECT_GROUP_LIST to "SELECT_GROUP_LIST/{wa_remote_group_name}"
        )
            .withDefault {
            "REMOTE_LIST"
        }

        /**
         * Extra keys here must match the ones the lazy id properties read; an id whose extra is
         * absent reads back as an empty string.
         */
        @JvmStatic
        fun createIntent(context: Context?, systemId: String, remoteId: String, houseId: String): Intent =
            Intent(context, RemoteGroupManagementActivity::class.java)
                .putExtra("wa_system_id", systemId)
                .putExtra("wa_remote_id", remoteId)
                .putExtra("wa_house_id", houseId)
    }

    /**
     * Read-only view model upon which the UI operates.
     */
    internal val viewModel by viewModels<RemoteGroupManagementViewModel>(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<RemoteGroupManagementViewModelFactory> { factory ->
            factory.create(systemId, remoteId)
        }
    })

    /**
     * The system identifier passed in the launch intent.
     */
    internal val systemId: String by lazy { intent?.getStringExtra("wa_system_id") ?: "" }

    /**
     * The target remote identifier.
     */
    private val remoteId: String by lazy { intent?.getStringExtra("wa_remote_id") ?: "" }

    /**
     * The house identifier passed in the launch intent.
     */
    internal val houseId: String by lazy { intent?.getStringExtra("wa_house_id") ?: "" }

    /**
     * Launches [NewWindowGroupActivity]; reloads the group list when it returns result code 1000.
     */
    internal val groupListLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == NewWindowGroupActivity.WINDOW_NEW_GROUP_COMPLETED_ACTION) {
            // Fetches the group list again so that a group created in the launched screen shows
            // up; other result codes leave the list as it is.
            viewModel.getGroupListData()
        }
    }

    /**
     * Finishes this activity once the settings screen reports a completed remote reset.
     */
    private val resetLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // Compared with true because data may be null; an absent flag defaults to false, so
            // the activity stays open.
            if (data?.getBooleanExtra("REMOTE_RESET_COMPLETE_KEY", false) == true) {
                this@RemoteGroupManagementActivity.finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // Remembered so the same controller, and with it the back stack, survives
            // recomposition.
            val controller = rememberAnimatedNavController()

            // Both content objects receive the same controller, so each screen can navigate to any
            // route declared in this host.
            val removeGroupContent =
                RemoteListGraphContent(this@RemoteGroupManagementActivity, controller)
            val selectGroupListContent =
                RemoteSelectGroupGraphContent(this@RemoteGroupManagementActivity, controller)

            // Route strings go through getValue, so a key missing from routeTitles resolves to the
            // remote list route instead of throwing.
            AnimatedNavHost(
                navController = controller,
                startDestination = routeTitles.getValue(RemoteGroupRoute.REMOTE_LIST)
            ) {
                defaultTransitionComposable(routeTitles.getValue(RemoteGroupRoute.REMOTE_LIST)) {
                    removeGroupContent.RemoteListContent(this, it)
                }
                // The argument name must match the placeholder in the SELECT_GROUP_LIST route
                // string; RemoteSelectGroupGraphContent reads it back from the back stack entry.
                defaultTransitionComposable(
                    routeTitles.getValue(RemoteGroupRoute.SELECT_GROUP_LIST),
                    arguments = listOf(
                        navArgument("wa_remote_group_name") { type = NavType.StringType })
                ) {
                    selectGroupListContent.RemoteSelectGroupContent(this, it)
                }
            }
        }
    }

    /**
     * Launches the device settings activity for the remote.
     */
    internal fun launchSettingsActivity() {
        // Goes through resetLauncher so that a completed reset reported by the settings screen
        // also closes this activity; the remote id is passed as the device id.
        resetLauncher.launch(
            WADeviceSettingsActivity.createIntent(
                context = this,
                systemId = systemId,
                houseId = houseId,
                deviceId = remoteId,
                targetRoute = WADeviceSettingsRoute.REMOTE_SETTINGS
            )
        )
    }

    /**
     * Returns an indexed string associated with the given index.
     */
    internal fun getIndexedString(index: Int) = getString(R.string.number_label, index.toString())
}
