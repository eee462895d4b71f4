package com.brabefen.luna.ui.settings.accessManagement.model

import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModel.AccessControlViewState.UserWrapper

/** The heading row above a device's access rows. */
class DeviceTitleItem(
    listId: AccessControlModelType,
    val deviceName: String,
    userWrapper: UserWrapper
) : AccessControlBaseItem(listId, userWrapper)
