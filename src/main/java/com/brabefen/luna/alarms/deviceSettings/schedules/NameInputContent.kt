/*
 * Composable content for the step where the user names a schedule. It builds a suggested name,
 * reacts to the view model's save state, and shows the shared name input screen. The entered name
 * is stored in the view model and then saved for the hub's house. A save error pops back to the
 * previous screen, and a progress state overlays a saving spinner. In edit mode the screen gets a
 * delete icon, which sets the caller-owned dialogVisible flag.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.getActionStringRes
import com.brabefen.luna.ui.common.universal.setup.NameInputScreen
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.theme.Icons

class NameInputContent(
    val navController: NavHostController,
    val model: AlarmSchedulesViewModel,
    val hub: AlarmHub,
    val dataState: State<AlarmScheduleData?>,
    val securityAreas: List<SecurityArea>,
    val viewState: State<AlarmScheduleViewState>,
    val dialogVisible: MutableState<Boolean>
) {

    @Composable
    fun AnimatedVisibilityScope.content(navBackStackEntry: NavBackStackEntry) {
        // The action text is looked up only when data and an action exist. For an action text Arm
        // and areas named Garage and Hall, an empty name becomes "Arm Garage, Hall". This is
        // because joinToString separates entries with a comma and a space, and ids without a
        // matching area show as the id itself.
        val actionStringId = dataState.value?.action?.getActionStringRes()
        val actionString = actionStringId?.let { stringResource(id = it) }

        // An empty name is replaced by the action and the names of the selected areas
        val defaultName = if (dataState.value?.name?.isEmpty() == true) {
            "$actionString ${
                dataState.value?.areaIDs?.joinToString {
                    resolveAreaName(securityAreas, it)
                }
            }"
        } else {
            // A non-empty stored name is kept as it is, and missing data gives an empty string.
            dataState.value?.name ?: ""
        }

        // The view state is compared by equality with a newly built Error(SAVE) value. The
        // LaunchedEffect is keyed on Unit, so it pops once for as long as this branch stays in
        // composition.
        if (viewState.value == AlarmScheduleViewState.Error(AlarmScheduleError.SAVE)) {
            LaunchedEffect(Unit) {
                // Leave the name input once saving has failed
                navController.popBackStack()
            }
        }

        if (viewState.value is AlarmScheduleViewState.Progress) {
            PelneTroProgressSpinnerModal(stringResource(id = com.brabefen.luna.R.string.msg_saving))
        }

        NameInputScreen(
            defaultName = defaultName,
            title = stringResource(id = com.brabefen.luna.R.string.text_name_schedules),
            subTitle = stringResource(id = com.brabefen.luna.R.string.text_set_name_for_schedule),
            trailingIconResId = if (model.editMode) Icons.DELETE.resId else null,
            onTrailingClick = { dialogVisible.value = true },
            primaryButtonText = stringResource(id = com.brabefen.luna.R.string.msg_save),
            onBackPressed = { navController.popBackStack() },
            onPrimaryButtonClicked = { saveScheduleName(model, hub, it) },
            showBackArrow = true
        )
    }

    companion object {
        fun resolveAreaName(areas: List<SecurityArea>, areaId: String): String =
            areas.firstOrNull { it.areaId == areaId }?.areaName ?: areaId

        /**
         * setName runs before savePendingSchedule because the save call receives only the house
         * id, so the name must already be in the model.
         */
        fun saveScheduleName(model: AlarmSchedulesViewModel, hub: AlarmHub, input: String) {
            model.setName(input)
            model.savePendingSchedule(hub.houseId)
        }
    }
}
