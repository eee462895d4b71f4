package com.brabefen.luna.model.captcha

/** The user actions a reCAPTCHA check is run for. */
enum class RecaptchaExecuteAction {
    LOGIN,
    UPDATE_IDENTIFIER,
}
