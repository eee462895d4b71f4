package com.quabevan.base.device.communication.sync

import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Result

/** Throws the error of an [Err], otherwise returns this result unchanged. */
fun <V, E : Throwable> Result<V, E>.unwrapOrThrow() = also {
    // An Ok result passes through untouched, so calls can be chained.
    if (it is Err) {
        throw it.error
    }
}
