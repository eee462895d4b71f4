/*
 * Builds fixed sample records: one hub, one area, and one record of each sensor, keypad, fob and
 * siren kind. All of them are tied to the same alarm id and area id constants, so they refer to
 * each other. The DTOs carry enums as their name strings and device types through
 * AAEDeviceType.toServerString, as the server's data does, while the siren is built directly as
 * the app's Siren model. Every DTO shares one status value, so each sample device looks online and
 * free of faults.
 */
package com.brabefen.luna.alarms

import com.brabefen.luna.alarms.data.dto.devices.AlarmHubDto
import com.brabefen.luna.alarms.data.dto.devices.AlarmKeypadDto
import com.brabefen.luna.alarms.data.dto.devices.BreakInSensorDto
import com.brabefen.luna.alarms.data.dto.devices.ButtonDto
import com.brabefen.luna.alarms.data.dto.devices.DoorContactDto
import com.brabefen.luna.alarms.data.dto.devices.KeyFobDto
import com.brabefen.luna.alarms.data.dto.devices.PirAlarmDeviceDto
import com.brabefen.luna.alarms.data.dto.devices.SecurityAreaDto
import com.brabefen.luna.alarms.data.dto.devices.SmokeSensorDto
import com.brabefen.luna.alarms.data.dto.devices.StatusDto
import com.brabefen.luna.alarms.model.AlarmDeviceStatus
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.brabefen.luna.alarms.model.AreaId
import com.brabefen.luna.alarms.model.Siren
import com.brabefen.luna.commons.model.AAEDeviceType

/**
 * One example of each alarm device record, all on one hub and its first area, as the alarm
 * service would send them: the data the previews and the fake alarm repository show.
 */
object MockAlarmDevices {
    /**
     * This is the shared alarm id. Every record's alarmId, the hub's alarm status id and the
     * suffix of its pubsubChannel all use it, so changing it here keeps them matched.
     */
    private const val ALARM_ID = "95423623-8ddb-4d93-aa06-be4c51039466"
    /**
     * The only area. The hub's area list, its alarm and arm state entries, the security area and
     * the devices' area lists all point to it.
     */
    private const val AREA_ID = "62bc224eaafba75e9b321142"

    /**
     * One status instance is reused by every DTO below: online, good connection, and every fault,
     * battery, tamper and contact flag false. Editing it changes all of them at once.
     */
    private val status = StatusDto(
        firmwareVersion = "1.0.0",
        connectionQuality = AlarmDeviceStatus.ConnectionQuality.GOOD.name,
        temperature = 21,
        fault = false,
        lowBattery = false,
        tamperOpen = false,
        contactOpen = false,
        online = true,
        supervisionTimeout = false,
    )

