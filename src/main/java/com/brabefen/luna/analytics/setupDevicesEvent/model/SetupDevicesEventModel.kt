package com.brabefen.luna.analytics.setupDevicesEvent.model

/** The page an event of the device setup flow is logged on. */
class SetupDevicesEventModel(
    val pageId: PageId,
    val pageName: PageName
)
