package com.brabefen.luna.analytics.userSetting.model

import com.brabefen.luna.analytics.linkedAccount.model.LinkAccountPages

/** The user settings page, the one the linked-account events are logged on too. */
typealias UserSettingPage = LinkAccountPages.UserSettingPage
