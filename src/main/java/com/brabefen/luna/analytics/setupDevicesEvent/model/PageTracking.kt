/*
 * Maps each page the setup flow logs on to a fixed page id and page name. SetupDevicesFlowAnalytic
 * keeps the constant as its current page and reads pageId and pageName from value when it builds
 * the page_id and page_name attributes. Each constant builds its SetupDevicesEventModel once, when
 * the enum is loaded.
 */
package com.brabefen.luna.analytics.setupDevicesEvent.model

/** The pages the setup-flow events are logged on; pages without their own id log as EMPTY. */
enum class PageTracking(val value: SetupDevicesEventModel) {
    /**
     * Logs with the EMPTY id and name, so its events can be told apart from the other EMPTY pages
     * only by their event id and other attributes.
     */
    HOME_LOGIN_PAGE(SetupDevicesEventModel(PageId.EMPTY, PageName.EMPTY)),
    KEYCHAIN_PAGE(SetupDevicesEventModel(PageId.KEYCHAIN, PageName.KEYCHAIN_PAGE)),
    INSTALLATION_INSTRUCTION_PAGE(SetupDevicesEventModel(PageId.INSTALLATION_INSTRUCTION_PAGE, PageName.INSTALLATION_INSTRUCTION_PAGE)),
    INSTALL_MODULE_PAGE(SetupDevicesEventModel(PageId.INSTALL_MODULE_PAGE, PageName.INSTALL_MODULE_PAGE)),
    BEGIN_SET_UP_LOCK_PAGE(SetupDevicesEventModel(PageId.BEGIN_SET_UP_LOCK_PAGE, PageName.BEGIN_SET_UP_LOCK_PAGE)),
    SELECT_HOUSE_PAGE(SetupDevicesEventModel(PageId.SELECT_HOUSE_PAGE, PageName.SELECT_HOUSE_PAGE)),
    CREATE_NEW_HOUSE_PAGE(SetupDevicesEventModel(PageId.CREATE_NEW_HOUSE_PAGE, PageName.CREATE_NEW_HOUSE_PAGE)),
    /**
     * Shares its id and name with REGISTERING_DEVICE_PAGE, so in the logged attributes the
     * scanning and registering steps show as the same page. Only the enum constant kept as the
     * current page differs.
     */
    SCANNING_DEVICE_PAGE(SetupDevicesEventModel(PageId.SET_UP_LOCK_PAGE, PageName.SET_UP_LOCK_PAGE)),
    REGISTERING_DEVICE_PAGE(SetupDevicesEventModel(PageId.SET_UP_LOCK_PAGE, PageName.SET_UP_LOCK_PAGE)),
    CHOOSE_USER_PAGE(SetupDevicesEventModel(PageId.CHOOSE_USER_PAGE, PageName.CHOOSE_USER_PAGE)),
    CHECK_MODULE_REGISTRATION_PAGE(SetupDevicesEventModel(PageId.CHECK_MODULE_REGISTRATION_PAGE, PageName.CHECK_MODULE_REGISTRATION_PAGE)),
    REGISTER_MODULE_PAGE(SetupDevicesEventModel(PageId.REGISTER_MODULE_PAGE, PageName.REGISTER_MODULE_PAGE)),
    CHOOSE_YOUR_DEVICE_PAGE(SetupDevicesEventModel(PageId.CHOOSE_YOUR_DEVICE_PAGE, PageName.CHOOSE_YOUR_DEVICE_PAGE)),
    BEGIN_SETUP_PAGE(SetupDevicesEventModel(PageId.BEGIN_SETUP_PAGE, PageName.BEGIN_SETUP_PAGE)),
    LOADING_PAGE(SetupDevicesEventModel(PageId.LOADING_PAGE, PageName.LOADING_PAGE)),
    HOUSE_SELECT_PAGE(SetupDevicesEventModel(PageId.HOUSE_SELECT_PAGE, PageName.HOUSE_SELECT_PAGE)),
    /**
     * A separate constant from CREATE_NEW_HOUSE_PAGE, with its own id and name, so the two
     * create-house pages are logged apart.
     */
    CREATE_NEW_HOUSE_PAGE_LUWU(SetupDevicesEventModel(PageId.CREATE_NEW_HOUSE_PAGE_LUWU, PageName.CREATE_NEW_HOUSE_PAGE_LUWU)),
    NAME_DEVICE_PAGE(SetupDevicesEventModel(PageId.NAME_DEVICE_PAGE, PageName.NAME_DEVICE_PAGE)),
    ADD_USER_PAGE(SetupDevicesEventModel(PageId.ADD_USER_PAGE, PageName.ADD_USER_PAGE)),
    DPS_BEGIN_PAGE(SetupDevicesEventModel(PageId.DPS_BEGIN_PAGE, PageName.DPS_BEGIN_PAGE)),
    DPS_COMPLETE_PAGE(SetupDevicesEventModel(PageId.DPS_COMPLETE_PAGE, PageName.DPS_COMPLETE_PAGE)),
    /**
     * These six, like HOME_LOGIN_PAGE, all send the EMPTY id and name.
     */
    ALREADY_EXISTED_ACCOUNT(SetupDevicesEventModel(PageId.EMPTY, PageName.EMPTY)),
    CREATE_ACCOUNT(SetupDevicesEventModel(PageId.EMPTY, PageName.EMPTY)),
    VERIFY_PHONE_PAGE(SetupDevicesEventModel(PageId.EMPTY, PageName.EMPTY)),
    THIRD_PARTY_VERIFY_PHONE(SetupDevicesEventModel(PageId.EMPTY, PageName.EMPTY)),
    VIDEO_STREAMING_PAGE(SetupDevicesEventModel(PageId.EMPTY, PageName.EMPTY)),
    ACTIVITY_LOG_PAGE(SetupDevicesEventModel(PageId.EMPTY, PageName.EMPTY))
}
