/*
 * Pairs a LOW or NONE state with an optional title and message.
 */
package com.quabevan.model.data.lock

class BatteryWarningPopup(
    val state: State,
    val title: String?,
    val message: String?
) {
    enum class State {
        LOW, NONE
    }
}
