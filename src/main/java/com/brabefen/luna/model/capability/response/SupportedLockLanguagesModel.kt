/*
 * Parses and formats lock language entries. fromString turns one comma-separated entry into a
 * model with nullable fields. toString writes the fields back with a trailing semicolon, so
 * several entries can be joined into one list.
 */
package com.brabefen.luna.model.capability.response

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class SupportedLockLanguagesModel(val bleValue: Int?, val languageCode: String?, val text: String?) : Parcelable {

    companion object {
        private const val LANGUAGE_DELIMITER: String = ";"
        private const val LANGUAGE_TEXT_INDEX: Int = 1
        private const val LANGUAGE_CODE_INDEX: Int = 2
        private const val BLE_VALUE_INDEX: Int = 0
        private const val BLE_CODE_DELIMITER: String = ","

        /**
         *  Expected format "{bleValue},{languageCode},{text}", e.g. "1,en,English"
         */
        fun fromString(str: String?): SupportedLockLanguagesModel? {
            val splitResult = str?.split(BLE_CODE_DELIMITER)
            // Only exactly three fields produce a model; null input or any other field count
            // returns null.
            if (splitResult?.size == 3) {
                // Field 1 feeds languageCode and field 2 feeds text, so "1,en,English" yields
                // bleValue 1, languageCode "en" and text "English".
                return SupportedLockLanguagesModel(
                    splitResult[BLE_VALUE_INDEX].toInt(),
                    splitResult[LANGUAGE_TEXT_INDEX],
                    splitResult[LANGUAGE_CODE_INDEX]
                )
            }
            return null
        }
    }

    /**
     *  Final format "{bleValue},{languageCode},{text};", e.g. "1,en,English;"
     */
    override fun toString(): String {
        return "$bleValue,$languageCode,$text$LANGUAGE_DELIMITER"
    }
}
