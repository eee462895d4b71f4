package com.brabefen.luna.utils.rx

import io.reactivex.Flowable
import io.reactivex.functions.Function
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.reactivestreams.Publisher

/**
 * For retryWhen: retries a failed source up to [maxRetries] times, waiting [durationInMillis]
 * [unit]s before each retry; the error after the last retry is passed on.
 */
class RetryWithDelay(
    private val maxRetries: Int,
    private val durationInMillis: Long,
    private val unit: TimeUnit,
) : Function<Flowable<out Throwable>, Publisher<*>> {

    override fun apply(errors: Flowable<out Throwable>): Publisher<*> {
        var retries = 0
        return errors.flatMap { error ->
            if (++retries <= maxRetries) Flowable.timer(durationInMillis, unit) else Flowable.error<Long>(error)
        }
    }

    /** As [RetryWithDelay], but only network failures (IOException) are retried; any other error is passed on at once. */
    class RetryNetworkWithDelay(
        private val maxRetries: Int,
        private val durationInMillis: Long,
        private val unit: TimeUnit,
    ) : Function<Flowable<out Throwable>, Publisher<*>> {

        override fun apply(errors: Flowable<out Throwable>): Publisher<*> {
            var retries = 0
            return errors.flatMap { error ->
                if (error is IOException && ++retries <= maxRetries) Flowable.timer(durationInMillis, unit) else Flowable.error<Long>(error)
            }
        }
    }
}
