/*
 * Moves the inner NavHost to the Error route; run is declared suspend so it can be called from
 * LaunchedEffect, but the navigate call itself does not suspend.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.navigation.NavHostController

internal class NavigateToErrorCoroutine(private val controller: NavHostController) {

    suspend fun run() {
        controller.navigate(AlarmHubSettingsFragment.Routes.Error.name)
    }
}
