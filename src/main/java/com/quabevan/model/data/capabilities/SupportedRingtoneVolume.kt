/*
 * Parses "value, name" text into a Parcelable ringtone-volume option with an integer BLE value and
 * marks which value means volume off; toString writes the layout back with "; " appended.
 */
package com.quabevan.model.data.capabilities

import android.os.Parcelable

import com.quabevan.Log

import kotlinx.parcelize.Parcelize

@Parcelize
data class SupportedRingtoneVolume(
    val bleValue: Int,
    val name: String
): Parcelable {
    /**
     * True only when bleValue is 1, whatever the name.
     */
    val isVolumeOff get() = bleValue == BLE_VALUE_VOLUME_OFF

    // Same "bleValue, name" layout that fromString parses, followed by "; "
    override fun toString(): String = "$bleValue, $name; "

    companion object {
        private val TAG = SupportedRingtoneVolume::class.java.simpleName
        private const val RINGTONE_PARAMS_SIZE = 2
        private const val RINGTONE_VOLUME_BLE_VALUE_INDEX = 0
        private const val RINGTONE_VOLUME_NAME_INDEX = 1

        private const val BLE_VALUE_VOLUME_OFF = 1

        /**
         * Splits only on ", ", so a trailing "; " stays part of name; null input or a part count
         * other than two gives null, and a non-integer value such as "x, Low" is caught, logged
         * and gives null.
         */
        fun fromString(ringtoneVolume: String?) : SupportedRingtoneVolume? {
            return try {
                val ringtoneVolumeParams = ringtoneVolume?.split(", ")
                ringtoneVolumeParams?.let {
                    if (it.size == RINGTONE_PARAMS_SIZE) {
                        SupportedRingtoneVolume(
                                bleValue = ringtoneVolumeParams[RINGTONE_VOLUME_BLE_VALUE_INDEX].toInt(),
                                name = ringtoneVolumeParams[RINGTONE_VOLUME_NAME_INDEX]
                        )
                    } else null
                }
            } catch (e: Throwable) {
                Log.e(TAG, "Cannot get SupportedRingtoneVolume from string: ${ringtoneVolume}, error:${e}")
                null
            }
        }
    }
}
