/*
 * Small function objects and a helper used as screen callbacks. They pop the back stack, raise a
 * delete-dialog flag, open the SaveScheduleError route, and turn an area id into its display name.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.brabefen.luna.alarms.model.SecurityArea

class PopBackStackCallback(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}

class ShowDeleteDialogCallback(private val showDeleteDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = true
    }
}

class SaveErrorNavigation(private val navController: NavHostController) {

    fun navigate() {
        navController.navigate("SaveScheduleError")
    }
}

class SecurityAreaNameMapper(private val securityAreas: List<SecurityArea>) : (String) -> String {
    /**
     * Returns the name of the first area whose id matches. When no area matches, the id itself is
     * returned, so an area list without a9 maps a9 to a9.
     */
    override operator fun invoke(areaId: String): String = getSecurityAreaName(securityAreas, areaId)

    private fun getSecurityAreaName(securityAreas: List<SecurityArea>, areaId: String): String =
        securityAreas.firstOrNull { it.areaId == areaId }?.areaName ?: areaId
}
