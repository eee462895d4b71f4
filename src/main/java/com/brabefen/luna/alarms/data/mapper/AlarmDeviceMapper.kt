/*
 * Converts between the server's alarm DTOs and the app's alarm models, one pair of extension
 * functions per hub, area and device type, plus a one-way mapping for house info. Reading from the
 * server fills each null DTO field with a default, and parses enum fields by name. Some enum
 * fields fall back to a default when the name is unknown; others let the exception escape. Every
 * device mapper shares the status pair below, so status handling is the same for all device types
 * in both directions. The functions hold no state, so they can be called in any order.
 */
package com.brabefen.luna.alarms.data.mapper

import com.brabefen.luna.alarms.data.dto.UserHouseInfoDto
import com.brabefen.luna.alarms.data.dto.devices.AlarmHubDto
import com.brabefen.luna.alarms.data.dto.devices.AlarmKeypadDto
import com.brabefen.luna.alarms.data.dto.devices.BreakInSensorDto
import com.brabefen.luna.alarms.data.dto.devices.ButtonDto
import com.brabefen.luna.alarms.data.dto.devices.DoorContactDto
import com.brabefen.luna.alarms.data.dto.devices.KeyFobDto
import com.brabefen.luna.alarms.data.dto.devices.PirAlarmDeviceDto
import com.brabefen.luna.alarms.data.dto.devices.SecurityAreaDto
import com.brabefen.luna.alarms.data.dto.devices.SirenDto
import com.brabefen.luna.alarms.data.dto.devices.SmokeSensorDto
import com.brabefen.luna.alarms.data.dto.devices.StatusDto
import com.brabefen.luna.alarms.model.AlarmDeviceStatus
import com.brabefen.luna.alarms.model.AlarmDeviceVolume
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.AlarmKeypad
import com.brabefen.luna.alarms.model.ArmMode
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.alarms.model.BreakInSensor
import com.brabefen.luna.alarms.model.Button
import com.brabefen.luna.alarms.model.DoorContact
import com.brabefen.luna.alarms.model.KeyFob
import com.brabefen.luna.alarms.model.PirAlarmDevice
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.Siren
import com.brabefen.luna.alarms.model.SmokeSensor
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.commons.model.AAEDeviceType
import java.time.ZonedDateTime

/**
 * Each null field becomes a neutral default: an empty string, 0 or false. A null connection
 * quality is looked up under the name UNKNOWN. A non-null name that matches no constant is not
 * caught, so valueOf throws IllegalArgumentException and the whole device mapping that called this
 * fails.
 */
fun StatusDto.toAlarmDeviceStatus(): AlarmDeviceStatus = AlarmDeviceStatus(
    firmwareVersion = firmwareVersion ?: "",
    temperature = temperature ?: 0,
    connectionQuality = AlarmDeviceStatus.ConnectionQuality.valueOf(connectionQuality ?: "UNKNOWN"),
    fault = fault ?: false,
    lowBattery = lowBattery ?: false,
    online = online ?: false,
    tamperOpen = tamperOpen ?: false,
    contactOpen = contactOpen ?: false,
    supervisionTimeout = supervisionTimeout ?: false)

/**
 * Only firmware version, connection quality (as its enum name) and temperature come from the
 * model. The flag fields are written as fixed values: online is true and the rest are false,
 * whatever the model holds. Every device-to-DTO mapper below goes through this function.
 */
fun AlarmDeviceStatus.toStatusDto(): StatusDto = StatusDto(
    firmwareVersion = firmwareVersion,
    connectionQuality = connectionQuality.name,
    temperature = temperature,
    lowBattery = false,
    fault = false,
    tamperOpen = false,
    online = true,
    contactOpen = false,
    supervisionTimeout = false)

/**
 * Null entry and exit delays become 0. Each of the seven sound settings falls back to OFF when it
 * is null or unrecognised. Arm state differs: null becomes ARM_STATE_UNSET, but an unknown name
 * throws. A null device list becomes empty rather than null.
 */
