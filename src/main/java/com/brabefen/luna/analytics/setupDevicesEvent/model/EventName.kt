/*
 * Pairs every constant with a fixed string in value, and most constants come in runs per screen: a
 * page constant, a matching duration constant and the screen's click constants. The string cannot
 * be computed from the constant name, since casing and abbreviations differ between them, so each
 * one must be matched exactly as written. valueOf and entries go by constant name and declaration
 * order, never by value, so turning an incoming string back into a constant means comparing
 * against value. Renaming a constant leaves its string unchanged; editing a string changes what
 * every caller reads from value.
 */
package com.brabefen.luna.analytics.setupDevicesEvent.model

enum class EventName(val value: String) {
    /**
     * Stands alone with no page or duration constant beside it, unlike the runs that follow.
     */
    OPEN_YALE_HOME("openYaleHome"),
    KEYCHAIN_PAGE_EXPOSURE("keychainPageExposure"),
    KEYCHAIN_PAGE_DURATION("keychainPageDuration"),
    /**
     * The value writes SideBar with a capital B although the constant reads SIDEBAR, while
     * SIDE_BAR_CLICK_SET_UP_DEVICE below yields sideBarClickSetUpDevice; matching must use each
     * string exactly as written.
     */
    KEYCHAIN_PAGE_CLICK_SIDEBAR("keychainPageClickSideBar"),
    KEYCHAIN_PAGE_CLICK_RECEIVE_AIRBNB_INVITE("keychainPageClickReceiveAirbnbInvite"),
    KEYCHAIN_PAGE_CLICK_SET_UP_NEW_DEVICE("keychainPageClickSetUpNewDevice"),
    SIDE_BAR_CLICK_SET_UP_DEVICE("sideBarClickSetUpDevice"),
    INSTALLATION_PAGE("installationPage"),
    INSTALLATION_PAGE_DURATION("installationPageDuration"),
    INSTALL_PAGE_CLICK_INSTALLATION_INSTRUCTION("installPageClickInstallationInstruction"),
    INSTALL_PAGE_CLICK_DEVICE_IS_INSTALLED("installPageClickDeviceIsInstalled"),
    INSTALL_MODULE_PAGE("installModulePage"),
    INSTALL_MODULE_PAGE_DURATION("installModulePageDuration"),
    INSTALL_MODULE_PAGE_CLICK_MODULE_INSTALLED("installModulePageClickModuleInstalled"),
    /**
     * beginSetUpPage differs from BEGIN_SETUP_PAGE's beginSetupPage only in the case of one
     * letter, so a case-insensitive comparison of values would treat the two events as one.
     */
    BEGIN_SET_UP_PAGE("beginSetUpPage"),
    BEGIN_SET_UP_PAGE_DURATION("beginSetUpPageDuration"),
    BEGIN_SET_UP_PAGE_CLICK_BEGIN_SET_UP("beginSetUpPageClickBeginSetUp"),
    /**
     * scanningDevicePage is a separate value from SCANNING_FOR_DEVICE_LOADING_PAGE's
     * scanningForDeviceLoadingPage further down; both constants exist side by side and neither
     * replaces the other.
     */
    SCANNING_DEVICE_PAGE("scanningDevicePage"),
    SCANNING_DEVICE_PAGE_DURATION("scanningDevicePageDuration"),
    SCANNING_DEVICE_PAGE_CLICK_CLOSE("scanningDevicePageClickClose"),
    SELECT_HOUSE_PAGE("selectHousePage"),
    SELECT_HOUSE_PAGE_DURATION("selectHousePageDuration"),
    SELECT_HOUSE_PAGE_CLICK_CONTINUE("selectHousePageClickContinue"),
    SELECT_HOUSE_PAGE_CLICK_CREATE_NEW_HOUSE("selectHousePageClickCreateNewHouse"),
    SELECT_HOUSE_PAGE_CLICK_CLOSE("selectHousePageClickClose"),
    CREATE_NEW_HOUSE_PAGE("createNewHousePage"),
    CREATE_NEW_HOUSE_PAGE_DURATION("createNewHousePageDuration"),
    CREATE_NEW_HOUSE_PAGE_CLICK_BACK("createNewHousePageClickBack"),
    CREATE_NEW_HOUSE_PAGE_CLICK_CLOSE("createNewHousePageClickClose"),
    CHOOSE_USER_ACCESS_PAGE("chooseUserAccessPage"),
    CHOOSE_USER_ACCESS_PAGE_DURATION("chooseUserAccessPageDuration"),
    CHOOSE_USER_ACCESS_PAGE_CLICK_GRANT_ACCESS("chooseUserAccessPageClickGrantAccess"),
    CHOOSE_USER_ACCESS_PAGE_CLICK_SKIP_FOR_NOW("chooseUserAccessPageClickSkipForNow"),
    CHOOSE_USER_ACCESS_PAGE_CLICK_CLOSE("chooseUserAccessPageClickClose"),
    REGISTERING_DEVICE_PAGE("registeringDevicePage"),
    REGISTERING_DEVICE_PAGE_DURATION("registeringDevicePageDuration"),
    REGISTERING_DEVICE_PAGE_CLICK_CLOSE("registeringDevicePageClickClose"),
    /**
     * This run names its duration constant without _PAGE, so appending _DURATION to
     * CHECK_MODULE_REGISTRATION_LOADING_PAGE does not give an existing constant;
     * checkingModuleRegistrationPage further down is yet another distinct value.
     */
    CHECK_MODULE_REGISTRATION_LOADING_PAGE("checkModuleRegistrationLoadingPage"),
    CHECK_MODULE_REGISTRATION_LOADING_DURATION("checkModuleRegistrationLoadingDuration"),
    MODULE_ERROR_PAGE("moduleErrorPage"),
    MODULE_ERROR_PAGE_DURATION("moduleErrorPageDuration"),
    MODULE_ERROR_PAGE_CLICK_INSTRUCTIONS("moduleErrorPageClickInstructions"),
    MODULE_ERROR_PAGE_CLICK_TRY_AGAIN("moduleErrorPageClickTryAgain"),
    REGISTER_MODULE_PAGE("registerModulePage"),
    REGISTER_MODULE_PAGE_DURATION("registerModulePageDuration"),
    REGISTER_MODULE_PAGE_CLICK_INSTRUCTIONS("registerModulePageClickInstructions"),
    REGISTER_MODULE_PAGE_CLICK_MODULE_INSTALLED("registerModulePageClickModuleInstalled"),
    MODULE_REGISTERED_SUCCESS_PAGE("moduleRegisteredSuccessPage"),
    MODULE_REGISTERED_SUCCESS_PAGE_DURATION("moduleRegisteredSuccessPageDuration"),
    MODULE_REGISTERED_SUCCESS_PAGE_CLICK_CONTINUE("moduleRegisteredSuccessPageClickContinue"),
    LOCK_SET_UP_COMPLETE_PAGE("lockSetUpCompletePage"),
    LOCK_SET_UP_COMPLETE_PAGE_DURATION("lockSetUpCompletePageDuration"),
    LOCK_SET_UP_COMPLETE_PAGE_CLICK_FINISH("lockSetUpCompletePageClickFinish"),
    /**
     * QR stays uppercase inside these strings, as in scanQRCodePage and
     * scanQREnterSerialNumberManuallyClick, and from here on click constants put CLICK last rather
     * than after PAGE, with the value following the same word order.
     */
    SCAN_QR_CODE_PAGE("scanQRCodePage"),
    SCAN_QR_CODE_PAGE_DURATION("scanQRCodePageDuration"),
    SCAN_QR_ENTER_SERIAL_NUMBER_MANUALLY_CLICK("scanQREnterSerialNumberManuallyClick"),
    SCAN_QR_HELP_ME_FIND_Q_R_CODE_CLICK("scanQRHelpMeFindQRCodeClick"),
    SCAN_QR_BACK_CLICK("scanQRBackClick"),
    ENTER_SERIAL_NUMBER_PAGE("enterSerialNumberPage"),
    ENTER_SERIAL_NUMBER_PAGE_DURATION("enterSerialNumberPageDuration"),
    ENTER_SERIAL_NUMBER_CONTINUE_CLICK("enterSerialNumberContinueClick"),
    ENTER_SERIAL_NUMBER_USE_PRODUCT_SELECTOR_CLICK("enterSerialNumberUseProductSelectorClick"),
    ENTER_SERIAL_NUMBER_HELP_ME_FIND_SN_CLICK("enterSerialNumberHelpMeFindSNClick"),
    ENTER_SERIAL_NUMBER_QUIT_CLICK("enterSerialNumberQuitClick"),
    ENTER_SERIAL_NUMBER_BACK_CLICK("enterSerialNumberBackClick"),
    CHOOSE_YOUR_DEVICE_PAGE("chooseYourDevicePage"),
    CHOOSE_YOUR_DEVICE_PAGE_DURATION("chooseYourDevicePageDuration"),
    CHOOSE_YOUR_DEVICE_NAME_CLICK("chooseYourDeviceNameClick"),
    CHOOSE_YOUR_DEVICE_QUIT_CLICK("chooseYourDeviceQuitClick"),
    CHOOSE_YOUR_DEVICE_BACK_CLICK("chooseYourDeviceBackClick"),
    /**
     * The two device-found runs end their duration constants in _DURATION directly after OPTIONAL
     * or MANDATORY, with no _PAGE, matching their values deviceFoundInstallationOptionalDuration
     * and deviceFoundInstallationMandatoryDuration.
     */
    DEVICE_FOUND_INSTALLATION_OPTIONAL_PAGE("deviceFoundInstallationOptionalPage"),
    DEVICE_FOUND_INSTALLATION_OPTIONAL_DURATION("deviceFoundInstallationOptionalDuration"),
    DEVICE_FOUND_INSTALL_MY_DEVICE_CLICK("deviceFoundInstallMyDeviceClick"),
    DEVICE_FOUND_CONNECT_WITH_YALE_HOME_CLICK("deviceFoundConnectWithYaleHomeClick"),
    DEVICE_FOUND_INSTALLATION_OPTIONAL_QUIT_CLICK("deviceFoundInstallationOptionalQuitClick"),
    DEVICE_FOUND_INSTALLATION_MANDATORY_PAGE("deviceFoundInstallationMandatoryPage"),
    DEVICE_FOUND_INSTALLATION_MANDATORY_DURATION("deviceFoundInstallationMandatoryDuration"),
    DEVICE_FOUND_BEGIN_SETUP_CLICK("deviceFoundBeginSetupClick"),
    DEVICE_FOUND_INSTALLATION_MANDA_QUIT_CLICK("deviceFoundInstallationMandaQuitClick"),
    BEGIN_SETUP_PAGE("beginSetupPage"),
    BEGIN_SETUP_PAGE_DURATION("beginSetupPageDuration"),
    BEGIN_SETUP_BEGIN_SETUP_CLICK("beginSetupBeginSetupClick"),
    BEGIN_SETUP_GET_HELP_CLICK("beginSetupGetHelpClick"),
    BEGIN_SETUP_QUIT_CLICK("beginSetupQuitClick"),
    /**
     * From here through CHECKING_MODULE_REGISTRATION_PAGE_DURATION each run has only a page and a
     * duration constant and no click constants.
     */
    SCANNING_FOR_DEVICE_LOADING_PAGE("scanningForDeviceLoadingPage"),
    SCANNING_FOR_DEVICE_LOADING_PAGE_DURATION("scanningForDeviceLoadingPageDuration"),
    CHECKING_HOUSE_LOADING_PAGE("checkingHouseLoadingPage"),
    CHECKING_HOUSE_LOADING_PAGE_DURATION("checkingHouseLoadingPageDuration"),
    REGISTER_DEVICE_LOADING_PAGE("registerDeviceLoadingPage"),
    REGISTER_DEVICE_LOADING_PAGE_DURATION("registerDeviceLoadingPageDuration"),
    CONFIGURE_LOADING_PAGE("configureLoadingPage"),
    CONFIGURE_LOADING_PAGE_DURATION("configureLoadingPageDuration"),
    CHECKING_MODULE_REGISTRATION_PAGE("checkingModuleRegistrationPage"),
    CHECKING_MODULE_REGISTRATION_PAGE_DURATION("checkingModuleRegistrationPageDuration"),
    /**
     * houseSelectPage is a different string from selectHousePage, and createNewHouseSaveClick,
     * createNewHouseBackClick and createNewHouseQuitClick below differ from the
     * createNewHousePageClick values above, so the two sets of house events never share a value.
     */
    HOUSE_SELECT_PAGE("houseSelectPage"),
    HOUSE_SELECT_PAGE_DURATION("houseSelectPageDuration"),
    HOUSE_SELECT_EXISTING_HOUSE_CLICK("houseSelectExistingHouseClick"),
    HOUSE_SELECT_CONTINUE_CLICK("houseSelectContinueClick"),
    HOUSE_SELECT_CREATE_NEW_HOUSE_CLICK("houseSelectCreateNewHouseClick"),
    HOUSE_SELECT_QUIT_CLICK("houseSelectQuitClick"),
    /**
     * These create-new-house clicks have no page or duration constant of their own;
     * CREATE_NEW_HOUSE_PAGE and its duration are the only ones for that screen.
     */
    CREATE_NEW_HOUSE_SAVE_CLICK("createNewHouseSaveClick"),
    CREATE_NEW_HOUSE_BACK_CLICK("createNewHouseBackClick"),
    CREATE_NEW_HOUSE_QUIT_CLICK("createNewHouseQuitClick"),
    NAME_DEVICE_PAGE("nameDevicePage"),
    NAME_DEVICE_PAGE_DURATION("nameDevicePageDuration"),
    NAME_DEVICE_CONTINUE_CLICK("nameDeviceContinueClick"),
    NAME_DEVICE_QUIT_CLICK("nameDeviceQuitClick"),
    NAME_DEVICE_BACK_CLICK("nameDeviceBackClick"),
    ADD_USER_PAGE("addUserPage"),
    ADD_USER_PAGE_DURATION("addUserPageDuration"),
    ADD_USER_CONTINUE_CLICK("addUserContinueClick"),
    ADD_USER_SKIP_FOR_NOW_CLICK("addUserSkipForNowClick"),
    ADD_USER_QUIT_CLICK("addUserQuitClick"),
    DEVICE_SETUP_COMPLETED_PAGE("deviceSetupCompletedPage"),
    DEVICE_SETUP_COMPLETED_PAGE_DURATION("deviceSetupCompletedPageDuration"),
    DEVICE_SETUP_COMPLETED_DONE_CLICK("deviceSetupCompletedDoneClick"),
    INFORMATION_COMPLETING_PAGE("informationCompletingPage"),
    INFORMATION_COMPLETING_PAGE_DURATION("informationCompletingPageDuration"),
    INFORMATION_COMPLETING_SUBMIT_CLICK("informationCompletingSubmitClick"),
    INFORMATION_COMPLETING_SKIP_FOR_NOW_CLICK("informationCompletingSkipForNowClick"),
    BRIDGE_DEVICE_LIST_PAGE("bridgeDeviceListPage"),
    BRIDGE_DEVICE_LIST_PAGE_DURATION("bridgeDeviceListPageDuration"),
    BRIDGE_DEVICE_LIST_CONTINUE_CLICK("bridgeDeviceListContinueClick"),
    BRIDGE_DEVICE_LIST_CANT_FIND_CLICK("bridgeDeviceListCantFindClick"),
    BRIDGE_DEVICE_LIST_QUIT_CLICK("bridgeDeviceListQuitClick"),

