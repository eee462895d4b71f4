/*
 * Supplies sample states for previewing the bypass screen, each one a BypassSensorsScreenPreview
 * with no-op cancel and confirm lambdas. Devices come from MockAlarmDevices DTOs passed through
 * the mapper extensions. Their reason values reuse the fragment's TAMPER_IS_OPEN and
 * DEVICE_INPUT_IS_OPEN constants or the literal "Other Reason". Where areas matter, a device is
 * copied with zoneIds set to an area id that also appears in areaNamesAndIds, so "123" lines up
 * with "Garage" and "456" with "Office". totalAreas is set apart from that list, sometimes equal
 * to its size and sometimes larger.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.armDisarm.BypassSensorsFragment.Companion.DEVICE_INPUT_IS_OPEN
import com.brabefen.luna.alarms.armDisarm.BypassSensorsFragment.Companion.TAMPER_IS_OPEN
import com.brabefen.luna.alarms.data.mapper.toAlarmHub
import com.brabefen.luna.alarms.data.mapper.toBreakInSensor
import com.brabefen.luna.alarms.data.mapper.toButton
import com.brabefen.luna.alarms.data.mapper.toDoorContact
import com.brabefen.luna.alarms.data.mapper.toPirAlarmDevice
import com.brabefen.luna.alarms.data.mapper.toSmokeSensor

/**
 * Compose tooling creates this provider and renders the annotated preview once for each element of
 * values, so adding an element adds one preview.
 */
class BypassSensorsScreenPreviewProvider : PreviewParameterProvider<BypassSensorsScreenPreview> {
    /**
     * There are six samples in this order. The first has a tampered hub and an open door with no
     * named areas. The next two have a tampered hub and smoke sensor with a door and a break-in
     * sensor in Garage, first with totalAreas 1 and then 3. The fourth adds a tampered button in
     * Garage and a PIR sensor in Office, with totalAreas 4. The fifth has the three open devices
     * with nothing tampered, and the last has one open door among three named areas. totalAreas
     * against named areas runs 1/0, 1/1, 3/1, 4/2, 3/2, 3/3.
     */
    override val values = sequenceOf(
            BypassSensorsScreenPreview(
                onCancel = {},
                onConfirm = {},
                tamperedDevices = mapOf(MockAlarmDevices.alarmHubDto.toAlarmHub() to TAMPER_IS_OPEN),
                openDevices = mapOf(MockAlarmDevices.doorContactDto.toDoorContact() to DEVICE_INPUT_IS_OPEN),
                areaNamesAndIds = emptyList(),
                totalAreas = 1
            ),

        BypassSensorsScreenPreview(
            onCancel = {},
            onConfirm = {},
            tamperedDevices = mapOf(
                MockAlarmDevices.alarmHubDto.toAlarmHub() to TAMPER_IS_OPEN,
                MockAlarmDevices.smokeSensorDto.toSmokeSensor() to "Other Reason"
            ),
            openDevices = mapOf(
                MockAlarmDevices.doorContactDto.toDoorContact()
                    .copy(zoneIds = listOf("123")) to DEVICE_INPUT_IS_OPEN,
                MockAlarmDevices.breakInSensorDto.toBreakInSensor()
                    .copy(zoneIds = listOf("123")) to TAMPER_IS_OPEN
            ),
            areaNamesAndIds = listOf("Garage" to "123"),
            totalAreas = 1
        ),

        BypassSensorsScreenPreview(
            onCancel = {},
            onConfirm = {},
            tamperedDevices = mapOf(
                MockAlarmDevices.alarmHubDto.toAlarmHub() to TAMPER_IS_OPEN,
                MockAlarmDevices.smokeSensorDto.toSmokeSensor() to "Other Reason"
            ),
            openDevices = mapOf(
                MockAlarmDevices.doorContactDto.toDoorContact()
                    .copy(zoneIds = listOf("123")) to DEVICE_INPUT_IS_OPEN,
                MockAlarmDevices.breakInSensorDto.toBreakInSensor()
                    .copy(zoneIds = listOf("123")) to TAMPER_IS_OPEN
            ),
            areaNamesAndIds = listOf("Garage" to "123"),
            totalAreas = 3
        ),

        BypassSensorsScreenPreview(
            onCancel = {},
            onConfirm = {},
            tamperedDevices = mapOf(
                MockAlarmDevices.alarmHubDto.toAlarmHub() to TAMPER_IS_OPEN,
                MockAlarmDevices.buttonDto.toButton().copy(zoneIds = listOf("123")) to TAMPER_IS_OPEN,
                MockAlarmDevices.smokeSensorDto.toSmokeSensor() to "Other Reason"
            ),
            openDevices = mapOf(
                MockAlarmDevices.doorContactDto.toDoorContact()
                    .copy(zoneIds = listOf("123")) to DEVICE_INPUT_IS_OPEN,
                MockAlarmDevices.breakInSensorDto.toBreakInSensor()
                    .copy(zoneIds = listOf("123")) to TAMPER_IS_OPEN,
                MockAlarmDevices.pirAlarmDeviceDto.toPirAlarmDevice().copy(
                    zoneIds = listOf("456")) to TAMPER_IS_OPEN
            ),
            areaNamesAndIds = listOf("Garage" to "123", "Office" to "456"),
            totalAreas = 4
        ),

        BypassSensorsScreenPreview(
            onCancel = {},
            onConfirm = {},
            tamperedDevices = emptyMap(),
            openDevices = mapOf(
                MockAlarmDevices.doorContactDto.toDoorContact()
                    .copy(zoneIds = listOf("123")) to DEVICE_INPUT_IS_OPEN,
                MockAlarmDevices.breakInSensorDto.toBreakInSensor()
                    .copy(zoneIds = listOf("123")) to TAMPER_IS_OPEN,
                MockAlarmDevices.pirAlarmDeviceDto.toPirAlarmDevice().copy(
                    zoneIds = listOf("456")) to TAMPER_IS_OPEN
            ),
            areaNamesAndIds = listOf("Garage" to "123", "Office" to "456"),
            totalAreas = 3
        ),

        BypassSensorsScreenPreview(
            onCancel = {},
            onConfirm = {},
            tamperedDevices = emptyMap(),
            openDevices = mapOf(
                MockAlarmDevices.doorContactDto.toDoorContact()
                    .copy(zoneIds = listOf("123")) to DEVICE_INPUT_IS_OPEN
            ),
            areaNamesAndIds = listOf("Garage" to "123", "Office" to "456", "Kitchen" to "789"),
            totalAreas = 3
        )
    )
}
