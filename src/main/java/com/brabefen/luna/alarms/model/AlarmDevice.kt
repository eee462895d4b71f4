/*
 * Defines the sealed base for alarm devices, which exposes identity, name, serial, type, location,
 * areas and status through the AAEDevice getters and setters. The id, name and serial live in
 * private mutable fields seeded from the constructor. The fixed device type drives both
 * deviceTypeName and the icon lookup. A companion holds a ready-made placeholder device.
 */
package com.brabefen.luna.alarms.model

import android.os.Parcelable
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.AAEDevice
import com.pelnetro.design.theme.Icons
import java.util.UUID
import kotlin.DeprecationLevel

/**
 * The id, serial, name and areaIds constructor arguments are plain parameters copied into the
 * fields below, so they can change after creation, while deviceType and deviceStatus are fixed
 * vals.
 */
sealed class AlarmDevice(
    id: String,
    serial: String,
    name: String,
    private val deviceType: AAEDeviceType,
    open var location: String,
    open var alarmId: String,
    areaIds: List<String>?,
    val deviceStatus: AlarmDeviceStatus,
) : AAEDevice, Parcelable {

    open val deviceTypeName: String
        get() = deviceType.toString()

    /**
     * Only setID writes this field, and its ERROR-level deprecation stops Kotlin callers from
     * compiling such a call.
     */
    private var mId: String = id

    private var mName: String = name

    private var mSerial: String = serial

    override fun getID(): String = mId

    @Deprecated(
        message = "DO NOT call setter methods on this object. Instead cast to a specific alarm device and use it's copy method to create a new immutable device",
        level = DeprecationLevel.ERROR,
    )
    override fun setID(id: String) {
        mId = id
    }

    override fun getName(): String = mName

    /**
     * Unlike setID, the name and serial setters carry no deprecation, so they change the instance
     * in place.
     */
    override fun setName(name: String) {
        mName = name
    }

    override fun getSerial(): String = mSerial

    override fun setSerial(serial: String) {
        mSerial = serial
    }

    override fun getDeviceType(): AAEDeviceType = deviceType

    /**
     * This may start as null from the constructor, but once setAreaId runs it is a non-null list,
     * replaced as a whole.
     */
    var areaIds: List<String>? = areaIds
        private set

    /**
     * Several types share one icon, e.g. INDOOR_CONTACT and OUTDOOR_CONTACT both give
     * DEVICE_EXTERNAL_CONTACT, and any type not listed falls back to QUESTION_MARK_CIRCLE.
     */
    val icon: Icons
        get() = when (deviceType) {
            AAEDeviceType.ALARM_HUB -> Icons.DEVICE_ALARM_HUB
            AAEDeviceType.KEYPAD -> Icons.KEYPAD
            AAEDeviceType.ALARM_KEYPAD -> Icons.DEVICE_ALARM_KEY_PAD
            AAEDeviceType.EXTERNAL_SIREN -> Icons.DEVICE_EXTERNAL_SIREN
            AAEDeviceType.INTERNAL_SIREN -> Icons.DEVICE_INTERNAL_SIREN
            AAEDeviceType.BUTTON -> Icons.DEVICE_BUTTON
            AAEDeviceType.KEYFOB -> Icons.DEVICE_KEY_FOB
            AAEDeviceType.BREAK_IN_SENSOR -> Icons.DEVICE_SHOCK_CONTACT
            AAEDeviceType.INDOOR_CONTACT, AAEDeviceType.OUTDOOR_CONTACT -> Icons.DEVICE_EXTERNAL_CONTACT
            AAEDeviceType.ALARM_PIR_INDOOR, AAEDeviceType.ALARM_PIR_OUTDOOR -> Icons.DEVICE_MOTION_SENSOR
            AAEDeviceType.SMOKE_SENSOR -> Icons.DEVICE_SMOKE_DETECTOR
            else -> Icons.QUESTION_MARK_CIRCLE
        }

    fun setAreaId(selectedAreId: List<String>) {
        this.areaIds = selectedAreId
    }

    companion object {
        /**
         * This is built once, on first access to the companion, so its random UUIDs stay fixed for
         * the process but differ between launches, and its status matches
         * AlarmDeviceStatus.default field by field.
         */
        val empty: AlarmDevice = Siren(
            "Test Device",
            UUID.randomUUID().toString(),
            AAEDeviceType.ALARM_KEYPAD,
            "",
            "Default Location",
            UUID.randomUUID().toString(),
            emptyList(),
            true,
            AlarmDeviceStatus(
                firmwareVersion = AlarmDeviceStatus.default.firmwareVersion,
                online = false,
                fault = false,
                lowBattery = false,
                tamperOpen = false,
                contactOpen = false,
                supervisionTimeout = false,
                temperature = 0,
                connectionQuality = AlarmDeviceStatus.ConnectionQuality.UNKNOWN
            ),
            true,
            null,
            null,
            volume = AlarmDeviceVolume.OFF
        )
    }
}
