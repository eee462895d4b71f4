package com.brabefen.luna.cameras.settings.schedules

import android.text.format.DateFormat
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import java.time.LocalTime
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.slf4j.LoggerFactory

internal val logger = LoggerFactory.getLogger("CameraSchedules")

/** The times a new schedule's editor starts from. */
private val DEFAULT_START_TIME: LocalTime = LocalTime.of(8, 0)
private val DEFAULT_END_TIME: LocalTime = LocalTime.of(18, 0)

/**
 * The camera schedules of a house: the list, then for a new or edited schedule its action and
 * cameras, its days and times, and its name, where it is saved. One view model serves every step,
 * so the pending schedule carries over between them; [preselectedCamera] is the camera a new
 * schedule starts with.
 */
@Composable
fun CameraSchedulesNavHost(
    controller: NavHostController,
    model: CameraSchedulesViewModel = hiltViewModel(),
    houseId: String,
    preselectedCamera: Doorbell?,
    showTimePickerDialog: (Boolean, LocalTime) -> Deferred<LocalTime?>,
    onNavigateBack: () -> Unit,
    onFinish: () -> Unit,
) {
    val pendingSchedule = model.pendingCameraSchedule.collectAsState()
    val houseCameras = model.houseCameras.collectAsState()
    val viewState = model.viewState.collectAsState()
    // Hoisted above the NavHost so that each step can raise the same delete dialog.
    val showDeleteDialog = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val is24Hour = DateFormat.is24HourFormat(LocalContext.current)
    model.preselectedCamera = preselectedCamera

    // A saved or deleted schedule leads back to the list, which loads the schedules again.
    LaunchedEffect(viewState.value) {
        if (viewState.value is CameraScheduleViewState.Success) {
            controller.popBackStack("SchedulesIntroList", false)
        }
    }
    if (viewState.value == CameraScheduleViewState.Error(CameraScheduleError.DELETE)) {
        LaunchedEffect(Unit) {
            controller.navigate("SaveScheduleError")
        }
    }
    if (showDeleteDialog.value) {
        PelneTroAlertDialog(
            title = stringResource(R.string.delete_schedule),
            message = stringResource(R.string.delete_schedule_alert),
            confirmText = stringResource(R.string.delete),
            dismissText = stringResource(R.string.cancel),
            onDismiss = remember { DeleteDialogDismissAction(showDeleteDialog) },
            onConfirm = {
                model.deletePendingSchedule()
                showDeleteDialog.value = false
            },
            onDismissRequest = remember { DeleteDialogDismissAction(showDeleteDialog) }
        )
    }
    if (viewState.value is CameraScheduleViewState.DeleteProgress) {
        PelneTroProgressSpinnerModal(message = stringResource(R.string.saving_changes))
    }

    NavHost(navController = controller, startDestination = "SchedulesIntroList") {
        defaultTransitionComposable("SchedulesIntroList") {
            SchedulesScreenContent(model, houseId, controller, onNavigateBack, onFinish, viewState)
        }
        defaultTransitionComposable("AddScheduleTypeCamera") {
            with(CameraSchedulesNavContent(model, controller, pendingSchedule, showDeleteDialog, houseCameras)) { Content(it) }
        }
        defaultTransitionComposable("AddScheduleDateTime") {
            val editor = ScheduleEditorContent(
                DEFAULT_START_TIME, DEFAULT_END_TIME, controller, model, pendingSchedule, showDeleteDialog, scope
            ) { time -> scope.async { showTimePickerDialog(is24Hour, time).await() ?: time } }
            with(editor) { ScheduleEditorContent(it) }
        }
        defaultTransitionComposable("AddScheduleName") {
            with(ScheduleNameContent(viewState, controller, model, houseId, pendingSchedule, houseCameras, showDeleteDialog)) {
                ScheduleNameContent(it)
            }
        }
        defaultTransitionComposable("SaveScheduleError") {
            CameraSchedulesErrorContent(model, controller, viewState)(this, it)
        }
    }
}

/** Shows (or with [visible] false hides) the dialog that asks to delete the pending schedule. */
fun showDeleteScheduleDialog(isDeleteDialogVisible: MutableState<Boolean>, visible: Boolean = true) {
    isDeleteDialogVisible.value = visible
}

/** The label of a schedule's action. */
@StringRes
fun getScheduleTypeLabelRes(type: CameraScheduleType): Int = when (type) {
    CameraScheduleType.ENABLE_CAMERA -> R.string.Camera_Enable_Camera
    CameraScheduleType.DISABLE_MOTION_ALERTS -> R.string.Camera_Disable_Motion
}

/** The cameras of the house a schedule can hold. */
fun getHouseCameras(cameras: State<List<Doorbell>>): List<Doorbell> = cameras.value
