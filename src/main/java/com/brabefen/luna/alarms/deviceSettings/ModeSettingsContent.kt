/*
 * Entry for the inner ModeSettings route. It loads security areas for the current hub into the
 * activity-scoped view model once, collects that view state with lifecycle awareness and renders
 * the themed Surface, Scaffold and list chain.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.brabefen.luna.alarms.model.AlarmHub
import com.pelnetro.design.theme.MainTheme

internal class ModeSettingsContent(
        private val fragment: AlarmHubSettingsFragment,
        private val hub: State<AlarmHub?>,
        private val controller: NavHostController
) {

    @Composable
    fun Content() {
        LaunchedEffect(Unit) {
            // If the hub is null when the effect starts, nothing is loaded and the list shows
            // whatever state the view model already holds.
            hub.value?.let { fragment.securityAreasViewModel.loadSecurityAreas(it) }
        }
        val securityAreasViewState =
                fragment.securityAreasViewModel.securityAreasViewState.collectAsStateWithLifecycle()
        MainTheme {
            SurfaceContent(
                    controller, securityAreasViewState, fragment
            ).Content()
        }
    }
}
