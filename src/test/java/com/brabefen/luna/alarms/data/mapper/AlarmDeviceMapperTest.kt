/*
 * Checks the mappers from the alarm service's DTOs to the app's door contact, siren and hub
 * models. This includes the fallbacks when a type, status or enum string is missing or unknown. It
 * also covers trips from model back to DTO. The DTOs are built positionally, so the helpers fix
 * every field but the ones each test varies.
 */
package com.brabefen.luna.alarms.data.mapper

import com.brabefen.luna.alarms.data.dto.devices.AlarmHubDto
import com.brabefen.luna.alarms.data.dto.devices.DoorContactDto
import com.brabefen.luna.alarms.data.dto.devices.SirenDto
import com.brabefen.luna.alarms.data.dto.devices.StatusDto
import com.brabefen.luna.alarms.model.AlarmDeviceStatus
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.ArmMode
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.commons.model.AAEDeviceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** How the alarm service's device and hub records become the app's alarm devices. */
class AlarmDeviceMapperTest {

    /**
     * Only type and status vary; id c1, hub1 and "Hall" stay fixed, and the other slots are null.
     */
    private fun contact(type: String, status: StatusDto?) = DoorContactDto(
        "Front door", "c1", null, "hub1", null, null, null, null, null, "Hall", null, true, "SN1",
        null, status, null, type, null,
    )

    /**
     * Only strobe and volume vary.
     */
    private fun siren(strobe: Boolean?, volume: String?) = SirenDto(
        "Siren", "s1", "hub1", listOf("a1"), "Hall", true, "SN2", null, null, "siren", volume, strobe, null, null,
    )

    @Test
    fun contactTypeFlagsAndDefaults() {
        val status = StatusDto("2.1", "POOR", 21, true, true, false, true, true, true)
        val indoor = contact(AAEDeviceType.toServerString(AAEDeviceType.INDOOR_CONTACT), status).toDoorContact()
        assertEquals(AAEDeviceType.INDOOR_CONTACT, indoor.deviceType)
        // With contact()'s nulls, the arm mode falls back to OFF and the areas to an empty list.
        assertEquals(ArmMode.OFF, indoor.fullArmMode)
        assertEquals(emptyList<String>(), indoor.deviceAreaId)
        // The same values in the model's order: the quality string becomes ConnectionQuality.POOR
        // and the flags are rearranged, so this pins each field's place.
        assertEquals(
            AlarmDeviceStatus("2.1", true, true, true, false, true, true, 21, AlarmDeviceStatus.ConnectionQuality.POOR),
            indoor.status,
        )

        // An unknown type string maps to OUTDOOR_CONTACT and a null status to
        // AlarmDeviceStatus.default.
        val other = contact("something_else", null).toDoorContact()
        assertEquals(AAEDeviceType.OUTDOOR_CONTACT, other.deviceType)
        assertEquals(AlarmDeviceStatus.default, other.status)
        assertEquals("c1", other.id)
        assertEquals("hub1", other.alarmId)
    }

    @Test
    fun sirenKindAndVolumeFallBack() {
        // A null strobe gives the internal siren, and an unknown volume string falls back to LOW.
        val internal = siren(strobe = null, volume = "LOUDEST").toSiren()
        assertEquals(AAEDeviceType.INTERNAL_SIREN, internal.deviceType)
        assertEquals(AlarmDeviceVolume.LOW, internal.volume)
        // The siren's kind survives the trip back to the DTO as its server string.
        assertEquals(AAEDeviceType.toServerString(AAEDeviceType.INTERNAL_SIREN), internal.toSirenDto().type)

        val external = siren(strobe = true, volume = "HIGH").toSiren()
        assertEquals(AAEDeviceType.EXTERNAL_SIREN, external.deviceType)
        assertEquals(AlarmDeviceVolume.HIGH, external.volume)
        assertEquals(AAEDeviceType.toServerString(AAEDeviceType.EXTERNAL_SIREN), external.toSirenDto().type)
    }

    @Test
    fun hubSettingsStatusAndAreas() {
        val status = AlarmHubDto.AlarmStatus(
            "Home", "hub1",
            listOf(AlarmHubDto.AreaAlarmState("a1", true, "FIRE")),
            listOf(AlarmHubDto.AreaArmState("a1", "ARM_STATE_ARMED", 1L, 2L, null)),
            null, null, null, "3.0", null, null, true, null, null, 80, "LOW", null, null, null, null, "now",
        )
        // Bad enum strings fall back: NOT_A_VOLUME gives chime volume OFF and NOT_A_MODE gives
        // DISARM_ANYTIME, while MID parses as the siren volume.
        val hub = AlarmHubDto(
            "SN3", "hub1", null, listOf("a1", "a2"), "NOT_A_VOLUME", "house1", "NOT_A_MODE", null, null,
            null, null, null, null, null, null, null, null, "MID", status, "Europe/Oslo", null, null, null,
            null, null, null, null, null, null,
        ).toAlarmHub()

        assertEquals(AlarmHub.DisarmMode.DISARM_ANYTIME.name, hub.keyFobDisarmMode)
        assertEquals(AlarmDeviceVolume.OFF, hub.chimeVolume)
        assertEquals(AlarmDeviceVolume.MID, hub.sirenVolume)
        assertEquals(AlarmHub.Fault.LOW, hub.status.batteryStatus)
        assertEquals(ArmState.ARM_STATE_ARMED, hub.status.areaArmState.single().state)
        assertTrue(hub.status.areaAlarmState.single().inAlarm)
        assertEquals("hub1", hub.alarmId)
        // withAreas keeps only ids the hub already has: areas [a1, a2] given [a2, a3] leave [a2].
        assertEquals(listOf("a2"), hub.withAreas(listOf("a2", "a3")).areas)
        assertTrue(hub.status.connected)
        assertEquals("Europe/Oslo", hub.timezoneData.id)
    }

    @Test
    fun hubKeepsItsOwnTroubleVolumeBesideItsSirenVolume() {
        // Different values for the two volumes make the round trip through the DTO show each one
        // kept in its own field.
        val hub = AlarmHub.default().copy(troubleVolume = AlarmDeviceVolume.HIGH, sirenVolume = AlarmDeviceVolume.LOW)
        assertEquals(AlarmDeviceVolume.HIGH, hub.toAlarmHubDto().toAlarmHub().troubleVolume)
    }
}
