/*
 * Lists the analytics events of the create-account page: the privacy-policy popup, error messages
 * for each field with their dismissals, and the account-creation failure dialog. Each event is a
 * singleton of one sealed class that fixes an id and a name and defaults its page to the
 * create-account page. Button clicks put a BUTTON_NAME entry in their own attribute map.
 */
package com.brabefen.luna.analytics.registration.model.eventPage

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.registration.model.ButtonName
import com.brabefen.luna.analytics.registration.model.RegistrationPages

/**
 * Each object is built only once, so its customAttr map, whether default or given, is the same
 * instance every time that event is used.
 */
sealed class CreateAccountPageEvents(
    override val id: String,
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = RegistrationPages.CreateAccountPage,
) : Event {


    // Privacy Policy Popup
    data object RegistrationPrivacyPolicyPopup :
        CreateAccountPageEvents("200000004", "registrationPrivacyPolicyPopup")

    /**
     * Stores the string value of ButtonName.AGREE under BUTTON_NAME. The agree click is then told
     * apart from disagree (200000007) by both its id and this attribute.
     */
    data object RegistrationPrivacyPolicyPopupAgree :
        CreateAccountPageEvents(
            id = "200000006",
            name = "registrationPrivacyPolicyPopupAgree",
            customAttr = mutableMapOf(
                EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.AGREE.value
            ),
        )

    data object RegistrationPrivacyPolicyPopUpDisagree :
        CreateAccountPageEvents(
            id = "200000007",
            name = "registrationPrivacyPolicyPopUpDisagree",
            customAttr = mutableMapOf(
            EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.DISAGREE.value
        ))

    data object PhoneNumberErrorMessage : CreateAccountPageEvents("200000019", "phoneNumberErrorMessage")

    /**
     * Dismissals also implement Event.CloseEvent, so checks on that type match the three dismiss
     * events but not the error messages they close.
     */
    data object PhoneNumberErrorMessageDismiss :
        CreateAccountPageEvents("200000020", "phoneNumberErrorMessageDismiss"), Event.CloseEvent

    data object InvalidEmailErrorMessage :
        CreateAccountPageEvents("200000021", "invalidEmailErrorMessage")

    data object InvalidEmailErrorMessageDismiss :
        CreateAccountPageEvents("200000022", "invalidEmailErrorMessageDismiss"), Event.CloseEvent


    data object InvalidPasswordErrorMessage :
        CreateAccountPageEvents("200000023", "invalidPasswordErrorMessage")

    data object InvalidPasswordErrorMessageDismiss :
        CreateAccountPageEvents("200000024", "invalidPasswordErrorMessageDismiss"), Event.CloseEvent

    /**
     * The failure event carries no attribute; each of its two follow-up clicks below records the
     * button it stands for.
     */
    data object CreateAccountFailed: CreateAccountPageEvents("200000038", "createAccountFailed")

    data object CreateAccountFailedClickTryAgain: CreateAccountPageEvents("200000039",
        "createAccountFailedClickTryAgain",
        customAttr = mutableMapOf(
        EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.TRY_AGAIN.value
    ))

    data object CreateAccountFailedClickContactUs: CreateAccountPageEvents("200000040",
        "createAccountFailedClickContactUs",
        customAttr = mutableMapOf(
            EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.CONTACT_US.value
        ))
}
