package com.brabefen.luna.ui.common.universal.setup

/** Why a house name was refused or a house couldn't be created. */
sealed class CreateHouseException(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    /** The name is empty or longer than the allowed length. */
    class InvalidLength(length: Int) : CreateHouseException("Invalid house name length: $length")

    /** The cloud refused the request or couldn't be reached. */
    class NetworkError(cause: Throwable? = null) : CreateHouseException(cause?.message, cause)
}
