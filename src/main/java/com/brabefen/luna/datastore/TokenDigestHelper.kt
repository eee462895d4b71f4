package com.brabefen.luna.datastore

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import io.reactivex.Single
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Keeps a SHA-256 digest of the last token registered per [TokenType], so a token is only sent
 * again when it changed.
 */
@Singleton
class TokenDigestHelper @Inject constructor(@ApplicationContext context: Context) {

    private val prefs = context.getSharedPreferences("token_digests", Context.MODE_PRIVATE)

    /** True when [token] differs from the last one stored for [type] (or none was stored). */
    fun checkTokenChangedRx(type: TokenType, token: String): Single<Boolean> =
        Single.fromCallable { prefs.getString(type.name, null) != digest(token) }

    /** Stores the digest of [token] for [type]; emits whether it was written. */
    fun updateTokenDigestRx(type: TokenType, token: String): Single<Boolean> =
        Single.fromCallable { prefs.edit().putString(type.name, digest(token)).commit() }

    private fun digest(token: String): String =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
