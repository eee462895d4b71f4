package com.brabefen.luna.utils

/** Why a response gave no data: it was empty, or the API answered with an error. */
enum class SimpleErrorResponseCode {
    EMPTY,
    ERROR
}