fun SecurityAreaDto.toSecurityArea(): SecurityArea = SecurityArea(
    alarmID = alarmId,
    areaId = areaId,
    hubFirmwareAreaId = hubFirmwareAreaId,
    areaName = name,
    fullSetEntryDelay = fullSetEntryDelay ?: 0,
    partSetEntryDelay = partSetEntryDelay ?: 0,
    fullSetExitDelay = fullSetExitDelay ?: 0,
    partSetExitDelay = partSetExitDelay ?: 0,
    fullSetExitDelaySound = try {
        // Both failure paths end in OFF. A null value is replaced by the name "OFF", which parses
        // directly. A string that matches no constant exactly, such as a lower-case spelling,
        // makes the case-sensitive valueOf throw, and the catch returns OFF. The six sound fields
        // after this one follow the same pattern.
        AlarmDeviceVolume.valueOf(fullSetExitDelaySound ?: AlarmDeviceVolume.OFF.name)
    } catch (e: Exception) {
        AlarmDeviceVolume.OFF
    },
    partSetExitDelaySound = try {
        AlarmDeviceVolume.valueOf(partSetExitDelaySound ?: AlarmDeviceVolume.OFF.name)
    } catch (e: Exception) {
        AlarmDeviceVolume.OFF
    },
    fullSetEntryDelaySound = try {
        AlarmDeviceVolume.valueOf(fullSetEntryDelaySound ?: AlarmDeviceVolume.OFF.name)
    } catch (e: Exception) {
        AlarmDeviceVolume.OFF
    },
    partSetEntryDelaySound = try {
        AlarmDeviceVolume.valueOf(partSetEntryDelaySound ?: AlarmDeviceVolume.OFF.name)
    } catch (e: Exception) {
        AlarmDeviceVolume.OFF
    },
    fullSetConfirmationSound = try {
        AlarmDeviceVolume.valueOf(fullSetConfirmationSound ?: AlarmDeviceVolume.OFF.name)
    } catch (e: Exception) {
        AlarmDeviceVolume.OFF
    },
    partSetConfirmationSound = try {
        AlarmDeviceVolume.valueOf(partSetConfirmationSound ?: AlarmDeviceVolume.OFF.name)
    } catch (e: Exception) {
        AlarmDeviceVolume.OFF
    },
    unsetConfirmationSound = try {
        AlarmDeviceVolume.valueOf(unsetConfirmationSound ?: AlarmDeviceVolume.OFF.name)
    } catch (e: Exception) {
        AlarmDeviceVolume.OFF
    },
    armState = ArmState.valueOf(armState ?: "ARM_STATE_UNSET"),
    devices = devices?.map { it.toAlarmAreaDevice() } ?: emptyList()
)

/**
 * The DTO's id becomes alarmDeviceId, and the device type is passed through unparsed.
 */
fun SecurityAreaDto.AlarmAreaDevice.toAlarmAreaDevice(): SecurityArea.AlarmAreaDevice =
    SecurityArea.AlarmAreaDevice(
        alarmDeviceType = alarmDeviceType,
        alarmDeviceId = id
    )

/**
 * Top-level nulls become empty strings, 0, false or empty lists. The status block is built from
 * the nested alarmStatus object. When that object is null, every status field takes its default,
 * and the result is a hub that reads as disconnected with battery OK. Null entries in
 * featureEnablements are dropped.
 */
