/*
 * Manages a lock's master code over a managed connection. Each public call first opens the
 * connection, which is closed again if opening fails, then runs a status query, a slot read or a
 * write sequence. Every outcome is reported as an AuResult rather than thrown. Writes follow a
 * fixed set, schedule, commit order and stop at the first failure. A null slot is rejected before
 * any connection attempt.
 */
package com.brabefen.luna.system.masterCode

import com.brabefen.ble2.proto.LockState
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.AuResult
import kotlin.coroutines.resume
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.suspendCancellableCoroutine
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MasterCodeManager(
    private val lockConnection: ManagedLockConnection,
    private val lock : Lock
) {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(MasterCodeManager::class.java)
    }

    /**
     * Blocks the calling thread until the status arrives. Any state other than NoMasterCode counts
     * as set, and any thrown error becomes a Failure instead of propagating.
     */
    private fun isMasterCodeSet(): AuResult<Boolean> {
        try {
            val lockState = lock.sendGetLockStatusRx().blockingGet()
            return if (lockState != LockState.NoMasterCode) {
                //Master code has been set already
                AuResult.Success(true)
            } else {
                AuResult.Success(false)
            }
        }
        catch (e: Exception) {
            LOG.error("error getting lock state", e)
            return AuResult.Failure(e)
        }
    }

    /**
     * apply returns the open result unchanged. On failure the connection is closed so nothing is
     * left half open. On success it is not closed here, so the caller's follow-up command can use
     * it.
     */
    suspend fun openLock() = lockConnection.open(lock).apply {
        when (this) {
            is AuResult.Failure -> {
                lockConnection.close()
            }
            is AuResult.Success -> {
                LOG.info("lock connect success")
            }
        }
    }

    /*
    reads the master key code of the given slot from the lock
    */

    private suspend fun getUnityMasterKeyCode(masterSlot : Int): AuResult<String> {
        lateinit var result : AuResult<String>
        // Starts as a Failure so the function still has a result to return if neither callback
        // below assigns one.
        result = AuResult.Failure(IllegalStateException("Unknown MasterPin "))
        try {
            lock.sendGetUnityMasterKeyCode(masterSlot)
                .doOnError{result = AuResult.Failure(it)}
                .doOnSuccess {
                    // Keeps only the first component of the emitted value as the code.
                    result = AuResult.Success(it.first)
                }
                .await()
        }catch (e: Exception) {
            LOG.error("Error getting UnityKeyCode due to $e")
            // Errors rethrown by await end up here and replace the result set by doOnError with a
            // Failure wrapping the caught exception.
            result = AuResult.Failure(e)
        }

        return result
    }

    /**
     * Bridges the callback API into a suspend call. Whichever callback fires resumes the coroutine
     * with the matching result. The next two helpers follow the same pattern for their own lock
     * commands.
     */
    private suspend fun sendCommitMasterCode(masterPin : String ,masterSlot : Int) = suspendCancellableCoroutine<AuResult<Unit>> { cont ->
        lock.commitMasterCode(masterPin,masterSlot, object : Lock.Callback {
            override fun onFail(throwable: Throwable) {
                cont.resume(AuResult.Failure(throwable))
            }

            override fun onSuccess() {
                cont.resume(AuResult.Success(Unit))
            }
        })
    }

    private suspend fun sendMasterCode(masterPin : String, masterSlot : Int) = suspendCancellableCoroutine<AuResult<Unit>> { cont ->
        lock.setMasterCode(masterPin, masterSlot, object : Lock.Callback {
            override fun onFail(throwable: Throwable) {
                cont.resume(AuResult.Failure(throwable))
            }

            override fun onSuccess() {
                cont.resume(AuResult.Success(Unit))
            }
        })
    }

    private suspend fun sendMasterCodeSchedule(masterSlot: Int) = suspendCancellableCoroutine<AuResult<Unit>> { cont ->
        lock.setMasterCodeSchedule(masterSlot, object : Lock.Callback {
            override fun onFail(throwable: Throwable) {
                cont.resume(AuResult.Failure(throwable))
            }

            override fun onSuccess() {
                cont.resume(AuResult.Success(Unit))
            }
        })
    }

    /**
     * Each step runs only if the previous one succeeded. If sending succeeds but scheduling fails,
     * commit is never sent and the schedule failure is returned. If sending fails, neither
     * schedule nor commit runs.
     */
    private suspend fun setMasterCodeAndCommit(masterPin : String,masterSlot : Int): AuResult<Unit> {
        return when(val result = sendMasterCode(masterPin,masterSlot)){
            is AuResult.Success -> {
                when(val scheduleResult = sendMasterCodeSchedule(masterSlot)){
                    is AuResult.Success -> {
                        sendCommitMasterCode(masterPin,masterSlot)
                    }
                    else -> scheduleResult
                }
            }
            else -> result
        }
    }

    /*
        @param masterSlot
        the master slot to write to
        @param masterPin
        the master key code to be used
        opens the lock, then sends, schedules and commits the master code
     */

    suspend fun setMasterCode(masterPin: String,masterSlot: Int?): AuResult<Unit> {
        // The return inside let leaves the function, so the elvis branch runs only when masterSlot
        // is null.
        masterSlot?.let {  slot ->
            return openLock().let { results ->
                when (results) {
                    is AuResult.Failure -> {
                        LOG.error("error set master code message = ${results.error.localizedMessage} from lock")
                        // The open failure is passed through unchanged, and openLock has already
                        // closed the connection.
                        results
                    }
                    is AuResult.Success -> {
                       setMasterCodeAndCommit(masterPin,slot)
                    }
                }
            }
        } ?: return AuResult.Failure(IllegalAccessException("master slot is null"))
    }

    /*
        get code from the lock
     */
    suspend fun getMasterCode(masterSlot: Int?) : AuResult<String> {
        masterSlot?.let {
            return openLock().let { results ->
                when(results){
                    is AuResult.Success ->{
                        getUnityMasterKeyCode(it)
                    }
                    is AuResult.Failure ->{
                        // Unlike setMasterCode, this discards the open error and returns a generic
                        // exception instead.
                        AuResult.Failure(IllegalAccessException("error getting master code"))
                    }
                }
            }
        } ?: return AuResult.Failure(IllegalAccessException("master slot is null"))
    }

    /*
    check if the master key has been set before
     */
    suspend fun hasMasterCode(): AuResult<Boolean> {
        // An open failure is returned as is. On success, the status check blocks until the lock
        // answers.
        return openLock().run {
            when (this) {
                is AuResult.Success -> isMasterCodeSet()
                is AuResult.Failure -> this
            }
        }
    }
}
