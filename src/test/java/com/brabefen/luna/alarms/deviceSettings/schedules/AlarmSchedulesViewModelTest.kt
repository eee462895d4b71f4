/*
 * Builds the alarm schedules view model over a repository chain on the real REST adapter and the
 * IO dispatcher. It then adds a pending schedule for alarm A1 and deletes it before it was ever
 * saved. Once that delete has finished, the view state must be a fresh Pending state again.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import com.brabefen.luna.alarms_cameras_common.schedules.SchedulesRepository
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Deleting the pending alarm schedule. */
@RunWith(RobolectricTestRunner::class)
class AlarmSchedulesViewModelTest {

    @Test
    fun deletingAScheduleNeverSavedLeavesItPending() = runBlocking {
        val model = AlarmSchedulesViewModel(
            AlarmSchedulesRepository(SchedulesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI()))),
            Dispatchers.IO,
        )
        model.addNewPendingSchedule("A1")
        // join() waits for the deletion coroutine running on Dispatchers.IO; reading viewState
        // before it ends would race that job.
        model.deletePendingSchedule().join()
        assertEquals(AlarmScheduleViewState.Pending(), model.viewState.value)
    }
}