fun AlarmHubDto.toAlarmHub(): AlarmHub = AlarmHub(
    ID = alarmId,
    serial = serial,
    location = location ?: "",
    houseId = houseId,
    areas = areas?.map { it } ?: emptyList(),
    pubSubChannel = pubsubChannel ?: "",
    timeZone = timeZone ?: "",
    rfJamDetection = rfJamDetection ?: false,
    rfSupervisoryEnabled = rfSupervisoryEnabled ?: false,
    rfSupervisoryTime = rfSupervisoryTime ?: 0,
    rfKeypadQuickset = rfKeypadQuickset ?: false,
    forceArm = forceArm ?: false,
    keyFobDisarmMode = try {
        // The name is checked against DisarmMode but stored as a string. Null and unknown names
        // both become "DISARM_ANYTIME", so only valid names reach the model. The keypad disarm
        // mode on the next line gets only the null default, with no such check.
        AlarmHub.DisarmMode.valueOf(keyfobDisarmMode ?: "DISARM_ANYTIME").name
    } catch (e: Exception) {
        "DISARM_ANYTIME"
    },
    keypadDisarmMode = keypadDisarmMode ?: "DISARM_ANYTIME",
    chimeVolume = try {
        // Chime, trouble and siren volumes all fall back to OFF for a null or unknown name.
        AlarmDeviceVolume.valueOf(chimeVolume ?: AlarmDeviceVolume.OFF.name)
    } catch (e: Exception) {
        AlarmDeviceVolume.OFF
    },
    troubleVolume = try {
        AlarmDeviceVolume.valueOf(troubleVolume ?: AlarmDeviceVolume.OFF.name)
    } catch (e: Exception) {
        AlarmDeviceVolume.OFF
    },
    sirenVolume = try {
        AlarmDeviceVolume.valueOf(sirenVolume ?: AlarmDeviceVolume.OFF.name)
    } catch (e: Exception) {
        AlarmDeviceVolume.OFF
    },
    cellEnabled = cellEnabled ?: false,
    whiteLedEnabled = whiteLedEnabled ?: false,
    daylightSavings = daylightSavings ?: false,
    tamperEnabled = tamperEnabled ?: false,
    wifiEnabled = wifiEnabled ?: false,
    wifiPassword = wifiPassword ?: false,
    wifiSsid = wifiSsid ?: "",
    wifiSecurityProtocol = wifiSecurityProtocol ?: "",
    status = AlarmHub.Status(
        batteryCharge = alarmStatus?.batteryCharge ?: 0,
        batteryStatus = alarmStatus?.batteryStatus?.let {
            // A null battery status becomes OK through the elvis operator. A non-null unknown name
            // is not caught here, so it throws out of toAlarmHub, unlike the volume fields.
            AlarmHub.Fault.valueOf(it)
        } ?: AlarmHub.Fault.OK,
        areaAlarmState = alarmStatus?.areaAlarmState?.map {
            // Each area's alarm entry is copied field for field. A null list becomes empty.
            AlarmHub.AreaAlarmState(
                areaId = it.areaId,
                inAlarm = it.inAlarm,
                reason = it.reason
            )
        } ?: emptyList(),
        areaArmState = alarmStatus?.areaArmState?.map {
            // The state is parsed with ArmState.valueOf and has no fallback, so an unknown name
            // throws. The target arm state and both times are copied unparsed.
            AlarmHub.AreaArmState(
                areaId = it.areaId,
                state = ArmState.valueOf(it.state),
                startTime = it.startTime,
                exitTime = it.exitTime,
                targetArmState = it.targetArmState,
            )
        } ?: emptyList(),
        hubFirmwareVersion = alarmStatus?.hubFirmwareVersion ?: "",
        ethernetStatus = alarmStatus?.ethernetStatus ?: "",
        wifiStatus = alarmStatus?.wifiStatus ?: "",
        wifiSignalLevel = alarmStatus?.wifiSignalLevel ?: 0,
        cellularConnectionStatus = alarmStatus?.cellularConnectionStatus ?: "",
        cellularSignalLevel = alarmStatus?.cellularSignalLevel ?: 0,
        testModeEnabled = alarmStatus?.testModeEnabled ?: false,
        rfJamming = alarmStatus?.rfJamming ?: false,
        connected = alarmStatus?.connected ?: false,
        lastBatteryStatusChangeDate = alarmStatus?.lastBatteryStatusChangeDate ?: "",
        lastArmedStateChangeDate = alarmStatus?.lastArmedStateChangeDate ?: "",
        lastAlarmStateChangeDate = alarmStatus?.lastAlarmStateChangeDate ?: "",
        firmwareUpdateInProgress = alarmStatus?.firmwareUpdateInProgress ?: false,
        updatedAt = alarmStatus?.updatedAt ?: "",
    ),
    updatedAt = updatedAt ?: "",
    featureEnablements = featureEnablements?.filterNotNull() ?: emptyList()
)

