/*
 * Names each dialog, spinner and banner the linked-account screens show; a state holds at most
 * one, with null for none. The two data classes carry the login type or the account that their
 * dialog names.
 */
package com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel

import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel

/** The dialog, spinner or banner the linked-account screens show. */
sealed class LinkedAccountUiEvent {
    /**
     * The list screen shows this with the same loading spinner as LinkingProcessingDialog.
     */
    data object ShowLoadingProgress : LinkedAccountUiEvent()
    data object CommonErrorDialog : LinkedAccountUiEvent()
    data object LinkingProcessingDialog : LinkedAccountUiEvent()
    data object FailedToLinkErrorBanner : LinkedAccountUiEvent()
    /** The partner account of [loginType] belongs to another user. */
    data class UnableToLinkErrorDialog(val loginType: LoginType) : LinkedAccountUiEvent()
    data object LinkedSuccessBanner : LinkedAccountUiEvent()
    data object UnableToAuthenticateErrorBanner : LinkedAccountUiEvent()
    /**
     * Carries the whole account so that confirming can unlink its type.
     */
    data class DelinkConfirmDialog(val linkedAccount: LinkedAccountModel) : LinkedAccountUiEvent()
    data object DelinkingProcessingDialog : LinkedAccountUiEvent()
    data object FailedToDelinkErrorBanner : LinkedAccountUiEvent()
    data object DelinkSuccessBanner : LinkedAccountUiEvent()
}
