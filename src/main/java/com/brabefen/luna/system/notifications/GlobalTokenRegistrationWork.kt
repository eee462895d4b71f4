/*
 * Registers the device's push token with the backend only when it has changed, and reports the
 * outcome as a WorkManager result. A token is taken from the caller or fetched from Firebase
 * Messaging, compared with a stored digest, sent to the server, and its digest is stored after the
 * server accepts it. Any step that ends empty or fails gives a failure result.
 */
package com.brabefen.luna.system.notifications

import android.text.TextUtils
import androidx.work.ListenableWorker
import com.brabefen.luna.datastore.TokenDigestHelper
import com.brabefen.luna.datastore.TokenType
import com.brabefen.luna.network.http.BrabeFenAPIClient
import com.brabefen.luna.system.LunaConfig
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.Single
import io.reactivex.SingleEmitter
import javax.inject.Inject
import org.slf4j.LoggerFactory

class GlobalTokenRegistrationWork @Inject constructor(
    private val tokenDigestHelper: TokenDigestHelper,
) : TokenRegistrationWorkerDelegate {

    companion object {
        private val logger = LoggerFactory.getLogger(GlobalTokenRegistrationWork::class.java)

        /**
         * Uses the given token when non-null, else asks Firebase Messaging for it asynchronously;
         * the debug value is passed through unchanged either way.
         */
        private fun fetchTokenPair(
            token: String?,
            debugToken: String?,
            emitter: SingleEmitter<Pair<String?, String?>>
        ) {
            if (token == null) {
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener {
                        emitter.onSuccess(Pair(it, debugToken))
                    }
                    .addOnFailureListener { emitter.onError(it) }
            } else {
                emitter.onSuccess(Pair(token, debugToken))
            }
        }

        private fun onRegisterResult(
            tokenDebugPair: Pair<String, String>,
            result: Boolean
        ): MaybeSource<String> {
            // Returning the token only on success means the digest is updated only after the
            // server accepts it, so a rejected token still counts as changed on the next run.
            return if (result) {
                logger.debug("GCM register successes")
                Maybe.just(tokenDebugPair.first)
            } else {
                logger.error("GCM register not success")
                Maybe.empty()
            }
        }
    }

    override fun createWork(token: String?, debug: String?): Single<ListenableWorker.Result> {
        // With no access token in the config, the work fails at once without fetching a token or
        // calling the server.
        if (TextUtils.isEmpty(LunaConfig.getConfig().accessToken)) {
            return Single.just(ListenableWorker.Result.failure())
        }

        return Single.create<Pair<String?, String?>> { fetchTokenPair(token, debug, it) }
            .flatMapMaybe { tokenDebugPair ->
                val newToken = tokenDebugPair.first
                newToken?.let {
                    // A changed token goes on to registration only when a debug value is present;
                    // otherwise the chain ends empty.
                    tokenDigestHelper.checkTokenChangedRx(TokenType.FCM, it)
                        .flatMapMaybe { tokenChanged ->
                            if (tokenChanged) {
                                logger.debug("GCM token changed")
                                val debugToken = tokenDebugPair.second
                                return@flatMapMaybe if (debugToken !== null) {
                                    Maybe.just(Pair(it, debugToken))
                                } else {
                                    Maybe.empty()
                                }
                            } else {
                                logger.debug("GCM token not changed")
                            }
                            // Unchanged token: no server call is made, the chain completes without
                            // a value and toSingle turns that into failure.
                            return@flatMapMaybe Maybe.empty<Pair<String, String>>()
                        }
                }
            }
            .flatMap { tokenDebugPair ->
                return@flatMap BrabeFenAPIClient.registerGCMToken(
                    tokenDebugPair.first,
                    tokenDebugPair.second
                )
                    .flatMapMaybe { result ->
                        onRegisterResult(tokenDebugPair, result)
                    }
            }
            .flatMapSingleElement { token ->
                tokenDigestHelper.updateTokenDigestRx(TokenType.FCM, token)
            }
            .map { ListenableWorker.Result.success() }
            .toSingle(ListenableWorker.Result.failure())
            .onErrorReturn {
                // Errors from the token fetch, digest check, registration or digest update are
                // logged here and mapped to failure, so the returned Single never errors.
                logger.error("error sending token to server", it)
                return@onErrorReturn ListenableWorker.Result.failure()
            }
    }
}
