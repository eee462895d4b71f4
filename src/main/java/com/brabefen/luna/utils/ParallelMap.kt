package com.brabefen.luna.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Perform the specified [mapping][transform] asynchronously, using all the elements of
 * this collection as functions input, and returns a list of the output.
 *
 * This can be seen as a parallel version of [map][Iterable.map] function. The only
 * hitch here is that the mapping function needs to be a suspending method.
 *
 * Note that the order of elements in the result list is the same as the original collection
 * elements order
 *
 * @param context context in which the mapping function should be performed.
 */
public suspend fun <T, U> Iterable<T>.parallelMap(
    context: CoroutineDispatcher,
    transform: suspend (T) -> U
): Iterable<U> = coroutineScope {
    // Every element's coroutine starts before any is awaited. If one fails, coroutineScope cancels
    // the rest, and awaitAll keeps the input order.
    val deferreds = map {
        // Run in the specified context
        async(context) {
            transform(it)
        }
    }
    deferreds.awaitAll()
}
