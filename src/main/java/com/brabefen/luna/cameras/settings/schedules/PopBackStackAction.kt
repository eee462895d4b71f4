/*
 * A callback object that pops the given controller's navigation back stack each time it is
 * invoked.
 */
package com.brabefen.luna.cameras.settings.schedules

import androidx.navigation.NavHostController

class PopBackStackAction(
    private val navController: NavHostController
): () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
