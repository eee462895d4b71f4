package com.brabefen.luna.ui.setup.brabeFenAccessV2

/** Main action of a partner card. */
enum class SingleActionType {
    SETUP_ACCOUNT,
    SETUP_ACCOUNT_DISABLED,
    MANAGE_ACCOUNT,
    MANAGE_ACCOUNT_TOKENIZED,
    MANAGE_ACCOUNT_THROUGH_INSTALLED_APP,
    MANAGE_ACCOUNT_BY_DOWNLOADING_APP,
    LINK_APP,
    NONE;

    /** Whether the screen shows a button for the action. */
    val isActionVisible: Boolean
        get() = this != NONE
}
