/*
 * Two failures of creating a house, each a single object carrying its own name as message.
 */
package com.brabefen.luna.windowactuators.model.setup

sealed class CreateHouseError(message: String? = null) : Exception(message) {
    object LengthError : CreateHouseError("LengthError")
    object NetworkError : CreateHouseError("NetworkError")
}
