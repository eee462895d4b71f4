/*
 * A function object that, when called, pops the top entry off the held controller's back stack.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.navigation.NavHostController

internal class PopBackStackAction(private val controller: NavHostController) : () -> Unit {
    override fun invoke() = controller.navigateBack()
    private fun NavHostController.navigateBack() {
        popBackStack()
    }
}
