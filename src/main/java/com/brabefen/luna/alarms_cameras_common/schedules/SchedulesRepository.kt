/*
 * Wraps the API client's scheduled-action calls, turning each network AuResult into an AuResult of
 * what callers need: an ID string, a list of parsed schedules, or Unit. Reading converts each
 * response item into a ScheduledAction by decoding its plan JSON. Any item that fails to convert
 * is dropped with a logged warning rather than failing the whole list. The class keeps no state
 * beyond the injected client.
 */
package com.brabefen.luna.alarms_cameras_common.schedules

import com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledActionRequest
import com.brabefen.luna.alarms_cameras_common.schedules.dto.ScheduledAlarmCameraActionResponse
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.orchestra.util.map
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.ktserialization.JsonUtil
import javax.inject.Inject
import org.slf4j.LoggerFactory

class SchedulesRepository @Inject constructor(
    private val brabefenApiClient: BrabeFenAPIClientWrapper,
) {

    companion object {
        private val LOGGER = LoggerFactory.getLogger(SchedulesRepository::class.java)
    }

    suspend fun createSchedule(schedule: ScheduledActionRequest): AuResult<String> {
        // Yields the scheduled-action ID taken from the create response body.
        return brabefenApiClient.createScheduledAction(schedule).map {
            it.value.scheduledActionID
        }
    }

    /**
     * mapNotNull drops entries that fail to convert, so the list can be shorter than the server's.
     * If every entry fails, the result is an empty list.
     */
    suspend fun getSchedules(houseId: String): AuResult<List<ScheduledAction>> {
        return brabefenApiClient.getHouseScheduledActions(houseId).map {
            it.value.mapNotNull { scheduledAction ->
                toScheduledAction(scheduledAction)
            }
        }
    }

    suspend fun updateSchedule(scheduleId: String, schedule: ScheduledActionRequest): AuResult<String> {
        // The response body is ignored and the caller's own scheduleId is returned, so update
        // yields an ID just like create.
        return brabefenApiClient.updateScheduledAction(scheduleId, schedule).map {
            scheduleId
        }
    }

    suspend fun deleteSchedule(scheduleId: String): AuResult<Unit> {
        // The empty lambda discards the response value, keeping only the success or failure
        // outcome.
        return brabefenApiClient.deleteScheduledAction(scheduleId).map { }
    }

    // Returns null when the plan cannot be parsed
    private fun toScheduledAction(it: ScheduledAlarmCameraActionResponse): ScheduledAction? {
        // The plan is turned back into text with toString and decoded into ScheduledAction.Plan
        // with the shared network Json. A null name falls back to the scheduledActionID.
        return try {
            ScheduledAction(
                scheduledActionID = it.scheduledActionID,
                houseID = it.houseID,
                plan = JsonUtil.networkJson.decodeFromString(
                    ScheduledAction.Plan.serializer(),
                    it.plan.toString(),
                ),
                name = it.name ?: it.scheduledActionID,
            )
        } catch (e: Exception) {
            // Any exception here, including a decode failure, is logged and turned into null so
            // that getSchedules skips this entry.
            LOGGER.warn("failed to parse res", e)
            null
        }
    }
}
