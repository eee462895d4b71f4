package com.brabefen.luna.ui.settings.accessManagement.model

import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModel.AccessControlViewState.UserWrapper

/** One row of a user's access screen: [type] tells which, [userWrapper] is the user it belongs to. */
abstract class AccessControlBaseItem(
    val type: AccessControlModelType,
    val userWrapper: UserWrapper
)
