package com.brabefen.luna.analytics.screen

/** What happened to a screen's side menu, as the screen reports it for analytics. */
enum class SideBarState {
    DrawerOpened,
    DrawerClosed,
}
