package com.brabefen.luna.onboard.common.usecase

import android.content.Context
import com.brabefen.luna.utils.AuResult

/** Signs in with a Google account; a Success holds the Google ID token. */
interface SignInWithGoogleDelegate {
    suspend fun signIn(context: Context): AuResult<String>
}
