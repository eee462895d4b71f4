package com.brabefen.luna.onboard.third.party.navigation

import com.brabefen.luna.onboard.dto.OnboardFlowType
import kotlinx.serialization.Serializable

/** The destinations of the third-party sign-in host, as type-safe routes. */

/** The start: the security details (phone, email) a new third-party account gives, under the sign-in's step. */
@Serializable
data class ThirdPartySecurityInfo(val identifier: String, val credential: String, val stepToken: String)

/** The code sent for a step of the flow. */
@Serializable
data class ThirdPartyOnboardVerify(
    val stepToken: String,
    val identifier: String,
    val showFrequentOperation: Boolean,
    val requireRecaptcha: Boolean,
    val onboardFlowType: OnboardFlowType,
)

/** The phone number already has an account: sign in to it with another service. */
@Serializable
object ThirdPartyAccountExist

/** The account of the phone number is found: sign in to it with its password. */
@Serializable
data class ThirdPartyWelcomeBack(val phoneNumber: String, val stepToken: String, val bannerState: String = "")

@Serializable
object ThirdPartyCompleteProfile

@Serializable
object ThirdPartyForgetPasswordEnterPhoneNumber

@Serializable
data class ThirdPartyForgetPasswordReset(val token: String)
