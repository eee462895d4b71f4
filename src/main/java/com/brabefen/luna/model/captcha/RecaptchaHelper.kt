package com.brabefen.luna.model.captcha

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Plain stand-in for the reCAPTCHA sign-in check (a sign-in service, which is not rebuilt): the
 * flows that ask for it are handed this helper, and no check is made on this build.
 */
@Singleton
class RecaptchaHelper @Inject constructor()
