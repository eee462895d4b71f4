package com.brabefen.luna.ui.setup.brabeFenAccessV2

/** Secondary action of a partner card. */
enum class NegativeActionType {
    UNLINK_APP,
    NONE
}
