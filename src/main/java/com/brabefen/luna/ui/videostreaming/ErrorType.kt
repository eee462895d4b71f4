package com.brabefen.luna.ui.videostreaming

/** The errors the live screen shows in a dialog. */
enum class ErrorType {
    OPERATION_ERROR,
    MAXIMUM_DEVICE_ERROR,
    MIC_PHONE_ERROR,
}
