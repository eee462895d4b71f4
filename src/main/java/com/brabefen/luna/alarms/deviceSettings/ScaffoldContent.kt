/*
 * Wraps the list in a Scaffold whose top bar gets the inner controller, and passes the Scaffold's
 * content padding on so that the list starts below the bar.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.utils.viewmodel.ViewModelResult

internal class ScaffoldContent(
        private val controller: NavHostController,
        private val result: State<ViewModelResult<List<SecurityArea>>>,
        private val fragment: AlarmHubSettingsFragment
) {

    @Composable
    fun Content() {
        Scaffold(
                topBar = { BackButtonTopBar(controller = controller).Content() },
        ) { padding ->
            HubSettingsListContent(
                    fragment, result, controller
            ).Content(padding)
        }
    }
}
