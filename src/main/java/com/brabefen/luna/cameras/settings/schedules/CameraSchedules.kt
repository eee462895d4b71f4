package com.brabefen.luna.cameras.settings.schedules

import android.text.format.DateFormat
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.schedules.SchedulesHost
import com.brabefen.luna.model.doorbell.Doorbell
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

    SchedulesHost(
        controller = controller,
        showDeleteDialog = showDeleteDialog,
        succeeded = viewState.value is CameraScheduleViewState.Success,
        deleteFailed = viewState.value == CameraScheduleViewState.Error(CameraScheduleError.DELETE),
        deleting = viewState.value is CameraScheduleViewState.DeleteProgress,
        onDeletePendingSchedule = { model.deletePendingSchedule() },
        introList = { SchedulesScreenContent(model, houseId, controller, onNavigateBack, onFinish, viewState) },
        typeRoute = "AddScheduleTypeCamera",
        typeStep = {
            with(CameraSchedulesNavContent(model, controller, pendingSchedule, showDeleteDialog, houseCameras)) { Content(it) }
        },
        timeStep = {
            val editor = ScheduleEditorContent(
                DEFAULT_START_TIME, DEFAULT_END_TIME, controller, model, pendingSchedule, showDeleteDialog, scope
            ) { time -> scope.async { showTimePickerDialog(is24Hour, time).await() ?: time } }
            with(editor) { ScheduleEditorContent(it) }
        },
        nameStep = {
            with(ScheduleNameContent(viewState, controller, model, houseId, pendingSchedule, houseCameras, showDeleteDialog)) {
                ScheduleNameContent(it)
            }
        },
        errorPage = { CameraSchedulesErrorContent(model, controller, viewState)(this, it) },
    )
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
