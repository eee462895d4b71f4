package com.brabefen.luna.model.livedata

/** Stage of a value loaded for a screen. */
enum class Status {
    SUCCESS,
    ERROR,
    LOADING,
}