/**
 * Enum fields go back as their names. The model's connected flag is written twice, at top level
 * and inside alarmStatus, and both copies come from status.connected. The alarm status also takes
 * the hub's name and uses the hub's ID as its id. The areas list is copied through map, so the DTO
 * gets its own list.
 */
fun AlarmHub.toAlarmHubDto(): AlarmHubDto = AlarmHubDto(
    serial = serial,
    alarmId = ID,
    location = location,
    areas = areas.map { it },
    chimeVolume = chimeVolume.name,
    houseId = houseId,
    keyfobDisarmMode = keyFobDisarmMode,
    keypadDisarmMode = keypadDisarmMode,
    pubsubChannel = pubSubChannel,
    rfJamDetection = rfJamDetection,
    rfSupervisoryEnabled = rfSupervisoryEnabled,
    rfKeypadQuickset = rfKeypadQuickset,
    rfSupervisoryTime = rfSupervisoryTime,
    sirenVolume = sirenVolume.name,
    alarmStatus = AlarmHubDto.AlarmStatus(
        name = name,
        id = ID,
        areaAlarmState = status.areaAlarmState.map {
            // This reverses the area alarm mapping above, one field at a time.
            AlarmHubDto.AreaAlarmState(
                areaId = it.areaId,
                inAlarm = it.inAlarm,
                reason = it.reason
            )
        },
        areaArmState = status.areaArmState.map {
            // The state goes back as its enum name, so a hub that round-trips through toAlarmHub
            // and back keeps the same state string.
            AlarmHubDto.AreaArmState(
                areaId = it.areaId,
                state = it.state.name,
                targetArmState = it.targetArmState,
                exitTime = it.exitTime,
                startTime = it.startTime
            )
        },
        cellularConnectionStatus = status.cellularConnectionStatus,
        cellularSignalLevel = status.cellularSignalLevel,
        ethernetStatus = status.ethernetStatus,
        hubFirmwareVersion = status.hubFirmwareVersion,
        wifiSignalLevel = status.wifiSignalLevel,
        wifiStatus = status.wifiStatus,
        connected = status.connected,
        rfJamming = status.rfJamming,
        testModeEnabled = status.testModeEnabled,
        batteryCharge = status.batteryCharge,
        batteryStatus = status.batteryStatus.name,
        lastBatteryStatusChangeDate = status.lastBatteryStatusChangeDate,
        lastArmedStateChangeDate = status.lastArmedStateChangeDate,
        lastAlarmStateChangeDate = status.lastAlarmStateChangeDate,
        firmwareUpdateInProgress = status.firmwareUpdateInProgress,
        updatedAt = status.updatedAt
    ),
    timeZone = timeZone,
    troubleVolume = troubleVolume.name,
    wifiSecurityProtocol = wifiSecurityProtocol,
    wifiSsid = wifiSsid,
    wifiPassword = wifiPassword,
    whiteLedEnabled = whiteLedEnabled,
    connected = status.connected,
    wifiEnabled = wifiEnabled,
    updatedAt = updatedAt,
    featureEnablements = featureEnablements,
    cellEnabled = cellEnabled,
    daylightSavings = daylightSavings,
    forceArm = forceArm,
    tamperEnabled = tamperEnabled
)

/**
 * The device type depends on one exact match. Only a type equal to the indoor PIR server string
 * maps to ALARM_PIR_INDOOR; any other value, including null, maps to ALARM_PIR_OUTDOOR. The full
 * arm mode has no null default and throws on an unknown name. Part arm mode defaults to OFF and
 * sensitivity to MID, but only for null; unknown names still throw. A missing status becomes
 * AlarmDeviceStatus.default.
 */
