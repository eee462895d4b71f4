/*
 * Shows and edits the actuators of one window group. The system and group ids come in as intent
 * extras written by createIntent. They are handed to a Hilt-assisted factory that builds the view
 * model. The Compose content is a nav host with a single destination, whose screen gets that view
 * model, the nav controller and the window's status bar colour.
 */
package com.brabefen.luna.windowactuators.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.windowactuators.group.view.ManageGroupDevicesScreen
import com.brabefen.luna.windowactuators.group.viewmodel.EditWindowGroupViewModel
import com.brabefen.luna.windowactuators.group.viewmodel.EditWindowGroupViewModelFactory
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/** The settings of one window group of a system: the actuators it holds. */
@AndroidEntryPoint
class EditWindowGroupActivity : SimpleActivity() {

    /**
     * Both ids are read lazily from the extras that createIntent writes, and a missing extra gives
     * an empty string.
     */
    private val systemId by lazy { intent?.getStringExtra("wa_system_id") ?: "" }
    private val groupId by lazy { intent?.getStringExtra("wa_group_id") ?: "" }

    /**
     * The factory runs when viewModel is first read, inside setContent. By then the intent is
     * available for the lazy ids.
     */
    val viewModel by viewModels<EditWindowGroupViewModel>(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<EditWindowGroupViewModelFactory> { factory ->
                factory.create(systemId, groupId)
            }
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val navController = rememberAnimatedNavController()
            AnimatedNavHost(navController = navController, startDestination = MANAGE_GROUP_DEVICES) {
                defaultTransitionComposable(MANAGE_GROUP_DEVICES) {
                    ManageGroupDevicesScreen(color = window.statusBarColor, model = viewModel, controller = navController)
                }
            }
        }
    }

    companion object {
        private const val MANAGE_GROUP_DEVICES = "MANAGE_GROUP_DEVICES"

        /**
         * The extra keys here must match the ones systemId and groupId read above.
         */
        @JvmStatic
        fun createIntent(context: Context?, systemId: String, groupId: String): Intent =
            Intent(context, EditWindowGroupActivity::class.java)
                .putExtra("wa_system_id", systemId)
                .putExtra("wa_group_id", groupId)
    }
}
