/*
 * Holds one lock language entry and converts it to and from comma-separated text, with toString
 * ending each entry in a semicolon.
 */
package com.quabevan.model.data.capabilities

import kotlinx.parcelize.Parcelize
import android.os.Parcelable

private const val BLE_VALUE_INDEX: Int = 0
private const val LANGUAGE_TEXT_INDEX: Int = 1
private const val LANGUAGE_CODE_INDEX: Int = 2

private const val BLE_CODE_DELIMITER: String = ","

private const val LANGUAGE_DELIMITER: String = ";"

@Parcelize
data class SupportedLockLanguages(
    val bleValue: Int?,
    val languageCode: String?,
    val text: String?
): Parcelable {
    override fun toString(): String {
        // A null field is written as the text null, e.g. bleValue 2 with null code and text gives
        // "2,null,null;".
        return "$bleValue$BLE_CODE_DELIMITER$languageCode$BLE_CODE_DELIMITER$text$LANGUAGE_DELIMITER"
    }

    companion object {
        fun fromString(str: String?): SupportedLockLanguages? {
            val bits = str?.split(BLE_CODE_DELIMITER)
            // Null input or any part count other than three returns null; "2,en,English" gives
            // bleValue 2, languageCode "en", text "English", while a non-numeric first part makes
            // parseInt throw NumberFormatException.
            return if (bits != null && bits.count() == 3) {
                // Same field order as toString: bleValue, languageCode, text
                SupportedLockLanguages(
                    bleValue = Integer.parseInt(bits[BLE_VALUE_INDEX]),
                    languageCode = bits[1],
                    text = bits[2]
                )
            }
            else {
                null
            }
        }
    }
}
