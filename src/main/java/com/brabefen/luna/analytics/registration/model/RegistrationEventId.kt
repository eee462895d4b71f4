/*
 * Each constant's value is the event id string logged for that sign-up or sign-in action.
 * RegistrationPageTracking maps each page to its EXPOSURE id. logRegistrationPageStart and
 * logEventButtonClicked send eventId.value.
 */
package com.brabefen.luna.analytics.registration.model

/** Ids of the sign-up and third-party sign-in events; the value is the logged event id. */
enum class RegistrationEventId(val value: String) {
    /**
     * Page-exposure ids are logged with logRegistrationPageStart. The click ids below are logged
     * with logEventButtonClicked, together with the button name.
     */
    CREATE_ACCOUNT_PAGE_EXPOSURE("create_account_page_exposure"),
    CREATE_ACCOUNT_PAGE_CLICK_GOOGLE("create_account_page_click_google"),
    CREATE_ACCOUNT_PAGE_CLICK_WECHAT("create_account_page_click_wechat"),
    ALREADY_EXISTED_ACCOUNT_PAGE_EXPOSURE("already_existed_account_page_exposure"),
    ALREADY_EXISTED_ACCOUNT_PAGE_CLICK_BACK_TO_HOME_PAGE("already_existed_account_page_click_back_to_home_page"),
    ALREADY_EXISTED_ACCOUNT_PAGE_CLICK_GOOGLE("already_existed_account_page_click_google"),
    ALREADY_EXISTED_ACCOUNT_PAGE_CLICK_WECHAT("already_existed_account_page_click_wechat"),
    VERIFY_PHONE_PAGE_EXPOSURE("verify_phone_page_exposure"),
    /**
     * Belongs with the verify-phone page clicks: its logged value starts with verify_phone_page,
     * and that value, not the constant's name, is what gets sent.
     */
    VERIFY_PHOTO_PAGE_CLICK_RESEND_SMS("verify_phone_page_click_resend_sms"),
    VERIFY_PHONE_PAGE_CLICK_TRY_VOICE_CALL("verify_phone_page_click_try_voice_call"),
    VERIFY_PHONE_PAGE_CLICK_RESEND_BY_WHATS_APP("verify_phone_page_click_resend_by_whats_app"),
    VERIFY_PHONE_PAGE_CLICK_CONTINUE("verify_phone_page_click_continue"),
    VERIFY_PHONE_PAGE_CLICK_BACK("verify_phone_page_click_back"),
    /**
     * The THIRD_PARTY ids mirror the verify-phone ids for accounts that come from a third-party
     * sign-in, so the two flows are counted separately.
     */
    THIRD_PARTY_VERIFY_PHONE_PAGE_EXPOSURE("third_party_verify_phone_page_exposure"),
    THIRD_PARTY_VERIFY_PHONE_PAGE_CLICK_RESEND_SMS("third_party_verify_phone_page_click_resend_sms"),
    THIRD_PARTY_VERIFY_PHONE_PAGE_CLICK_TRY_VOICE_CALL("third_party_verify_phone_page_click_try_voice_call"),
    THIRD_PARTY_VERIFY_PHONE_PAGE_CLICK_RESEND_BY_WHATS_APP("third_party_verify_phone_page_click_resend_by_whats_app"),
    THIRD_PARTY_VERIFY_PHONE_PAGE_CLICK_CONTINUE("third_party_verify_phone_page_click_continue"),
    THIRD_PARTY_VERIFY_PHONE_PAGE_CLICK_BACK("third_party_verify_phone_page_click_back"),
}
