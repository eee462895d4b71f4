/*
 * Turns the view model's one-off UpdatePasswordEvent values into UI effects: an analytics log, a
 * banner on the shared BannerState and, for some events, a caller-supplied callback. The screen
 * builds it with strings that are already resolved and hands it to Flow.collect, which calls emit
 * once for each event.
 */
package com.brabefen.luna.ui.settings.user.password

import com.brabefen.luna.analytics.userSetting.UserSettingAnalytic
import com.brabefen.luna.analytics.userSetting.model.CreatePasswordPageEvents
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.settings.user.password.viewmodel.UpdatePasswordEvent
import com.pelnetro.design.composables.banner.BannerType

import kotlinx.coroutines.flow.FlowCollector

class PasswordEventCollector(
    private val collectorState: BannerState,
    private val successMessage: String,
    private val onCreateSuccess: () -> Unit,
    private val passwordInvalidMessage: String,
    private val passwordMismatchMessage: String,
    private val onFinish: () -> Unit
) : FlowCollector<UpdatePasswordEvent> {
    override suspend fun emit(event: UpdatePasswordEvent) {
        handleEvent(event)
    }

    private suspend fun handleEvent(event: UpdatePasswordEvent) {
        when (event) {
            // The success banner uses autoDismiss false with a 3000 ms duration. onCreateSuccess
            // runs only after show returns.
            UpdatePasswordEvent.CreatePasswordSuccess -> {
                UserSettingAnalytic.log(CreatePasswordPageEvents.PasswordCreatedSuccessfully)
                collectorState.show(message = successMessage, duration = 3000L, bannerType = BannerType.POSITIVE_BANNER, autoDismiss = false)
                onCreateSuccess()
            }

            // Both error banners auto-dismiss and pass no duration, so they fall back to the
            // BannerState's default.
            UpdatePasswordEvent.PasswordInvalid -> {
                UserSettingAnalytic.log(CreatePasswordPageEvents.WrongPasswordFormatErrorMessage)
                collectorState.show(message = passwordInvalidMessage, bannerType = BannerType.NEGATIVE_BANNER, autoDismiss = true)
            }

            UpdatePasswordEvent.PasswordDoNotMatch -> {
                UserSettingAnalytic.log(CreatePasswordPageEvents.PasswordNotMatchErrorMessage)
                collectorState.show(message = passwordMismatchMessage, bannerType = BannerType.NEGATIVE_BANNER, autoDismiss = true)
            }

            // This event shows no banner and logs nothing; it only calls onFinish.
            UpdatePasswordEvent.FinishCreatePassword -> onFinish()
        }
    }

}
