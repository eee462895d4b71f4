/*
 * Checks an optional phone number and posts each outcome to the view model's result LiveData. A
 * null or unlikely-valid number posts a failure. Otherwise it posts a processing state for the
 * E.164 form and asks the view model for the seconds elapsed for that number. Based on that, it
 * either has the view model send a new code or posts a success flagged true with the elapsed
 * seconds.
 */
package com.brabefen.luna.ui.settings.user.userSettings

import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.i18n.phonenumbers.Phonenumber

import java.util.concurrent.TimeUnit

class SetPhoneNumberCoroutine (
    private val number: Phonenumber.PhoneNumber?,
    private val model: UserSettingViewModel
) {
    suspend operator fun invoke() {
        number?.let {
            // Invalid numbers report the same USER_PHONE_IS_EMPTY exception as a null number, so
            // observers cannot tell the two cases apart by exception alone.
            if(!BrabeFenUtils.isLikelyValidPhoneNumber(it)) {
                UserSettingViewModel.logger.debug("user phone number is invalid")
                model.result.postValue(ViewModelResult.Failure.Factory.forEvent(
                        "user phone number is invalid",
                        exception = UserSettingViewModel.UserSettingException.USER_PHONE_IS_EMPTY
                ))
                return
            }
            UserSettingViewModel.logger.debug("User wants to set their phone number")
            // Built by concatenation: country code 1 with national number 5550100 gives
            // "+15550100".
            val e164 = "+${it.countryCode}${it.nationalNumber}"
            model.result.postValue(ViewModelResult.Processing.Factory.forEvent(UserSettingViewModel.ViewState.SendingPhoneCode(e164)))
            val elapsedSeconds = model.getElapsedTime(e164)
            // TimeUnit.SECONDS.toSeconds(60) is just 60. At 60 or more seconds a new code is sent;
            // at 45 seconds the success state carries 45 instead.
            if (elapsedSeconds >= TimeUnit.SECONDS.toSeconds(60)) {
                model.sendPhoneValidationCode(e164)
            } else {
                model.result.postValue(ViewModelResult.Success.Factory.forEvent(
                        UserSettingViewModel.ViewState.SendPhoneCodeSuccess(
                                e164,
                                elapsedSeconds,
                                true
                        )
                ))
            }
        } ?: run {
            UserSettingViewModel.logger.debug("user phone number is null")
            model.result.postValue(ViewModelResult.Failure.Factory.forEvent(
                    "user phone number is null",
                    exception = UserSettingViewModel.UserSettingException.USER_PHONE_IS_EMPTY
            ))
            return
        }
    }

}
