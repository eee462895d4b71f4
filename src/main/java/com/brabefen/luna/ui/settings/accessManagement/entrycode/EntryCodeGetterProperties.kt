package com.brabefen.luna.ui.settings.accessManagement.entrycode

import androidx.annotation.StringRes
import com.brabefen.luna.model.credential.Credential

/**
 * What the entry code screen shows for a user's code on a lock: whether the code is hidden (secure mode), who the
 * user is to the lock, the code itself (null when hidden or not set), its length, and the texts of the screen.
 */
data class EntryCodeGetterProperties(
    val secureMode: Boolean,
    val isGuest: Boolean,
    val code: Credential?,
    val codeLength: Int,
    val isOwner: Boolean,
    val isCurrentUser: Boolean,
    val lockName: String?,
    val firstName: String?,
    val pictureUrl: String?,
    @StringRes val noticeRes: Int,
    @StringRes val disabledLabelRes: Int,
    @StringRes val quitMessageRes: Int,
    @StringRes val quitTitleRes: Int,
)
