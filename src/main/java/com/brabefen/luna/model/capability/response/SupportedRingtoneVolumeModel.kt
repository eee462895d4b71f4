/*
 * Parses and formats ringtone volume entries the same way as ringtone entries. It also adds a
 * check for the single volume level treated as off.
 */
package com.brabefen.luna.model.capability.response

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

import org.slf4j.LoggerFactory

@Parcelize
data class SupportedRingtoneVolumeModel(
    val bleValue: Int,
    val name: String
) : Parcelable {
    companion object {

        private val LOG = LoggerFactory.getLogger(SupportedRingtoneVolumeModel::class.java.simpleName)

        private const val RINGTONE_PARAMS_SIZE = 2
        private const val RINGTONE_VOLUME_BLE_VALUE_INDEX = 0
        private const val RINGTONE_VOLUME_NAME_INDEX = 1
        /**
         * A bleValue of 1 is the only value that isVolumeOff reports as off.
         */
        private const val BLE_VALUE_VOLUME_OFF = 1

        /**
         * Expected format "{bleId}, {name}"
         */
        fun fromString(str: String?): SupportedRingtoneVolumeModel? {
            str?.let {
                try {
                    // Splitting "2, Low" gives ["2", "Low"], that is, bleValue 2 and name "Low".
                    // Without the space after the comma there is one field and the result is null.
                    val ringtoneParams = it.split(", ")
                    if (ringtoneParams.size == RINGTONE_PARAMS_SIZE) {
                        return SupportedRingtoneVolumeModel(
                            ringtoneParams[RINGTONE_VOLUME_BLE_VALUE_INDEX].toInt(),
                            ringtoneParams[RINGTONE_VOLUME_NAME_INDEX]
                        )
                    }
                } catch (err: Throwable) {
                    // Catches any throw, including toInt on a non-numeric id, logs the input, then
                    // returns null below.
                    LOG.error("Cannot get SupportedRingtoneVolumeModel from string: $it, error:$err")
                }
            }
            return null
        }
    }

    fun isVolumeOff(): Boolean = bleValue == BLE_VALUE_VOLUME_OFF

    override fun toString(): String {
        return "$bleValue, $name; "
    }
}
