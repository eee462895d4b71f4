package com.brabefen.luna.ui.settings.usecase

import com.brabefen.luna.model.captcha.RecaptchaExecuteAction
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.AuResult
import javax.inject.Inject

/**
 * Trades the signed-in session for the step token that changing one of the account's identifiers
 * (linking or unlinking a partner account) asks for. An empty answer means no token: no session,
 * or the cloud refused.
 */
class GetStepTokenSessionExchangeUseCase @Inject constructor(
    private val userSettingRepository: UserSettingRepository,
) {
    suspend operator fun invoke(
        accessToken: String?,
        identifier: String,
        identifierType: String,
        action: RecaptchaExecuteAction,
    ): String {
        if (accessToken.isNullOrEmpty()) return ""
        return when (val result = userSettingRepository.exchangeSessionForStepToken(identifier, identifierType)) {
            is AuResult.Success -> result.value.stepToken
            is AuResult.Failure -> ""
        }
    }
}
