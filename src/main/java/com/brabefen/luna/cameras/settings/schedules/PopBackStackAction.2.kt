package com.brabefen.luna.cameras.settings.schedules

import androidx.navigation.NavHostController

/**
 * The class form gives remember a stable callback. The boolean from popBackStack is dropped.
 */
class PopBackStackAction(private val navController: NavHostController) : Function0<Unit> {
    override fun invoke() {
        navController.popBackStack()
    }
}
