/*
 * Gives screens the cloud calls for a lock's scheduled actions. Listing and adding are keyed by
 * lock id, while confirming and deleting are keyed by the schedule's own id. Each call returns the
 * API wrapper's AuResult as is.
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.data

import com.brabefen.luna.model.SuccessResponse
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.AddScheduledLockActionRequest
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.ScheduledLockUnLockAction
import com.brabefen.luna.ui.settings.scheduledLockUnLock.model.UpdateScheduledActionRequest
import com.brabefen.luna.utils.AuResult
import io.reactivex.Single
import kotlinx.coroutines.rx2.rxSingle
import javax.inject.Inject

/** The scheduled actions (e.g. unlock at a time) the cloud keeps for a lock. */
class ScheduledActionRepository @Inject constructor(
    private val api: BrabeFenAPIClientWrapper
) {

    /**
     * Returns every scheduled action the cloud holds for the lock, of any action type.
     */
    suspend fun getScheduledActionByLockId(lockId: String): AuResult<List<ScheduledLockUnLockAction>> =
        api.getScheduledActions(lockId)

    /**
     * Lets Rx callers use the suspend call. rxSingle starts the coroutine only when subscribed,
     * once per subscription, and emits its AuResult.
     */
    fun getScheduledActionByLockIdSuspendToRxSingle(lockId: String): Single<AuResult<List<ScheduledLockUnLockAction>>> =
        rxSingle { getScheduledActionByLockId(lockId) }

    /**
     * On success, the result carries the action as the cloud stored it, which gives it a
     * scheduleId.
     */
    suspend fun addScheduledLockAction(lockId: String, request: AddScheduledLockActionRequest): AuResult<ScheduledLockUnLockAction> =
        api.addScheduledAction(lockId, request)

    /**
     * Addressed by scheduleId, not lock id; the request carries the state to record for that
     * action.
     */
    suspend fun confirmScheduledActionState(scheduleId: String, request: UpdateScheduledActionRequest): AuResult<ScheduledLockUnLockAction> =
        api.confirmScheduledAction(scheduleId, request)

    /**
     * Removes a single schedule by its id; other schedules of the lock are left alone.
     */
    suspend fun deleteScheduledActionByScheduleId(scheduleId: String): AuResult<SuccessResponse> =
        api.deleteScheduledAction(scheduleId)
}
