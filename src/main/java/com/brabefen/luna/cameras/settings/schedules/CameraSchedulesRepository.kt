/*
 * Adapts the shared schedules repository to camera schedules. getSchedules turns fetched scheduled
 * actions into CameraScheduleData and keeps only range plans whose start action is a
 * camera-enabled or motion-alert action; it caches the converted list after each successful fetch.
 * saveCameraSchedule builds a RangePlan request from CameraScheduleData and then creates or
 * updates it, depending on whether the data already has an id. Deletion is passed straight
 * through.
 */
package com.brabefen.luna.cameras.settings.schedules

import com.brabefen.luna.alarms_cameras_common.schedules.ScheduledAction
import com.brabefen.luna.alarms_cameras_common.schedules.ScheduledAction.Plan.DeletedPlan
import com.brabefen.luna.alarms_cameras_common.schedules.ScheduledAction.Plan.MomentPlan
import com.brabefen.luna.alarms_cameras_common.schedules.ScheduledAction.Plan.RangePlan
import com.brabefen.luna.alarms_cameras_common.schedules.SchedulesRepository
import com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledActionRequest
import com.brabefen.luna.alarms_cameras_common.schedules.toDaySet
import com.brabefen.luna.alarms_cameras_common.schedules.toRequestList
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.utils.AuResult
import java.time.LocalTime
import javax.inject.Inject
import org.slf4j.LoggerFactory

class CameraSchedulesRepository @Inject constructor(
    private val schedulesRepository: SchedulesRepository
) {
    /**
     * Replaced only after a successful fetch; a failed fetch leaves the previous list in place.
     */
    var latestScheduleResult: List<CameraScheduleData> = emptyList<CameraScheduleData>()
        private set

    /**
     * Any other action kind maps to null, which makes getSchedules drop that schedule.
     */
    private fun ScheduledAction.Action.toScheduleType(): CameraScheduleType? {
        return when (this) {
            is ScheduledAction.Action.CameraMotionAlerts -> CameraScheduleType.DISABLE_MOTION_ALERTS
            is ScheduledAction.Action.CameraEnabled -> CameraScheduleType.ENABLE_CAMERA
            else -> null
        }
    }

    /**
     * Both camera action kinds keep their targets in doorbellIDs; any other kind yields an empty
     * set.
     */
    private fun ScheduledAction.Action.cameraIds(): Set<String> {
        return when (this) {
            is ScheduledAction.Action.CameraMotionAlerts -> doorbellIDs
            is ScheduledAction.Action.CameraEnabled -> doorbellIDs
            else -> setOf()
        }
    }

    suspend fun deleteCameraSchedule(scheduleId: String): AuResult<Unit> {
        return schedulesRepository.deleteSchedule(scheduleId)
    }

    suspend fun getSchedules(houseId: String): AuResult<List<CameraScheduleData>> {
        val result = schedulesRepository.getSchedules(houseId)
        // A failure drops the underlying error and returns a fixed message instead.
        return when (result) {
            is AuResult.Failure -> AuResult.Failure(Error("Error fetching camera schedules"))
            is AuResult.Success -> {
                logger.debug("got list schedules response: {}", result.value)
                val listResult =
                    result.value.mapNotNull { scheduledAction ->
                        val action =
                            when (val plan = scheduledAction.plan) {
                                is RangePlan -> plan.startAction
                                is MomentPlan -> plan.action
                                // Returning null from the lambda drops deleted schedules from the
                                // result.
                                DeletedPlan -> return@mapNotNull null
                            }

                        // Only range plans carry the start/stop times shown for a camera schedule
                        val plan = (scheduledAction.plan as? RangePlan)
                        // A moment plan passes the step above but leaves plan null here, so it is
                        // dropped at the check below.
                        val type = action.toScheduleType()

                        if (type == null || plan == null) {
                            null
                        } else {
                            CameraScheduleData(
                                id = scheduledAction.scheduledActionID,
                                type = type,
                                cameraIds = action.cameraIds().toSet(),
                                activationTime = LocalTime.ofSecondOfDay(plan.startTime.toLong()),
                                deactivationTime = LocalTime.ofSecondOfDay(plan.stopTime.toLong()),
                                activationDays = plan.recurrence.toDaySet(),
                                name = scheduledAction.name
                            )
                        }
                    }

                latestScheduleResult = listResult
                AuResult.Success(listResult)
            }
        }
    }

    /**
     * Creates or updates request to schedules service.
     * On success returns the schedule id
     */
    internal suspend fun saveCameraSchedule(
        houseId: String,
        scheduleData: CameraScheduleData
    ): AuResult<String?> {
        val name = scheduleData.name
        // A missing time is sent as 0, which is midnight; 07:30 is sent as 27000.
        val startTime = scheduleData.activationTime?.toSecondOfDay() ?: 0
        val stopTime = scheduleData.deactivationTime?.toSecondOfDay() ?: 0
        val recurrence = scheduleData.activationDays.toRequestList()

        // The start action sets state false and the stop action sets state true. For ENABLE_CAMERA
        // this means cameras are off during the range and back on at its end.
        val startAction =
            when (scheduleData.type) {
                CameraScheduleType.ENABLE_CAMERA ->
                    ScheduledAction.Action.CameraEnabled(scheduleData.cameraIds, state = false)
                CameraScheduleType.DISABLE_MOTION_ALERTS ->
                    ScheduledAction.Action.CameraMotionAlerts(scheduleData.cameraIds, state = false)
            }
        val stopAction =
            when (scheduleData.type) {
                CameraScheduleType.ENABLE_CAMERA ->
                    ScheduledAction.Action.CameraEnabled(scheduleData.cameraIds, state = true)
                CameraScheduleType.DISABLE_MOTION_ALERTS ->
                    ScheduledAction.Action.CameraMotionAlerts(scheduleData.cameraIds, state = true)
            }

        val request =
            ScheduledActionRequest(
                houseID = houseId,
                name = name,
                plan = RangePlan(
                    startTime = startTime,
                    stopTime = stopTime,
                    recurrence = recurrence,
                    startAction = startAction,
                    stopAction = stopAction
                )
            )

        val scheduleId = scheduleData.id
        // A null id means the schedule is new, so it is created and the create result is returned
        // as is.
        return if (scheduleId == null) {
            schedulesRepository.createSchedule(request)
                .also {
                    logger.debug("saveCameraSchedule => {}", it)
                }
        } else {
            // The update result is mapped to the existing id, so callers receive a schedule id on
            // both paths.
            schedulesRepository.updateSchedule(scheduleId, request).map { scheduleData.id }
                .also {
                    logger.debug("saveCameraSchedule => {}", it)
                }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(CameraSchedulesRepository::class.java)
    }
}
