package com.brabefen.luna.ui.settings.user.userSettings.updateEmail.usecase

import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.onboard.dto.LoginResponse
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.AuResult
import javax.inject.Inject

/**
 * Verifies a new identifier of the signed-in account (of type "email" or "phone") under the step
 * token of the change: a code is sent to it, then the code the user got is checked.
 */
class VerifyUserInfoUseCase @Inject constructor(
    private val userSettingRepository: UserSettingRepository,
    private val recaptchaHelper: RecaptchaHelper,
) {
    /** Sends a code to [identifier]; the answer holds the step token the code is checked under. */
    suspend fun identifierValidation(
        type: String,
        stepToken: String,
        identifier: String,
        useRecaptcha: Boolean,
    ): AuResult<LoginResponse> =
        userSettingRepository.identifierValidation(type, stepToken, identifier, recaptchaHelper, useRecaptcha)

    /** Checks the [code] sent to [identifier]; success means the account now holds it. */
    suspend fun validateUserIdentifier(
        type: String,
        stepToken: String,
        code: String,
        identifier: String,
    ): AuResult<LoginResponse> = userSettingRepository.validateCode(stepToken, type, identifier, code)
}
