/*
 * Parses and formats ringtone entries. fromString reads one "{bleId}, {name}" entry into a model,
 * and returns null on null or malformed input, logging when parsing throws. toString writes the
 * entry followed by "; ".
 */
package com.brabefen.luna.model.capability.response

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

import org.slf4j.LoggerFactory

@Parcelize
data class SupportedRingtoneModel(
    val bleValue: Int,
    val name: String
) : Parcelable {
    companion object {

        private val LOG = LoggerFactory.getLogger(SupportedRingtoneModel::class.java.simpleName)

        private const val RINGTONE_PARAMS_SIZE = 2
        private const val RINGTONE_BLE_VALUE_INDEX = 0
        private const val RINGTONE_NAME_INDEX = 1

        /**
         * Expected format "{bleId}, {name}"
         */
        fun fromString(str: String?): SupportedRingtoneModel? {
            str?.let {
                try {
                    // The delimiter is a comma plus a space, so "5,Bell" stays as one field and
                    // the method returns null.
                    val ringtoneParams = it.split(", ")
                    if (ringtoneParams.size == RINGTONE_PARAMS_SIZE) {
                        return SupportedRingtoneModel(
                            ringtoneParams[RINGTONE_BLE_VALUE_INDEX].toInt(),
                            ringtoneParams[RINGTONE_NAME_INDEX]
                        )
                    }
                } catch (err: Throwable) {
                    // Any throw, such as toInt on a non-numeric id, is logged here and then falls
                    // through to return null.
                    LOG.error("Cannot get SupportedRingtoneModel from string: $it, error:$err")
                }
            }
            return null
        }
    }

    override fun toString(): String {
        return "$bleValue, $name; "
    }
}
