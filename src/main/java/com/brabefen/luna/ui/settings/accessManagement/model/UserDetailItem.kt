package com.brabefen.luna.ui.settings.accessManagement.model

import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModel.AccessControlViewState.UserWrapper

/** The first row: the user's picture and name; [viewUserDetails] is false for an invited user. */
class UserDetailItem(
    type: AccessControlModelType,
    val viewUserDetails: Boolean = true,
    userWrapper: UserWrapper
) : AccessControlBaseItem(type, userWrapper)