    /**
     * Volumes are passed as enum names, for example AlarmDeviceVolume.LOW.name for the chime. The
     * hub reports Ethernet connected with Wi-Fi disabled and an empty SSID. Its single area is not
     * alarming and unset, so previews start from a disarmed hub.
     */
    val alarmHubDto = AlarmHubDto(
        serial = "1234567890",
        alarmId = ALARM_ID,
        location = "Hallway",
        areas = listOf(AREA_ID),
        chimeVolume = AlarmDeviceVolume.LOW.name,
        houseId = "1b83f1d7-d5a0-42bc-aaa5-dbbc3f0764f6",
        keyfobDisarmMode = "DISARM_ANYTIME",
        keypadDisarmMode = "DISARM_ANYTIME",
        pubsubChannel = "alarm-$ALARM_ID",
        rfJamDetection = true,
        tamperEnabled = true,
        rfKeypadQuickset = false,
        forceArm = false,
        cellEnabled = false,
        daylightSavings = true,
        rfSupervisoryEnabled = true,
        rfSupervisoryTime = 120,
        sirenVolume = AlarmDeviceVolume.HIGH.name,
        alarmStatus = AlarmHubDto.AlarmStatus(
            name = "Hallway",
            id = ALARM_ID,
            areaAlarmState = listOf(AlarmHubDto.AreaAlarmState(AREA_ID, false, null)),
            areaArmState = listOf(AlarmHubDto.AreaArmState(AREA_ID, "ARM_STATE_UNSET", null, null, null)),
            cellularConnectionStatus = "",
            cellularSignalLevel = 0,
            ethernetStatus = "ETHERNET_STATUS_CONNECTED",
            hubFirmwareVersion = "1.0.0",
            wifiSignalLevel = 0,
            wifiStatus = "WIFI_STATUS_DISABLED",
            connected = true,
            rfJamming = false,
            testModeEnabled = false,
            batteryCharge = 100,
            batteryStatus = "OK",
            lastBatteryStatusChangeDate = "",
            lastArmedStateChangeDate = "",
            lastAlarmStateChangeDate = "",
            firmwareUpdateInProgress = false,
            updatedAt = "",
        ),
        timeZone = "Europe/Stockholm",
        troubleVolume = AlarmDeviceVolume.MID.name,
        wifiSecurityProtocol = "",
        wifiSsid = "",
        wifiPassword = false,
        whiteLedEnabled = true,
        connected = true,
        wifiEnabled = false,
        updatedAt = "",
        featureEnablements = emptyList(),
    )

    /**
     * Lists only the door contact, by the same id dc-1 as doorContactDto, although the other
     * sensors also name this area in their area lists.
     */
    val mockSecurityArea = SecurityAreaDto(
        alarmId = ALARM_ID,
        areaId = AREA_ID,
        hubFirmwareAreaId = AreaId.AREA_1,
        name = "Home",
        fullSetEntryDelay = 30,
        partSetEntryDelay = 30,
        fullSetExitDelay = 60,
        partSetExitDelay = 60,
        fullSetExitDelaySound = AlarmDeviceVolume.LOW.name,
        partSetExitDelaySound = AlarmDeviceVolume.LOW.name,
        fullSetEntryDelaySound = AlarmDeviceVolume.LOW.name,
        partSetEntryDelaySound = AlarmDeviceVolume.LOW.name,
        fullSetConfirmationSound = AlarmDeviceVolume.MID.name,
        partSetConfirmationSound = AlarmDeviceVolume.MID.name,
        unsetConfirmationSound = AlarmDeviceVolume.MID.name,
        armState = "ARM_STATE_UNSET",
        devices = listOf(SecurityAreaDto.AlarmAreaDevice("door_contact", "dc-1")),
    )

    /**
     * This is the only sample with ENTRY_DELAY as its full arm mode and final exit turned on. The
     * break-in sensor and the PIR use ALARM for full arm.
     */
    val doorContactDto = DoorContactDto(
        name = "Front door", id = "dc-1", updatedAt = "", alarmId = ALARM_ID, areaId = listOf(AREA_ID),
        chime = 0, finalExitEnabled = true, followerEnabled = false, fullArmMode = "ENTRY_DELAY",
        location = "Hallway", partArmMode = "ALARM", rfSupervisionEnabled = true, serialNumber = "DC0001",
        silentAlarmEnabled = false, status = status, tamperEnabled = true,
        type = AAEDeviceType.toServerString(AAEDeviceType.INDOOR_CONTACT), unsetArmMode = false,
    )

    /**
     * Sensitivity is a number here but a string on the PIR sample, as each DTO types it. The reed
     * input is enabled.
     */
    val breakInSensorDto = BreakInSensorDto(
        name = "Terrace door", id = "bi-1", updatedAt = "", alarmId = ALARM_ID, areaId = listOf(AREA_ID),
        chime = 0, exitZone = false, finalExitEnabled = false, followerEnabled = false, fullArmMode = "ALARM",
        location = "Living room", partArmMode = "ALARM", reedEnabled = true, rfSupervisionEnabled = true,
        sensitivity = 4, serialNumber = "BI0001", silentAlarmEnabled = false, status = status, tamperEnabled = true,
        type = AAEDeviceType.toServerString(AAEDeviceType.BREAK_IN_SENSOR), unsetArmMode = false,
    )

