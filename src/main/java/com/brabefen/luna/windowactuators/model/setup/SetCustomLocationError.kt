/*
 * Two custom location failures, a duplicate or a length error; each message is its name.
 */
package com.brabefen.luna.windowactuators.model.setup

sealed class SetCustomLocationError(message: String? = null) : Exception(message) {
    object DuplicateError : SetCustomLocationError("DuplicateError")
    object LengthError : SetCustomLocationError("LengthError")
}
