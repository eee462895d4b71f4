package com.brabefen.luna.model.settings

/** Why a master code was refused before it was sent to the lock. */
sealed class MasterCodeException(message: String) : Exception(message) {

    /** The code's length is outside the lock's range. */
    class MasterCodeScopeLengthException(val pinLengthMin: Int, val pinLengthMax: Int) :
        MasterCodeException("The master code must have $pinLengthMin to $pinLengthMax digits")

    /** The code must have exactly [pinLength] digits. */
    class MasterCodeLengthException(val pinLength: Int) :
        MasterCodeException("The master code must have $pinLength digits")
}