    /**
     * This is the only sample with follower on and part arm set to OFF. Its sensitivity is the
     * string MID.
     */
    val pirAlarmDeviceDto = PirAlarmDeviceDto(
        name = "Hallway motion", id = "pir-1", alarmId = ALARM_ID, areaId = listOf(AREA_ID), chime = 0,
        finalExitEnabled = false, followerEnabled = true, fullArmMode = "ALARM", location = "Hallway",
        partArmMode = "OFF", rfSupervisionEnabled = true, sensitivity = "MID", serialNumber = "PIR0001",
        silentAlarmEnabled = false, status = status, tamperEnabled = true,
        type = AAEDeviceType.toServerString(AAEDeviceType.ALARM_PIR_INDOOR), unsetArmMode = false,
    )

    /**
     * Built with fewer fields than the intrusion sensors: no arm modes, chime or tamper flag are
     * passed.
     */
    val smokeSensorDto = SmokeSensorDto(
        name = "Kitchen smoke", id = "smoke-1", alarmId = ALARM_ID, areaId = listOf(AREA_ID), location = "Kitchen",
        rfSupervisionEnabled = true, serialNumber = "SM0001", status = status,
        type = AAEDeviceType.toServerString(AAEDeviceType.SMOKE_SENSOR),
    )

    /**
     * Buttons and the key fob give their areas in deviceAreaId rather than areaId. Panic alarm is
     * on, with a timeForActivation of 3.
     */
    val buttonDto = ButtonDto(
        name = "Panic button", id = "btn-1", updatedAt = "", alarmId = ALARM_ID, deviceAreaId = listOf(AREA_ID),
        chime = 0, location = "Bedroom", panicAlarmEnabled = true, rfSupervisionEnabled = true,
        serialNumber = "BT0001", silentAlarmEnabled = false, status = status, tamperEnabled = false,
        timeForActivation = 3, type = AAEDeviceType.toServerString(AAEDeviceType.BUTTON),
    )

    /**
     * The keypad is given no area list, only the alarm id.
     */
    val alarmKeypadDto = AlarmKeypadDto(
        name = "Keypad", id = "kp-1", alarmId = ALARM_ID, location = "Hallway", proximityWakeupEnabled = true,
        rfSupervisionEnabled = true, serialNumber = "KP0001", status = status, tamperEnabled = true,
        type = AAEDeviceType.toServerString(AAEDeviceType.ALARM_KEYPAD),
    )

    /**
     * Has no user (userId is null), sticks to all areas and has an empty location.
     */
    val keyFobDto = KeyFobDto(
        name = "Key fob", id = "fob-1", alarmId = ALARM_ID, deviceAreaId = listOf(AREA_ID), location = "",
        serialNumber = "KF0001", status = status, type = AAEDeviceType.toServerString(AAEDeviceType.KEYFOB),
        userId = null, stickToAllAreas = true,
    )

    /**
     * This is a domain model rather than a DTO, so its type and volume are enums. Its status
     * starts from AlarmDeviceStatus.default with only online and connection quality changed. The
     * comfort LED and strobe are left null.
     */
    val siren = Siren(
        name = "Indoor siren",
        ID = "siren-1",
        deviceType = AAEDeviceType.INTERNAL_SIREN,
        serial = "SI0001",
        location = "Hallway",
        alarmId = ALARM_ID,
        deviceAreaId = listOf(AREA_ID),
        rfSupervisionEnabled = true,
        status = AlarmDeviceStatus.default.copy(online = true, connectionQuality = AlarmDeviceStatus.ConnectionQuality.GOOD),
        tamperEnabled = true,
        comfortLedEnabled = null,
        strobeEnabled = null,
        volume = AlarmDeviceVolume.HIGH,
    )
}
