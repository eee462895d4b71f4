package com.brabefen.luna.ui.settings.usecase

import android.content.Context
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel
import com.brabefen.luna.ui.settings.user.linkedAccount.model.addAppleIfLinked
import com.brabefen.luna.ui.settings.user.linkedAccount.model.updateLinkedAccount
import com.brabefen.luna.utils.AuResult
import javax.inject.Inject

/**
 * The partner accounts the user can link (WeChat, Google), each marked linked or not as the cloud
 * says, with Apple added when it is linked (it is linked elsewhere, not from this app). Null when
 * the cloud can't say.
 */
class GenerateThirdPartyListUseCase @Inject constructor(
    private val userRepository: UserRepository,
) {
    suspend operator fun invoke(context: Context): List<LinkedAccountModel>? =
        when (val result = userRepository.getLinkedAccounts()) {
            is AuResult.Success -> listOf(LinkedAccountModel(LoginType.WECHAT), LinkedAccountModel(LoginType.GOOGLE))
                .updateLinkedAccount(result.value)
                .addAppleIfLinked(result.value)
            is AuResult.Failure -> null
        }
}
