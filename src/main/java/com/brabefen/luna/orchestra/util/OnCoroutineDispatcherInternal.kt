/*
 * Applies a suspending block to a continuation's value, then wraps the result with the same helper
 * and the receiver scope.
 */
package com.brabefen.luna.orchestra.util

import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.onCoroutineDispatcherInternal(
    chc: CoroutineHelperContinuation<*>,
    e: suspend (Any?)->Any?
): CoroutineHelperContinuation<*> {

    val coroutineHelper = chc.coroutineHelper
    val value = e(chc.value)

    return CoroutineHelperContinuation(coroutineHelper, this, value)
}
