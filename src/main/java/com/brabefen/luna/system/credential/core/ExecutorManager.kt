package com.brabefen.luna.system.credential.core

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.utils.AuResult
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Runs credential jobs on one lock one at a time: the lock takes one credential command at a time,
 * whichever screen or manager asks, so all managers of the same lock share one queue.
 */
class ExecutorManager @AssistedInject constructor(
    @Assisted private val lock: Lock
) {

    suspend fun execute(
        executor: CoreExecutor,
        callback: (CoreExecutor.ExecutorStatus, Credential) -> Unit = { _, _ -> }
    ): AuResult<Boolean> = queueOf(lock).withLock {
        when (val result = executor.execute(callback)) {
            is AuResult.Success<*> -> AuResult.Success(true)
            is AuResult.Failure -> {
                LOG.error("credential job on lock ${lock.id} failed: ${result.error.message}")
                result
            }
        }
    }

    /** Runs [executors] in order; the first failure stops the rest and is returned. */
    suspend fun executeList(executors: List<CoreExecutor>): AuResult<Boolean> {
        for (executor in executors) {
            val result = execute(executor)
            if (result is AuResult.Failure) return result
        }
        return AuResult.Success(true)
    }

    @AssistedFactory
    interface Factory {
        fun create(lock: Lock): ExecutorManager
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(ExecutorManager::class.java)
        private val queues = ConcurrentHashMap<String, Mutex>()

        private fun queueOf(lock: Lock): Mutex = queues.getOrPut(lock.id) { Mutex() }
    }
}
