/*
 * Fixed button labels for analytics click events. Each constant carries the display string that is
 * reported as the button attribute, as FulfillNamePageEvents does with SEND_INVITE.value.
 */
package com.brabefen.luna.analytics.constants

enum class EventTrackingButtonName(val value: String) {
    BACK("Back"),
    SUBMIT("Submit"),
    /**
     * The value wraps X in typographic quote marks, so it will not equal a string typed with plain
     * ASCII quotes.
     */
    PRESS_X("Press “X”"),
    PASSWORD("Password"),
    CONTINUE("Continue"),
    OK("Ok"),
    RESEND_EMAIL("Resend Email"),
    UPDATE_EMAIL("Update Email"),
    /**
     * Unlike the other labels, this value is all uppercase.
     */
    USE_WITHOUT_WIFI("USE WITHOUT WI-FI"),
    CANCEL("Cancel"),
    RETRY("Retry"),
    ENTER_MANUALLY("Enter Manually"),
    CONTINUE_WITHOUT_PASSWORD("Continue without Password"),
    CONFIRM("Confirm"),
    GET_HELP("Get Help"),
    TRY_AGAIN("Try Again"),
    APP_ACCESS("App Access"),
    ENTRY_CODE_ONLY("Entry Code only"),
    FINGERPRINT_ONLY("Fingerprint Only"),
    FACESCAN_ONLY("FaceScan Only"),
    CONTACTLESS_KEY_ONLY("Contactless Key Only"),
    INVITE_VIA_MOBILE_NUMBER("Invite via Mobile Number"),
    INVITE_A_CONTACT("Invite a Contact"),
    SEND_INVITE("Send Invite")
}
