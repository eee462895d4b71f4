/*
 * Checks SmartAlertViewModel.fetchData against the cloud rule's server. Alerts created through
 * BrabeFenAPIClient for one lock are listed with their event and schedule, and deleting that alert
 * leaves an empty Success. A null deviceID gives Failed. fetch builds a fresh view model for each
 * call, with the id in its SavedStateHandle, and polls until the state leaves Loading.
 */
package com.brabefen.luna.ui.smartAlerts.viewmodel

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import biweekly.util.DayOfWeek
import com.brabefen.luna.model.schedule.SmartAlert
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.smartAlerts.viewmodel.SmartAlertViewModel.SmartAlertsState
import com.brabefen.luna.waitUntil
import org.joda.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The smart alerts screen's list: alerts made on a lock come back from the cloud with their schedule. */
@RunWith(RobolectricTestRunner::class)
class SmartAlertViewModelTest {

    @get:Rule
    val server = CloudApiRule()

    private fun fetch(deviceId: String?): SmartAlertsState {
        // The lock id reaches the view model through the "deviceID" key of its saved state.
        val viewModel = SmartAlertViewModel(SavedStateHandle(mapOf("deviceID" to deviceId)), ApplicationProvider.getApplicationContext<Application>())
        viewModel.fetchData()
        // If the state stays Loading for all 1000 rounds, Loading is returned and the caller's
        // cast or comparison fails.
        waitUntil(1000, 10) { viewModel.uiState.value.smartAlerts != SmartAlertsState.Loading }
        return viewModel.uiState.value.smartAlerts
    }

    @Test
    fun alertsMadeOnTheLockAreListedWithTheirSchedule() {
        val scheduled = SmartAlert(deviceID = "lock-1", alertType = SmartAlert.TYPE_EVENT, event = SmartAlert.EVENT_JAMMED).apply {
            // 22:00 to 6:00 crosses midnight; the listed alert is expected to report
            // isScheduleOverlaps for this window.
            setStartTime(LocalTime(22, 0))
            setEndTime(LocalTime(6, 0))
            handleTimeChanged(true)
            addRecurrenceDay(DayOfWeek.MONDAY)
        }
        BrabeFenAPIClient.createSmartAlerts(scheduled).blockingGet()
        // An alert on lock-2 as well, so single() shows the list holds only lock-1's alerts.
        BrabeFenAPIClient.createSmartAlerts(SmartAlert(deviceID = "lock-2", userID = SmartAlert.ANY_USER)).blockingGet()

        val listed = (fetch("lock-1") as SmartAlertsState.Success).smartAlerts.single()

        assertEquals(SmartAlert.EVENT_JAMMED, listed.event)
        assertEquals(setOf(DayOfWeek.MONDAY), listed.getRecurrenceDays())
        assertEquals(LocalTime(6, 0), listed.getEndTime().toLocalTime())
        assertTrue(listed.isScheduleOverlaps())
        // ruleID is set on the listed alert, so the delete uses the id the cloud returned.
        assertTrue(BrabeFenAPIClient.deleteSmartAlert(listed.ruleID!!).blockingGet())
        assertEquals(SmartAlertsState.Success(emptyList()), fetch("lock-1"))
    }

    @Test
    fun withoutALockTheListFails() {
        assertEquals(SmartAlertsState.Failed, fetch(null))
    }
}
