/*
 * Builds a hub with one area in a FIRE alarm and one quiet area, plus an open and a closed door
 * contact, and checks which of them triggeredState keeps.
 */
package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.mapper.toAlarmHub
import com.brabefen.luna.alarms.data.mapper.toDoorContact
import com.brabefen.luna.alarms.data.mapper.toSecurityArea
import com.brabefen.luna.alarms.model.AlarmHub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The triggered screen lists only areas in alarm, and in them only open or tampered devices.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmTriggeredViewModelTest {

    @Test
    fun listsAreasInAlarmAndTheirOpenDevices() {
        val area = MockAlarmDevices.mockSecurityArea.toSecurityArea()
        val quietArea = MockAlarmDevices.mockSecurityArea.copy(areaId = "quiet", name = "Garage").toSecurityArea()
        val hub = MockAlarmDevices.alarmHubDto.toAlarmHub()
        // Only area's id is in alarm; "quiet" reports false with no alarm type.
        val alarm = hub.copy(
            status = hub.status.copy(
                areaAlarmState = listOf(
                    AlarmHub.AreaAlarmState(area.areaId, true, "FIRE"),
                    AlarmHub.AreaAlarmState("quiet", false, null)
                )
            )
        )
        val dto = MockAlarmDevices.doorContactDto
        val open = dto.copy(status = dto.status!!.copy(contactOpen = true)).toDoorContact()
        // A closed copy under another id; the open one keeps the dto's id, dc-1.
        val closed = dto.copy(id = "dc-2").toDoorContact()

        val state = triggeredState(alarm, listOf(area, quietArea), listOf(open, closed))

        // The quiet area is dropped; the kept area carries its name, Home.
        assertEquals(listOf(TriggeredSecurityArea(area.areaId, "Home")), state.triggeredAreas)
        // The closed contact is dropped, and the open one takes FIRE, its area's alarm type, as
        // its reason.
        assertEquals(listOf("dc-1" to TriggeredAlarmDevice.Reason.FIRE), state.triggeredDevices.map { it.deviceId to it.reason })
    }
}
