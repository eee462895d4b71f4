/*
 * Custom location failures: a duplicate name, a length rule broken, or anything else (OtherError).
 */
package com.brabefen.luna.windowactuators.model.settings

sealed class SetCustomLocationError(message: String? = null) : Exception(message) {
    object DuplicateError : SetCustomLocationError("DuplicateError")
    object LengthError : SetCustomLocationError("LengthError")
    object OtherError : SetCustomLocationError("OtherError")
}
