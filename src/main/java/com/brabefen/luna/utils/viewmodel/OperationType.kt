package com.brabefen.luna.utils.viewmodel

/**
 * What a view model result belongs to: loading a screen, or an event the user started.
 */
enum class OperationType {
    INITIALIZATION,
    EVENT
}
