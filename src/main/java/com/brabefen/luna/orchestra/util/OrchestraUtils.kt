package com.brabefen.luna.orchestra.util

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.cancel

object OrchestraUtils {
    /**
     * Cancels the job of the context, and with it every coroutine running in it.
     */
    @JvmStatic
    fun closeCoroutineContext(context: CoroutineContext) {
        context.cancel()
    }
}