fun PirAlarmDeviceDto.toPirAlarmDevice(): PirAlarmDevice = PirAlarmDevice(
    name = name,
    ID = id,
    alarmId = alarmId,
    deviceAreaId = areaId ?: emptyList(),
    finalExitEnabled = finalExitEnabled,
    followerEnabled = followerEnabled,
    fullArmMode = ArmMode.valueOf(fullArmMode),
    partArmMode = ArmMode.valueOf(partArmMode ?: "OFF"),
    deviceType = if (type == AAEDeviceType.toServerString(AAEDeviceType.ALARM_PIR_INDOOR))
        AAEDeviceType.ALARM_PIR_INDOOR else AAEDeviceType.ALARM_PIR_OUTDOOR,
    location = location,
    rfSupervisionEnabled = rfSupervisionEnabled,
    sensitivity = PirAlarmDevice.Sensitivity.valueOf(sensitivity ?: "MID"),
    serial = serialNumber,
    silentAlarmEnabled = silentAlarmEnabled ?: false,
    status = status?.toAlarmDeviceStatus() ?: AlarmDeviceStatus.default,
    tamperEnabled = tamperEnabled ?: false,
    unsetArmMode = unsetArmMode ?: false,
    chime = chime
)

/**
 * The type string is rebuilt from deviceType, so an indoor or outdoor choice made when reading
 * survives the round trip. The status goes through toStatusDto, so the flags sent are the fixed
 * values, not the model's.
 */
fun PirAlarmDevice.toPirAlarmDeviceDto(): PirAlarmDeviceDto = PirAlarmDeviceDto(
    name = name,
    id = ID,
    alarmId = alarmId,
    areaId = deviceAreaId,
    chime = chime,
    finalExitEnabled = finalExitEnabled,
    followerEnabled = followerEnabled,
    fullArmMode = fullArmMode.name,
    location = location,
    partArmMode = partArmMode.name,
    rfSupervisionEnabled = rfSupervisionEnabled,
    sensitivity = sensitivity.name,
    serialNumber = serial,
    silentAlarmEnabled = silentAlarmEnabled,
    status = status.toStatusDto(),
    tamperEnabled = tamperEnabled,
    type = AAEDeviceType.toServerString(deviceType),
    unsetArmMode = unsetArmMode
)

/**
 * The device type is always BREAK_IN_SENSOR, whatever the DTO's type field says. Sensitivity is
 * passed through as raw data and is not parsed into an enum, unlike the PIR sensor's. The full arm
 * mode has no null default, so an unknown name throws.
 */
fun BreakInSensorDto.toBreakInSensor(): BreakInSensor = BreakInSensor(
    name = name,
    ID = id,
    deviceType = AAEDeviceType.BREAK_IN_SENSOR,
    serial = serialNumber,
    location = location,
    alarmId = alarmId,
    deviceAreaId = areaId ?: emptyList(),
    chime = chime,
    updatedAt = updatedAt ?: "",
    exitZone = exitZone,
    finalExitEnabled = finalExitEnabled,
    followerEnabled = followerEnabled,
    fullArmMode = ArmMode.valueOf(fullArmMode),
    partArmMode = ArmMode.valueOf(partArmMode ?: "OFF"),
    reedEnabled = reedEnabled ?: false,
    rfSupervisionEnabled = rfSupervisionEnabled,
    sensitivity = sensitivity,
    silentAlarmEnabled = silentAlarmEnabled ?: false,
    status = status?.toAlarmDeviceStatus() ?: AlarmDeviceStatus.default,
    tamperEnabled = tamperEnabled ?: false,
    unsetArmMode = unsetArmMode ?: false
)

/**
 * Fields map back one to one, except that the type is rebuilt from deviceType and the status is
 * sent through toStatusDto.
 */
