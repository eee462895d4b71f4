package com.brabefen.luna.ui.settings.usecase

import android.content.Context
import com.brabefen.luna.model.User
import com.brabefen.luna.utils.BrabeFenUtils
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Checks the phone number a person is invited by: it must be a possible number (one without its country code is read
 * as a number of [invoke]'s country, else of the phone's country), and no other person of the house may have it.
 */
class InviteePhoneNumberValidationUseCase @Inject constructor(@ApplicationContext private val context: Context) {

    /** [phoneNumber] in E.164 form, as the cloud takes it; throws what is wrong with it. */
    @Throws(InviteePhoneNumberValidationException::class)
    operator fun invoke(houseId: String?, phoneNumber: String?, countryCode: String?): String {
        val region = countryCode ?: BrabeFenUtils.getLocaleDefaultCountry(context)
        val number = e164(phoneNumber, region) ?: throw InviteePhoneNumberValidationException.PhoneNumberFormatException(phoneNumber)
        val house = houseId?.let { User.currentUser()?.getHouse(it) }
        val people = house?.allUsers?.values.orEmpty() + house?.houseLocks().orEmpty().flatMap { it.allUsers }
        people.firstOrNull { it.phoneNumber != null && e164(it.phoneNumber, region) == number }?.let {
            throw InviteePhoneNumberValidationException.PhoneNumberUsedByAnotherUserException(it)
        }
        return number
    }

    private fun e164(phoneNumber: String?, region: String): String? {
        val util = PhoneNumberUtil.getInstance()
        return try {
            util.parse(phoneNumber, region).takeIf { util.isPossibleNumber(it) }?.let { util.format(it, PhoneNumberUtil.PhoneNumberFormat.E164) }
        } catch (e: NumberParseException) {
            null
        }
    }

    companion object {
        /** Why a number can't be an invitee's. */
        sealed class InviteePhoneNumberValidationException(message: String) : Exception(message) {
            /** The number is no possible phone number. */
            class PhoneNumberFormatException(phoneNumber: String?) :
                InviteePhoneNumberValidationException("Not a phone number: ${phoneNumber.orEmpty().length} characters")

            /** [user], another person of the house, has the number. */
            class PhoneNumberUsedByAnotherUserException(val user: User) :
                InviteePhoneNumberValidationException("The phone number is another user's")
        }
    }
}
