/*
 * Turns the system's callback-based network request into a blocking call: get registers the
 * callback and waits on a one-shot latch that either callback answer opens through finish. An
 * accepted network leaves the callback registered and hands it to the returned
 * NetworkConnectionWrapper, which then owns the request; on rejection or interruption the callback
 * is unregistered here.
 */
package com.brabefen.luna.utils.wifi

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import com.brabefen.luna.utils.BasicOperationResult
import java.util.concurrent.CountDownLatch

/**
 * Requests a network and waits (on the calling thread) for the system's answer: the first network it offers,
 * if [acceptNetwork] takes it, with the app's traffic bound to it when [bindTraffic]. [requestTimeoutMs] 0
 * waits without a time limit.
 */
class NetworkRequestFuture(
    private val connectivityManager: ConnectivityManager,
    private val networkRequest: NetworkRequest,
    private val requestTimeoutMs: Int,
    private val bindTraffic: Boolean,
    private val acceptNetwork: AcceptNetworkIf
) {
    private val done = CountDownLatch(1)

    /**
     * Set before the latch opens and read by get only after await returns, so the result!! in get
     * holds.
     */
    @Volatile
    private var result: BasicOperationResult<NetworkConnectionWrapper, RequestErrorCode, Throwable>? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Answers after the first are ignored, so a later network offered to the same callback
            // cannot overwrite the result.
            if (done.count == 0L) return
            finish(
                if (acceptNetwork.accept(network)) {
                    // Bound before the answer is published, so traffic already uses the network
                    // when get returns.
                    if (bindTraffic) connectivityManager.bindProcessToNetwork(network)
                    BasicOperationResult(NetworkConnectionWrapper(connectivityManager, network, this, bindTraffic))
                } else {
                    release()
                    BasicOperationResult(RequestErrorCode.REJECTED, IllegalStateException("Network $network is not the one requested"))
                }
            )
        }

        override fun onUnavailable() {
            finish(BasicOperationResult(RequestErrorCode.UNAVAILABLE, IllegalStateException("The requested network is unavailable")))
        }
    }

    private fun finish(answer: BasicOperationResult<NetworkConnectionWrapper, RequestErrorCode, Throwable>) {
        result = answer
        done.countDown()
    }

    private fun release() {
        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (ignored: IllegalArgumentException) {
            // Already released.
        }
    }

    fun get(): BasicOperationResult<NetworkConnectionWrapper, RequestErrorCode, Throwable> {
        if (requestTimeoutMs > 0) {
            connectivityManager.requestNetwork(networkRequest, callback, requestTimeoutMs)
        } else {
            connectivityManager.requestNetwork(networkRequest, callback)
        }
        try {
            done.await()
        } catch (e: InterruptedException) {
            // The request is still pending when the wait is cut short, so it is dropped and a late
            // answer can't take a network nobody will close.
            release()
            return BasicOperationResult(RequestErrorCode.INTERRUPTED, e)
        }
        return result!!
    }
}