fun BreakInSensor.toBreakInSensorDto(): BreakInSensorDto = BreakInSensorDto(
    name = name,
    id = ID,
    alarmId = alarmId,
    areaId = deviceAreaId,
    chime = chime,
    exitZone = exitZone,
    finalExitEnabled = finalExitEnabled,
    followerEnabled = followerEnabled,
    fullArmMode = fullArmMode.name,
    location = location,
    partArmMode = partArmMode.name,
    reedEnabled = reedEnabled,
    rfSupervisionEnabled = rfSupervisionEnabled,
    sensitivity = sensitivity,
    serialNumber = serial,
    silentAlarmEnabled = silentAlarmEnabled,
    status = status.toStatusDto(),
    tamperEnabled = tamperEnabled,
    type = AAEDeviceType.toServerString(deviceType),
    unsetArmMode = unsetArmMode,
    updatedAt = updatedAt
)

/**
 * The device type is always BUTTON. A null chime and a null activation time both become 0, and a
 * null area list becomes empty.
 */
fun ButtonDto.toButton(): Button = Button(
    name = name,
    ID = id,
    serial = serialNumber,
    deviceType = AAEDeviceType.BUTTON,
    location = location,
    alarmId = alarmId,
    deviceAreaId = deviceAreaId ?: emptyList(),
    chime = chime ?: 0,
    updatedAt = updatedAt ?: "",
    panicAlarmEnabled = panicAlarmEnabled ?: false,
    rfSupervisionEnabled = rfSupervisionEnabled,
    silentAlarmEnabled = silentAlarmEnabled ?: false,
    status = status?.toAlarmDeviceStatus() ?: AlarmDeviceStatus.default,
    tamperEnabled = tamperEnabled ?: false,
    timeForActivation = timeForActivation ?: 0
)

/**
 * The server type string is derived from the model's fixed BUTTON type, not from whatever type the
 * DTO originally carried.
 */
fun Button.toButtonDto(): ButtonDto = ButtonDto(
    name = name,
    id = ID,
    alarmId = alarmId,
    deviceAreaId = deviceAreaId,
    chime = chime,
    location = location,
    panicAlarmEnabled = panicAlarmEnabled,
    rfSupervisionEnabled = rfSupervisionEnabled,
    serialNumber = serial,
    silentAlarmEnabled = silentAlarmEnabled,
    status = status.toStatusDto(),
    tamperEnabled = tamperEnabled,
    timeForActivation = timeForActivation,
    type = AAEDeviceType.toServerString(deviceType),
    updatedAt = updatedAt
)

/**
 * The same exact-match rule as the PIR sensor applies: only the indoor contact server string gives
 * INDOOR_CONTACT, and anything else gives OUTDOOR_CONTACT. Unlike the PIR and break-in mappers, a
 * null full arm mode defaults to OFF here instead of failing.
 */
fun DoorContactDto.toDoorContact(): DoorContact = DoorContact(
    name = name,
    ID = id,
    deviceType = if (type == AAEDeviceType.toServerString(AAEDeviceType.INDOOR_CONTACT))
        AAEDeviceType.INDOOR_CONTACT else AAEDeviceType.OUTDOOR_CONTACT,
    serial = serialNumber,
    location = location,
    alarmId = alarmId,
    deviceAreaId = areaId ?: emptyList(),
    chime = chime ?: 0,
    updatedAt = updatedAt ?: "",
    finalExitEnabled = finalExitEnabled ?: false,
    followerEnabled = followerEnabled ?: false,
    fullArmMode = ArmMode.valueOf(fullArmMode ?: "OFF"),
    partArmMode = ArmMode.valueOf(partArmMode ?: "OFF"),
    rfSupervisionEnabled = rfSupervisionEnabled,
    silentAlarmEnabled = silentAlarmEnabled ?: false,
    status = status?.toAlarmDeviceStatus() ?: AlarmDeviceStatus.default,
    tamperEnabled = tamperEnabled ?: false,
    unsetArmMode = unsetArmMode ?: false
)

