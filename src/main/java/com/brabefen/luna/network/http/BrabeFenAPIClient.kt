package com.brabefen.luna.network.http

import com.google.gson.annotations.SerializedName
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.slf4j.LoggerFactory

/**
 * The Rx-style calls of the app's cloud API, and the response bodies they read.
 */
object BrabeFenAPIClient {

    private val LOG = LoggerFactory.getLogger(BrabeFenAPIClient::class.java)

    /** For subscriptions whose errors only need logging. */
    @JvmField
    val DEFAULT_SUBSCRIBE_ERROR: Consumer<Throwable> = Consumer { LOG.error("Unhandled error from a subscription", it) }

    /** An observer for streams whose items are ignored and whose errors are only logged. */
    @JvmStatic
    fun <T : Any> getDefaultObserver(): Observer<T> = object : Observer<T> {
        override fun onSubscribe(d: Disposable) = Unit
        override fun onNext(t: T) = Unit
        override fun onError(e: Throwable) = DEFAULT_SUBSCRIBE_ERROR.accept(e)
        override fun onComplete() = Unit
    }

    /** The single-value form of [getDefaultObserver]. */
    @JvmStatic
    fun <T : Any> getDefaultSingleObserver(): SingleObserver<T> = object : SingleObserver<T> {
        override fun onSubscribe(d: Disposable) = Unit
        override fun onSuccess(t: T) = Unit
        override fun onError(e: Throwable) = DEFAULT_SUBSCRIBE_ERROR.accept(e)
    }

    /** An app of a partner that the user has linked to the account. */
    class MyAppsResponse {
        @SerializedName("partnerId")
        @JvmField
        var partnerId: String? = null

        @SerializedName("name")
        @JvmField
        var name: String? = null
    }

    /** What the server returns for a new account. */
    class CreateUserResponse {
        @SerializedName("userId")
        @JvmField
        var id: String? = null

        @SerializedName("accessToken")
        @JvmField
        var accessToken: String? = null
    }

    /** The session of a signed-in user (also the payload of an access token). */
    class LoginResponse {
        @SerializedName("userId")
        @JvmField
        var userId: String? = null

        @SerializedName("installId")
        @JvmField
        var installId: String? = null

        @SerializedName("FirstName")
        @JvmField
        var firstName: String? = null

        @SerializedName("LastName")
        @JvmField
        var lastName: String? = null

        @SerializedName("email")
        @JvmField
        var email: List<String>? = null

        @SerializedName("phone")
        @JvmField
        var phone: List<String>? = null

        @SerializedName("accessToken")
        @JvmField
        var accessToken: String? = null
    }
}
