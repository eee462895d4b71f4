package com.brabefen.luna.orchestra.util

import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Pairs a worker dispatcher with a callback dispatcher, which defaults to Main. Both contexts
 * share one Job.
 */
open class CoroutineHelper(mWorkerCoroutineDispatcher: CoroutineDispatcher,
                           mCallbackCoroutineDispatcher: CoroutineDispatcher = Dispatchers.Main) : Closeable {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(CoroutineHelper::class.java.simpleName)
    }

    private val workerDispatcher: CoroutineDispatcher = mWorkerCoroutineDispatcher
    private val callbackDispatcher: CoroutineDispatcher = mCallbackCoroutineDispatcher
    /**
     * Parent Job for both contexts. Cancelling it affects work running on either dispatcher.
     */
    val mJob: CompletableJob = Job()

    private fun closeContext(context: CoroutineContext) {
        OrchestraUtils.closeCoroutineContext(context)
    }

    /**
     * Closes the worker and the callback contexts.
     */
    override fun close() {
        // Both contexts carry mJob, so closing the worker context can already affect the callback
        // context.
        closeContext(getWorkerContext())
        closeContext(getCallbackContext())
    }

    fun getCallbackContext(): CoroutineContext { return callbackDispatcher + mJob }

    fun getWorkerContext() : CoroutineContext { return workerDispatcher + mJob }

    /**
     * Executes the block in a coroutine on the callback context and wraps its result,
     * together with the scope it ran in, in a CoroutineHelperContinuation.
     *
     * @param e block of code to run on the callback context
     */
    suspend fun <T> onCallback(e: suspend CoroutineScope.() -> T): CoroutineHelperContinuation<T> {
        // withContext suspends the caller until the block finishes. The returned continuation
        // keeps the inner scope so later steps can chain from it.
        return withContext(getCallbackContext()) {

            val value = e()

            CoroutineHelperContinuation(this@CoroutineHelper,
                this@withContext, value)
        }
    }

    /**
     * Executes the block in a coroutine on the worker context and wraps its result,
     * together with the scope it ran in, in a CoroutineHelperContinuation.
     *
     * @param e block of code to run on the worker context
     */
    // context here executes in worker thread

    suspend fun <T> onWorker(e: suspend CoroutineScope.() -> T): CoroutineHelperContinuation<T> {
        return withContext(getWorkerContext()) {

            val value = e()

            CoroutineHelperContinuation(this@CoroutineHelper,
                this@withContext, value)
        }
    }
}