/**
 * Fields map back one to one, and the type is rebuilt from deviceType, so the indoor or outdoor
 * choice is preserved.
 */
fun DoorContact.toDoorContactDto(): DoorContactDto = DoorContactDto(
    name = name,
    id = ID,
    alarmId = alarmId,
    areaId = deviceAreaId,
    chime = chime,
    finalExitEnabled = finalExitEnabled,
    followerEnabled = followerEnabled,
    fullArmMode = fullArmMode.name,
    location = location,
    partArmMode = partArmMode.name,
    rfSupervisionEnabled = rfSupervisionEnabled,
    serialNumber = serial,
    silentAlarmEnabled = silentAlarmEnabled,
    tamperEnabled = tamperEnabled,
    type = AAEDeviceType.toServerString(deviceType),
    unsetArmMode = unsetArmMode,
    status = status.toStatusDto(),
    updatedAt = updatedAt
)

/**
 * The device type is always KEYFOB. A null stickToAllAreas becomes false, and userId is passed
 * through unchanged.
 */
fun KeyFobDto.toKeyFob(): KeyFob = KeyFob(
    name = name,
    ID = id,
    deviceType = AAEDeviceType.KEYFOB,
    serial = serialNumber,
    location = location,
    alarmId = alarmId,
    deviceAreaId = deviceAreaId ?: emptyList(),
    status = status?.toAlarmDeviceStatus() ?: AlarmDeviceStatus.default,
    userId = userId,
    stickToAllAreas = stickToAllAreas ?: false
)

/**
 * This is the reverse mapping. The type string comes from the fixed KEYFOB device type.
 */
fun KeyFob.toKeyFobDto(): KeyFobDto = KeyFobDto(
    name = name,
    id = ID,
    alarmId = alarmId,
    deviceAreaId = deviceAreaId,
    location = location,
    serialNumber = serial,
    status = status.toStatusDto(),
    type = AAEDeviceType.toServerString(deviceType),
    userId = userId,
    stickToAllAreas = stickToAllAreas
)

/**
 * A keypad carries no area list. Only tamper and proximity wake-up get null defaults, and RF
 * supervision is passed through as it is.
 */
fun AlarmKeypadDto.toAlarmKeypad(): AlarmKeypad = AlarmKeypad(
    name = name,
    ID = id,
    deviceType = AAEDeviceType.ALARM_KEYPAD,
    serial = serialNumber,
    alarmId = alarmId,
    location = location,
    status = status?.toAlarmDeviceStatus() ?: AlarmDeviceStatus.default,
    tamperEnabled = tamperEnabled ?: false,
    rfSupervisionEnabled = rfSupervisionEnabled,
    proximityWakeupEnabled = proximityWakeupEnabled ?: false
)

/**
 * This is the reverse mapping. The type is derived from the model's ALARM_KEYPAD type.
 */
fun AlarmKeypad.toKeypadDto(): AlarmKeypadDto = AlarmKeypadDto(
    name = name,
    id = ID,
    alarmId = alarmId,
    location = location,
    proximityWakeupEnabled = proximityWakeupEnabled,
    rfSupervisionEnabled = rfSupervisionEnabled,
    serialNumber = serial,
    status = status.toStatusDto(),
    tamperEnabled = tamperEnabled,
    type = AAEDeviceType.toServerString(deviceType)
)

/**
 * Siren volume falls back to LOW, not OFF as area and hub volumes do. Tamper, LED, strobe and tone
 * settings are passed through without defaults.
 */
