package com.brabefen.luna.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.quabevan.util.orDefault
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Runs [execution] up to [maxAttempts] times while [retryWhen] asks for another try;
// a null result falls back to [fallback].
suspend inline fun <T, R> coOptRetry(
    maxAttempts: Int,
    delayInMillis: Long,
    input: T,
    crossinline execution: (T) -> R,
    crossinline retryWhen: (T, R) -> Boolean,
    noinline fallback: (T, R?, Exception?) -> R? = { _, _, _ -> null }
): R? {
    // Below one attempt, execution runs once with no catch, retry or fallback.
    if (maxAttempts < 1) {
        return execution(input)
    }
    var attempts = 0
    var result: R? = null
    var exception: Exception? = null
    do {
        try {
            result = execution(input)
            if (!retryWhen(input, result)) {
                exception = null
                break
            }
            attempts++
            if (attempts < maxAttempts && delayInMillis > 0) {
                delay(delayInMillis)
            }
            exception = null
        } catch (t: CancellationException) {
            throw t
        } catch (t: InterruptedException) {
            throw t
        } catch (ex: Exception) {
            exception = ex
            attempts++
            KTLOG.warn("Execution Failed", exception)
            // Delays come only between attempts, never after the last one.
            if (attempts < maxAttempts && delayInMillis > 0) {
                delay(delayInMillis)
            }
        }
    } while (attempts < maxAttempts)
    // result keeps the last non-null value even if later attempts threw, so fallback runs only
    // when no attempt produced a value.
    return when (result) {
        null -> fallback(input, result, exception)
        else -> result
    }
}

// Like coOptRetry, but throws when neither the attempts nor the fallback yield a value.
suspend inline fun <T, R> coRetry(
    maxAttempts: Int,
    delayMs: Long,
    input: T,
    crossinline producer: (T) -> R,
    crossinline retryWhen: (T, R) -> Boolean,
    noinline defaultOnFailure: (T, R?, Throwable?) -> R? = { _, _, _ -> null }
): R {
    if (maxAttempts < 1) {
        // Throws NullPointerException if producer returns null here.
        return producer(input)!!
    }
    var attempts = 0
    var result: R? = null
    var exception: Throwable? = null
    do {
        try {
            result = producer(input)
            if (!retryWhen(input, result)) {
                exception = null
                break
            }
            attempts++
            if (attempts < maxAttempts && delayMs > 0) {
                delay(delayMs)
            }
            exception = null
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: InterruptedException) {
            throw ex
        } catch (ex: Exception) {
            exception = ex
            attempts++
            KTLOG.warn("Execution Failed", exception)
            if (attempts < maxAttempts && delayMs > 0) {
                delay(delayMs)
            }
        }
    } while (attempts < maxAttempts)
    // The fallback sees only the last attempt's exception, which is null if that attempt returned
    // normally.
    return result ?: defaultOnFailure(input, result, exception)
        ?: throw exception.orDefault("Execution failed after $maxAttempts attempts")
}

// Collects this flow into [collector] whenever the current lifecycle is at least [state].
@Composable
fun <T> Flow<T>.collectOnLifecycle(
    state: Lifecycle.State = Lifecycle.State.STARTED,
    collector: FlowCollector<T>
) {
    // Read at each collection start, so a new collector is used without restarting the effect.
    val currentCollector = rememberUpdatedState(collector)
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    LaunchedEffect(this, lifecycle) {
        // Collection is cancelled when the lifecycle drops below state and restarts on re-entry.
        lifecycleOwner.repeatOnLifecycle(state) {
            this@collectOnLifecycle.collect(currentCollector.value)
        }
    }
}
