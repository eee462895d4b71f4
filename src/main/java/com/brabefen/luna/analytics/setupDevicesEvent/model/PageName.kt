/*
 * Gives each page constant a fixed, mostly snake_case string in value, with the DPS entries
 * keeping an uppercase prefix such as DPS_begin_page. valueOf and entries go by constant name, so
 * a string can repeat across constants without a compile error, and turning a string back into a
 * constant needs an explicit comparison against value.
 */
package com.brabefen.luna.analytics.setupDevicesEvent.model

enum class PageName(val value: String) {

    EMPTY(""),
    KEYCHAIN_PAGE("keychain_page"),
    SIDEBAR_PAGE("sidebar_page"),
    INSTALLATION_INSTRUCTION_PAGE("installation_instruction_page"),
    INSTALL_MODULE_PAGE("install_module_page"),
    BEGIN_SET_UP_LOCK_PAGE("begin_set_up_lock_page"),
    SELECT_HOUSE_PAGE("select_house_page"),
    SET_UP_LOCK_PAGE("set_up_lock_page"),
    CREATE_NEW_HOUSE_PAGE("create_new_house_page"),
    CHOOSE_USER_PAGE("choose_user_page"),
    CHECK_MODULE_REGISTRATION_PAGE("check_module_registration_page"),
    MODULE_REGISTRATION_ERROR_PAGE("module_registration_error_page"),
    REGISTER_MODULE_PAGE("register_module_page"),
    MODULE_REGISTERED_SUCCESSFULLY_PAGE("module_registered_successfully_page"),
    COMPLETE_LOCK_SET_UP_PAGE("complete_lock_set_up_page"),

    CHOOSE_YOUR_DEVICE_PAGE("choose_your_device_page"),
    BEGIN_SETUP_PAGE("begin_setup_page"),
    LOADING_PAGE("loading_page"),
    HOUSE_SELECT_PAGE("house_select_page"),
    /**
     * Holds the same string as CREATE_NEW_HOUSE_PAGE, so once reduced to value the two constants
     * cannot be told apart.
     */
    CREATE_NEW_HOUSE_PAGE_LUWU("create_new_house_page"),
    NAME_DEVICE_PAGE("name_device_page"),
    ADD_USER_PAGE("add_user_page"),
    DEVICE_SETUP_COMPLETED_PAGE("device_setup_completed_page"),
    INFORMATION_COMPLETING_PAGE("information_completing_page"),
    BRIDGE_INSTALLATION_VENUS_PAGE1("bridge_installation_venus_page1"),
    BRIDGE_INSTALLATION_VENUS_PAGE2("bridge_installation_venus_page2"),

    BRIDGE_DEVICE_LIST_PAGE("bridge_device_list_page"),

    YALE_DOT_BEGIN_PAGE("yaledot_begin_page"),
    YALE_DOT_COMPLETE_PAGE("yaledot_complete_page"),
    DPS_BEGIN_PAGE("DPS_begin_page"),
    DPS_COMPLETE_PAGE("DPS_complete_page"),
}
