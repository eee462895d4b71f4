/*
 * Maps each help, install, shop, support and legal link to a short string key. The enum only holds
 * keys and builds no address itself; callers read them through getKey. Comments group the
 * constants by purpose, but the order carries no meaning beyond Enum.ordinal.
 */
package com.brabefen.luna.constants;

public enum Urls {
    VENUS_WIFI_BLE("kb-Connect-Wi-Fi-BLE"),
    IFTTT_RECIPES("kb-ifttt-mobile"),
    PHONE_COMPATIBILITY("kb-phones"),
    KEYPAD_SETUP("kb-keypad-setup"),
    ANDROID_BLE("kb-BLE-Connection"),
    DISCONNECT_KEYPAD("kb-disconnect-keypad"),
    LOCK_FIRMWARE_UPDATE("kb-update-lock-firmware"),
    KEYPAD_TROUBLESHOOTING("kb-keypad-troubleshooting"),
    LOCK_TROUBLESHOOTING("kb-smart-lock-troubleshooting"),
    CONNECT_TROUBLESHOOTING("kb-connect-troubleshooting"),
    MODULE_TROUBLESHOOTING("kb-module-troubleshooting"),
    AU_SUPPORT_URL("kb-auto-unlock-android"),
    ZWAVE_SECURITY("kb-zwave-plus-security"),
    SMART_ALERTS("kb-smart-alerts"),
    ACTIVE_MONITORING("kb-active-monitoring"),
    SEAMLESS_INFO("kb-remote-connect"),
    AIRBNB_FAQ("kb-airbnb-faq"),
    PREMIUM_FAQ("kb-avr-faq"),
    MODULE_NEEDS_KEY("kb-module-communication-error"),
    NIX_LIGHTS_TROUBLESHOOTING("kb-chime-lights"),
    HOW_IT_WORKS("how-it-works"),

    /**
     * Keys keep their mixed case, as in the Wi-Fi entries; getKey returns them exactly as written,
     * with no case folding.
     */
    SMART_LOCK_WIFI_TROUBLESHOOT("kb-smart-lock-Wi-Fi-troubleshooting"),
    SMART_LOCK_WIFI_ERROR("kb-smart-lock-Wi-Fi-error"),

    REMOTE_FACTORY_RESET("kb-remote-factory-reset"),
    UNITY_MODULE_REGISTRATION_INSTRUCTIONS_KEY("kb-module-registration-instructions"),
    HANDING_LOCK("kb-handing-lock-failure-troubleshooting"),
    /**
     * This key is the same as LOCK_TROUBLESHOOTING's, so keys are not unique and a lookup from key
     * back to constant cannot tell these two apart.
     */
    DOOR_POSITION_SENSOR_TROUBLESHOOTING("kb-smart-lock-troubleshooting"),

    // DOT troubleshooting
    DOT_TROUBLESHOOTING_UNABLE_TO_PAIR("kb-dot-unable-to-pair-troubleshooting"),
    DOT_TROUBLESHOOTING_DOT_ALREADY_PAIRED("kb-dot-already-paired-troubleshooting"),

    AIRBNB_KEYPAD_REQUIREMENTS("august-connect-wifi-bridge"),

    // Shop URLs
    PRODUCT_BRIDGE("product-august-connect"),
    PRODUCT_KEYPAD("product-august-keypad"),
    NEST("nest"),
    AIRBNB("airbnb"),

    // Product URLs
    PRODUCT_SUPPORT("product-support"),
    PRODUCT_SMART_MODULE("smart-module-faqs"),

    // Entry code URLs
    ENTRY_CODE("entry-code-guide"),
    MERCURY_ENTRY_CODE_HELP("mercury-entry-code-help"),
    ASSURE1_ENTRY_CODE_HELP("assure1-entry-code-help"),

    // install urls
    INSTALL_UNITY_YALE("install-host-lock-yale"),
    INSTALL_UNITY_EMTEK_KEYPAD("install-host-lock-emtek"),
    INSTALL_UNITY_EMTEK_SANS_KEYPAD("install-host-lock-emtek-no-keypad"),

    /**
     * Each lock install guide comes in a pair: a plain key and one with doorsense inserted after
     * the install prefix.
     */
    INSTALL_UNITY("install-md01"),
    INSTALL_UNITY_DOORSENSE("install-doorsense-md01"),

    INSTALL_EUROPA("install-asl3"),
    INSTALL_EUROPA_DOORSENSE("install-doorsense-asl3"),

    INSTALL_CALLISTO("install-asl4"),
    INSTALL_CALLISTO_DOORSENSE("install-doorsense-asl4"),

    INSTALL_TITAN("install-asl5"),
    INSTALL_TITAN_DOORSENSE("install-doorsense-asl5"),

    INSTALL_TERRA("install-asl6"),
    INSTALL_TERRA_DOORSENSE("install-doorsense-asl6"),

    INSTALL_WINDOW_ACTUATOR("install-wa"),

    // Support
    SUPPORT("support-main"),
    SUPPORT_CONTACT("support-contact"),
    LOST_PHONE("lost-phone"),

    // Links to legal docs
    EULA("end-user-agreement"),
    PRIVACY_POLICY("privacy-policy"),
    TERM_OF_SERVICE("term-of-service"),
    MANAGE_ACCOUNT("account-management"),

    // Window Actuator links
    SUPPORT_WINDOW_ACTUATOR("support-wa"),
    HELP_WINDOW_ACTUATOR("help-wa"),

    MATTER_HELP("matter-commision-unable-connect-device"),

    STORE_SHOP("store-shop"),
    SUBSCRIPTION_AGREEMENT("vs-subscription-service-agreement"),
    VS_LOCK_HANDBOOK("vs-contact-us");

    /**
     * Set once by the constructor and never changed, so each constant's key is fixed.
     */
    private final String key;

    Urls(String key) {
        this.key = key;
    }

    /**
     * The key differs from name(); for example ENTRY_CODE returns entry-code-guide, not
     * ENTRY_CODE.
     */
    public String getKey() {
        return key;
    }
}
