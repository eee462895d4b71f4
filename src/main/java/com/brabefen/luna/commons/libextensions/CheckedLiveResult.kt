package com.brabefen.luna.commons.libextensions

import androidx.lifecycle.Observer
import org.slf4j.LoggerFactory
import java.util.function.Consumer

/** What a LiveData hands on: a value, or the error that kept it from being made. */
class CheckedLiveResult<T> private constructor(val value: T?, val error: Throwable?) {

    val isSuccess: Boolean get() = error == null

    /** Hands each result's value to [onValue]; a result that holds an error is logged and goes no further. */
    class LiveResultObserver<T>(private val onValue: Consumer<T>) : Observer<CheckedLiveResult<T>> {
        override fun onChanged(value: CheckedLiveResult<T>) {
            val error = value.error
            if (error != null) {
                logger.error("live result failed", error)
            } else {
                @Suppress("UNCHECKED_CAST")
                onValue.accept(value.value as T)
            }
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(CheckedLiveResult::class.java)

        @JvmStatic
        fun <T> success(value: T) = CheckedLiveResult(value, null)

        @JvmStatic
        fun <T> failure(error: Throwable) = CheckedLiveResult<T>(null, error)
    }
}
