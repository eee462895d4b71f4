package com.quabevan.base.util

import kotlinx.coroutines.Deferred

/** A result that becomes available later; [await] suspends until it is there. */
interface AsyncResult<T> {
    suspend fun await(): T

    fun cancel()
}

/** Presents a coroutine's [Deferred] result as an [AsyncResult]. */
fun <T> Deferred<T>.asAsyncResult(): AsyncResult<T> = object : AsyncResult<T> {
    override suspend fun await(): T = this@asAsyncResult.await()

    override fun cancel() = this@asAsyncResult.cancel()
}
