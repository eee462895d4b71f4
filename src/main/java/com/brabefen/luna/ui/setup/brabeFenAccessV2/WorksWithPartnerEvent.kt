package com.brabefen.luna.ui.setup.brabeFenAccessV2

import androidx.annotation.StringRes

/** What the partner screen is told by [WorksWithPartnerViewModel]. */
abstract class WorksWithPartnerEvent {

    /** The partner's card: its texts and picture, and which actions it offers. */
    data class PartnerViewState(
        val partnerId: String,
        val partnerName: String,
        val heroImageUrl: String?,
        val heroContentDescription: String,
        val heroImageVisibility: Boolean,
        val partnerDescription: String?,
        val jointDescription: String?,
        val partnerDescriptionVisibility: Boolean,
        val singleActionType: SingleActionType,
        val negativeActionType: NegativeActionType,
        val learnMoreVisibility: Boolean
    ) : WorksWithPartnerEvent()

    object DisconnectSucceeded : WorksWithPartnerEvent()

    /** The account was linked with the code the voice assistant's app handed back. */
    object LinkToAlexa : WorksWithPartnerEvent()

    data class AlexaLinkedStatus(val linked: Boolean) : WorksWithPartnerEvent()

    /** A page to open in the browser. */
    data class Follow(val url: String) : WorksWithPartnerEvent()

    data class CannotSetupWithPartner(val errorTitle: String, val errorMessage: String) : WorksWithPartnerEvent()

    data class OpenApplication(val googlePlayUriWrapper: GooglePlayUriWrapper) : WorksWithPartnerEvent()

    data class AppLinks(val url: String) : WorksWithPartnerEvent()

    /** Asks before the link is undone, with [message]. */
    data class AppLinksDisconnect(@StringRes val message: Int) : WorksWithPartnerEvent()

    /** The setup with the partner was left; [verifiedToCancelByUser] once the user confirmed it. */
    data class Canceled(val verifiedToCancelByUser: Boolean, val partnerTitle: String) : WorksWithPartnerEvent()

    object ShowAirbnbListings : WorksWithPartnerEvent()
}
