package com.brabefen.luna.ui.videostreaming

/** The place of each entry in the live screen's control menu, as VideoStreamViewModel.getMenuItems lists them. */
enum class MenuIndex(val index: Int) {
    MENU_UNLOCK(0),
    MENU_MIC_PHONE(1),
    MENU_VOICE_CHANGER(2),
    MENU_QUICK_REPLY(3),
}