    YALE_DOT_BEGIN_PAGE("yaledotBeginPage"),
    YALE_DOT_BEGIN_PAGE_DURATION("yaledotBeginPageDuration"),
    YALE_DOT_BEGIN_ENABLE_CLICK("yaledotBeginEnableClick"),
    HOME_KIT_BEGIN_SKIP_CLICK("homekitBeginSkipClick"),
    YALE_DOT_COMPLETE_PAGE("yaledotCompletePage"),
    YALE_DOT_COMPLETE_PAGE_DURATION("yaledotCompletePageDuration"),
    YALE_DOT_COMPLETE_DONE_CLICK("yaledotCompleteDoneClick"),
    /**
     * Only the DPS values start with capital letters, for example DPSBeginPage, so they break the
     * lowerCamelCase form every other value here follows.
     */
    DPS_BEGIN_PAGE("DPSBeginPage"),
    DPS_BEGIN_PAGE_DURATION("DPSBeginPageDuration"),
    DPS_BEGIN_BEGIN_SETUP_CLICK("DPSBeginBeginSetupClick"),
    DPS_BEGIN_QUIT_CLICK("DPSBeginQuitClick"),
    DPS_COMPLETE_PAGE("DPSCompletePage"),
    DPS_COMPLETE_PAGE_DURATION("DPSCompletePageDuration"),
    /**
     * No trailing comma follows this entry, so a constant added after it needs one here; a
     * semicolon is needed only if members are later added to the enum body.
     */
    DPS_COMPLETE_DONE_CLICK("DPSCompleteDoneClick")
}
