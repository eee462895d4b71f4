package com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel

import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel

/** Where the linked-accounts list leads on a click. */
sealed class LinkedAccountEvent {
    /** The only way to sign in is this account: its page recommends a password first. */
    data class NavigateToDescriptionScreen(val linkedAccount: LinkedAccountModel) : LinkedAccountEvent()
    data class LinkToThirdParty(val type: LoginType) : LinkedAccountEvent()
}
