package com.brabefen.luna.analytics.registration.model

/** The sign-up pages events are logged on: the page name sent with each event, and its exposure id. */
enum class RegistrationPageTracking(val pageName: String, internal val exposeEventId: RegistrationEventId) {
    CREATE_ACCOUNT("Create Account", RegistrationEventId.CREATE_ACCOUNT_PAGE_EXPOSURE),
    ALREADY_EXISTED_ACCOUNT("Already Existed Account", RegistrationEventId.ALREADY_EXISTED_ACCOUNT_PAGE_EXPOSURE),
    VERIFY_PHONE_PAGE("Verify Phone", RegistrationEventId.VERIFY_PHONE_PAGE_EXPOSURE),
    THIRD_PARTY_VERIFY_PHONE("Third Party Verify Phone", RegistrationEventId.THIRD_PARTY_VERIFY_PHONE_PAGE_EXPOSURE);
}

fun RegistrationPageTracking.toExposeEventId(): RegistrationEventId = exposeEventId
