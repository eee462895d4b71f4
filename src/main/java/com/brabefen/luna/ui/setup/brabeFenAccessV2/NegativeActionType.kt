package com.brabefen.luna.ui.setup.brabeFenAccessV2

/** Secondary action of a partner card. */
enum class NegativeActionType {
    UNLINK_APP,
    NONE;

    /** Whether the screen shows a button for the action. */
    val isActionVisible: Boolean
        get() = this != NONE
}
