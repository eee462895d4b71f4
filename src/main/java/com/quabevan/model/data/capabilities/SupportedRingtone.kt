/*
 * Parses "value, name" text into a Parcelable ringtone option with an integer BLE value; toString
 * writes the same layout back with "; " appended.
 */
package com.quabevan.model.data.capabilities

import android.os.Parcelable

import com.quabevan.Log

import kotlinx.android.parcel.Parcelize

@Parcelize
data class SupportedRingtone(
    val bleValue: Int,
    val name: String
): Parcelable {
    // Same "bleValue, name" layout that fromString parses, followed by "; "
    override fun toString(): String = "$bleValue, $name; "

    companion object {
        private val TAG = SupportedRingtone::class.java.simpleName
        private const val RINGTONE_PARAMS_SIZE = 2
        private const val RINGTONE_BLE_VALUE_INDEX = 0
        private const val RINGTONE_NAME_INDEX = 1

        /**
         * Null input, a split that is not exactly two parts, or a non-integer first part all give
         * null: "5, Bell" gives 5 and "Bell", "5, Big, Bell" gives null without a log, and "x,
         * Bell" is logged and then gives null.
         */
        fun fromString(ringtone: String?) : SupportedRingtone? {
            return try {
                val ringtoneParams = ringtone?.split(", ")
                ringtoneParams?.let {
                    if (it.size == RINGTONE_PARAMS_SIZE) {
                        SupportedRingtone(
                                bleValue = ringtoneParams[RINGTONE_BLE_VALUE_INDEX].toInt(),
                                name = ringtoneParams[RINGTONE_NAME_INDEX]
                        )
                    } else null
                }
            } catch (e: Throwable) {
                Log.e(TAG, "Cannot get SupportedRingtone from string: ${ringtone}, error:${e}")
                null
            }
        }
    }
}