fun SirenDto.toSiren(): Siren = Siren(
    name = name,
    ID = id,
    // A siren without strobe and comfort LED settings is treated as internal
    deviceType = if (strobeEnabled == null && comfortLedEnabled == null)
        AAEDeviceType.INTERNAL_SIREN else AAEDeviceType.EXTERNAL_SIREN,
    serial = serialNumber,
    location = location,
    alarmId = alarmId,
    deviceAreaId = areaId ?: emptyList(),
    rfSupervisionEnabled = rfSupervisionEnabled,
    status = status?.toAlarmDeviceStatus() ?: AlarmDeviceStatus.default,
    tamperEnabled = tamperEnabled,
    comfortLedEnabled = comfortLedEnabled,
    strobeEnabled = strobeEnabled,
    entryExitToneEnabled = entryExitToneEnabled,
    volume = try {
        // A null volume is replaced by the name "LOW". An unrecognised name throws inside the try,
        // and the catch also yields LOW.
        AlarmDeviceVolume.valueOf(volume ?: AlarmDeviceVolume.LOW.name)
    } catch (e: Exception) {
        AlarmDeviceVolume.LOW
    }
)

/**
 * The type string is worked out again from the same null test that toSiren uses, not from
 * deviceType. For example, a model with strobeEnabled false and comfortLedEnabled null is sent as
 * an external siren, even if its deviceType says internal.
 */
fun Siren.toSirenDto(): SirenDto = SirenDto(
    name = name,
    id = ID,
    alarmId = alarmId,
    areaId = deviceAreaId,
    location = location,
    rfSupervisionEnabled = rfSupervisionEnabled,
    serialNumber = serial,
    status = status.toStatusDto(),
    tamperEnabled = tamperEnabled,
    type = if (strobeEnabled == null && comfortLedEnabled == null) AAEDeviceType.toServerString(AAEDeviceType.INTERNAL_SIREN) else AAEDeviceType.toServerString(
        AAEDeviceType.EXTERNAL_SIREN
    ),
    comfortLedEnabled = comfortLedEnabled,
    strobeEnabled = strobeEnabled,
    entryExitToneEnabled = entryExitToneEnabled,
    volume = volume.name
)

/**
 * The device type is always SMOKE_SENSOR. A null area list becomes empty, and a null status
 * becomes the default status.
 */
fun SmokeSensorDto.toSmokeSensor(): SmokeSensor = SmokeSensor(
    name = name,
    ID = id,
    serial = serialNumber,
    deviceType = AAEDeviceType.SMOKE_SENSOR,
    location = location,
    alarmId = alarmId,
    deviceAreaId = areaId ?: emptyList(),
    rfSupervisionEnabled = rfSupervisionEnabled,
    status = status?.toAlarmDeviceStatus() ?: AlarmDeviceStatus.default
)

/**
 * This is the reverse mapping. The status passes through toStatusDto like every other device's.
 */
fun SmokeSensor.toSmokeSensorDto(): SmokeSensorDto = SmokeSensorDto(
    name = name,
    id = ID,
    alarmId = alarmId,
    areaId = deviceAreaId,
    location = location,
    rfSupervisionEnabled = rfSupervisionEnabled,
    serialNumber = serial,
    status = status.toStatusDto(),
    type = AAEDeviceType.toServerString(deviceType)
)

/**
 * imageInfo is used without a null check. ZonedDateTime.parse expects ISO zoned date-time text
 * with an offset, such as a trailing Z. A timestamp with no offset or zone throws
 * DateTimeParseException, which escapes this function.
 */
fun UserHouseInfoDto.toUserHouse(): UserHouse = UserHouse(
    houseID = houseId,
    houseName = houseName,
    houseImage = UserHouse.HouseImage(
        height = imageInfo.height,
        width = imageInfo.width,
        format = imageInfo.format,
        createdAt = ZonedDateTime.parse(imageInfo.createdAt),
        url = imageInfo.url,
        secureUrl = imageInfo.secureUrl,
        etag = imageInfo.etag
    ))

/**
 * This overload applies the single-hub mapper to each element in order. An empty list gives an
 * empty list, and one hub that throws aborts the whole conversion.
 */
fun List<AlarmHubDto>.toAlarmHub(): List<AlarmHub> = map { it.toAlarmHub() }

