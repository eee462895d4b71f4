/*
 * Holds constants shared across the app: limits, bundle keys, store and support addresses,
 * access-type strings and numeric ranges. Each is a const val in an object, so its value is
 * inlined where it is used, and callers need recompiling when it changes.
 */
package com.brabefen.luna.constants

object Constants {

    /**
     * The four-letter text, not Kotlin null, for comparing against strings that spell out null.
     */
    const val NULL_STR = "null"

    const val MAX_SECURITY_AREAS = 4

    const val MAX_SYMBOLS_FOR_DEVICE_NAME = 40

    const val SUPPORT_SHOP_YALE_HOME = "https://support.homeshop.example/"

    const val HOST_HARDWARE_ID_KEY = "hostHardwareID"
    const val SERIAL_NUM_KEY = "serialNum"
    const val UDID_KEY = "udId"
    const val SETUP_MODE_KEY = "setupMode"

    const val YALE_INHOME_LINK = "https://www.smartliving.example"

    const val YALE_STORE_URL = "https://play.google.com/store/apps/details?id=com.example.homeapp"

    const val STORE_URL = "https://play.google.com/store/apps/details?id=com.example.lockapp"
    const val STORE_DEEP_LINK = "market://details?id=com.example.lockapp"

    /**
     * Prefix that needs an application id appended straight after the trailing equals sign.
     */
    const val STORE_URL_WITHOUT_ID = "https://play.google.com/store/apps/details?id="
    /**
     * Same as the web prefix above, but for opening the store app directly.
     */
    const val STORE_DEEP_LINK_WITHOUT_ID = "market://details?id="

    const val YALE_CHINA_STORE_URL = "https://api.devicecloud.example/brands/urls/brandone/US/en/android-download-url"
    const val GATEMAN_CHINA_STORE_URL = "https://api.devicecloud.example/brands/urls/brandtwo/US/en/android-download-url"
    const val PANPAN_STORE_URL = "https://api.devicecloud.example/brands/urls/brandthree/US/en/android-download-url"

    const val YALE_DOT_INFORMATION_URL = "https://www.homebrand.example/dot"

    const val CONNECT_BRIDGE_GET_HELP_URL = "https://support.homeshop.example/smart-delivery-box-connect-wi-fi-bridge-troubleshooting-B1IHGe_Qu"

    const val MIN_PASS_STRENGTH = 4

    const val CREDENTIAL_TYPE_PIN = "pin"

    const val ACCESS_TYPE_ALWAYS = "always"
    const val ACCESS_TYPE_RECURRING = "recurring"
    const val ACCESS_TYPE_TEMPORARY = "temporary"

    const val DEBUG_WEBVIEW_DEFAULT_URL = "https://www.google.com"

    const val FEEDBACK_EMAIL = "support@lockmaker.example"

    const val WIFI_HOTSPOT_TWC = "TWCWiFi"
    const val WIFI_HOTSPOT_XFINITY = "xfinitywifi"

    const val AUTHORIZATION_HEADER_NAME = "Authorization"

    const val TEXT_HTML_MIME_TYPE = "text/html"

    // Aspect ratio of the hero image
    const val HERO_IMAGE_ASPECT_RATIO: Float = 1.5625f

    /**
     * Lower bound of the delay range; MAX_DELAY_VALUE is the upper bound.
     */
    const val MIN_DELAY_VALUE = 0f
    const val MAX_DELAY_VALUE = 120f
    /**
     * Evaluates to 121; split evenly over the 0 to 120 range, that is one value per whole unit
     * with both ends included.
     */
    const val NUMBER_OF_DELAY_STEPS = 11*11
}
