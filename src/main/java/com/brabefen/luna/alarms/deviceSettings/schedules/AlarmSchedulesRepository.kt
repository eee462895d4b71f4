/*
 * Adapts the shared schedules repository to alarm arm and disarm schedules. getSchedules fetches a
 * house's scheduled actions and keeps only moment plans whose action gives both an arm state and
 * an alarm id. It converts those to AlarmScheduleData and caches the list in latestScheduleResult.
 * saveAlarmSchedule goes the other way: it builds a moment-plan request and creates or updates
 * depending on whether the data has an id. Deletion passes straight through.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.alarms_cameras_common.schedules.ScheduledAction
import com.brabefen.luna.alarms_cameras_common.schedules.SchedulesRepository
import com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledActionRequest
import com.brabefen.luna.alarms_cameras_common.schedules.toDaySet
import com.brabefen.luna.alarms_cameras_common.schedules.toRequestList
import com.brabefen.luna.utils.AuResult

import java.time.LocalTime

import javax.inject.Inject

import org.slf4j.LoggerFactory

class AlarmSchedulesRepository @Inject constructor(
    private val schedulesRepository: SchedulesRepository
) {

    // Schedules mapped by the last successful getSchedules call
    var latestScheduleResult: List<AlarmScheduleData> = emptyList()
        private set

    suspend fun deleteAlarmSchedule(scheduleId: String) = schedulesRepository.deleteSchedule(scheduleId)

    /**
     * A failure from the shared repository is replaced by a generic error message, and the cached
     * list is left as it was.
     */
    suspend fun getSchedules(houseId: String): AuResult<List<AlarmScheduleData>> {
        return when (val response = schedulesRepository.getSchedules(houseId)) {
            is AuResult.Failure -> AuResult.Failure(Error("Error fetching alarm schedules"))
            is AuResult.Success -> {
                logger.debug("got list schedules response: {}", response.value)
                // Any action that maps to null is dropped, so the result can be shorter than the
                // response or empty.
                val scheduledActions = response.value.mapNotNull { scheduledAction ->
                    val action = when (val plan = scheduledAction.plan) {
                        is ScheduledAction.Plan.MomentPlan -> plan.action
                        is ScheduledAction.Plan.RangePlan -> plan.startAction
                        // A deleted plan has no action, so its entry is skipped before the alarm
                        // mapping runs.
                        ScheduledAction.Plan.DeletedPlan -> return@mapNotNull null
                    }
                    // Range plans get past the first step, but the cast gives null, so they are
                    // also dropped at the check below.
                    val plan = scheduledAction.plan as? ScheduledAction.Plan.MomentPlan
                    val armState = action.toArmState()
                    val alarmId = action.alarmIdOf()
                    if (plan == null || armState == null || alarmId == null)
                        null
                    else
                        AlarmScheduleData(
                            alarmId = alarmId,
                            id = scheduledAction.scheduledActionID,
                            action = armState,
                            areaIDs = action.areaIdsOf(),
                            activationTime = LocalTime.ofSecondOfDay(plan.time.toLong()),
                            activationDays = plan.recurrence.toDaySet(),
                            name = scheduledAction.name
                        )
                }
                // The cache is replaced only on success, with the filtered list rather than the
                // raw response.
                latestScheduleResult = scheduledActions
                AuResult.Success(scheduledActions)
            }
        }
    }

    internal suspend fun saveAlarmSchedule(houseId: String, scheduleData: AlarmScheduleData): AuResult<String> {
        val name = scheduleData.name
        // The time is stored as seconds since midnight, for example 07:30 gives 27000; a missing
        // time is saved as 0, which reads back as midnight.
        val time = scheduleData.activationTime?.toSecondOfDay() ?: 0
        val recurrence = scheduleData.activationDays.toRequestList()
        // This is the inverse of toArmState: partial arm maps to arm home and full arm maps to arm
        // away.
        val action = when (scheduleData.action) {
            ArmStateRequest.DISARM -> ScheduledAction.Action.AlarmDisarm(scheduleData.alarmId, scheduleData.areaIDs.toList())
            ArmStateRequest.PARTIAL_ARM -> ScheduledAction.Action.AlarmArmHome(scheduleData.alarmId, scheduleData.areaIDs.toList())
            ArmStateRequest.FULL_ARM -> ScheduledAction.Action.AlarmArmAway(scheduleData.alarmId, scheduleData.areaIDs.toList())
        }

        val plan = ScheduledAction.Plan.MomentPlan(time, recurrence, action)
        val scheduledActionRequest = ScheduledActionRequest(houseId, name, plan)

        // With no id a new schedule is created, otherwise the existing one is updated; either way
        // the AuResult<String> is returned unchanged.
        val result = with(scheduleData) {
            if (id == null)
                schedulesRepository.createSchedule(scheduledActionRequest)
            else
                schedulesRepository.updateSchedule(id, scheduledActionRequest)
        }
        logger.debug("saveAlarmSchedule => {}", result)
        return result
    }

    companion object {
        private val logger = LoggerFactory.getLogger(AlarmSchedulesRepository::class.java)
    }
}
