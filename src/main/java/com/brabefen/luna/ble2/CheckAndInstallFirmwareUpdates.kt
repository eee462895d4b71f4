/*
 * Checks for and installs firmware on one lock. checkAndInstall takes the lock's link from the
 * shared Bluetooth manager, reads its chip versions, asks the remote repo which updates exist,
 * then downloads and installs each one in turn, releasing the link in a finally block. Progress
 * events carry done=false and the result NotFinished. run then stores the outcome, turning any
 * exception into Failed, and posts one last event at progress 1 with done=true.
 */
package com.brabefen.luna.ble2

import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.utils.busEvents.FirmwareUpdateEvent
import com.brabefen.luna.utils.libextensions.LunaBus
import com.quabevan.BrabeFen
import com.quabevan.network.AuResult
import com.quabevan.util.Progress
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlin.coroutines.resume
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.slf4j.LoggerFactory

/**
 * Asks the cloud whether newer firmware exists for the chips of lock [lockId] and installs each update over
 * the lock's Bluetooth link. Runs on the thread that runs it (a background one); each step is posted on the
 * app's bus as a [FirmwareUpdateEvent], and the last one is done and carries the [Result].
 */
class CheckAndInstallFirmwareUpdates @AssistedInject constructor(
    @Assisted private val lockId: String,
) : Runnable {

    enum class Result {
        NotFinished,
        Success,
        Failed,
        NoUpdateNeeded,
    }

    @AssistedFactory
    interface Factory {
        fun create(lockId: String): CheckAndInstallFirmwareUpdates
    }

    /**
     * Volatile because run writes it on its own thread while other threads may read it; each event
     * copies its current value.
     */
    @Volatile
    var result: Result = Result.NotFinished
        private set

    override fun run() {
        result = try {
            runBlocking { checkAndInstall() }
        } catch (e: Exception) {
            logger.error("Firmware update of {} failed", lockId, e)
            Result.Failed
        }
        // Posted after result is assigned, so the closing event carries the outcome, failures
        // included.
        post(1f, true)
    }

    private suspend fun checkAndInstall(): Result {
        val manager = BrabeFenBluetoothManager.getInstance()
        val callback = ConnectionCallback()
        // A null link ends in Failed without an exception, so only the callback's warning is
        // logged.
        val connection = callback.connect(manager) ?: return Result.Failed
        try {
            val versions = connection.getFirmwareVersions().await()
            // A chip whose cloud version equals the lock's is dropped, while a chip missing from
            // versions reads as null and is kept. For example, lock {main: 1.2} with info [main
            // 1.2, radio 3.0] leaves only radio.
            val updates = when (val info = BrabeFen.remoteRepo.getLockFirmwareUpdateInfo(lockId, versions)) {
                is AuResult.Success -> info.value.updateInfo.orEmpty().filter { versions[it.chip] != it.version }
                is AuResult.Failure -> throw info.error
            }
            if (updates.isEmpty()) return Result.NoUpdateNeeded
            updates.forEachIndexed { index, update ->
                val image = when (val binary = BrabeFen.remoteRepo.getLockFirmwareBinary(lockId, update.chip, update.version)) {
                    is AuResult.Success -> binary.value.bytes()
                    is AuResult.Failure -> throw binary.error
                }
                connection.installFirmware(update.chip, image)
                    .blockingForEach { share -> post((index + share) / updates.size, false) }
            }
            return Result.Success
        } finally {
            manager.releaseConnection(lockId, callback)
        }
    }

    private fun post(progress: Float, done: Boolean) {
        val event = Progress.Event().apply {
            this.progress = progress
            this.done = done
        }
        LunaBus.getInstance().post(FirmwareUpdateEvent(lockId, event, result))
    }

    /** Holds the lock's shared Bluetooth link for the update. */
    private inner class ConnectionCallback : BrabeFenBluetoothManager.GetConnectionCallback {
        /**
         * Set just before getConnection and cleared after the first answer, so a repeated callback
         * cannot resume the continuation twice.
         */
        private var onResult: ((BrabeFenBluetoothManager.GenericBluetoothConnection?) -> Unit)? = null

        override fun onGetConnectionFinished(
            connection: BrabeFenBluetoothManager.GenericBluetoothConnection?,
            error: BrabeFenBluetoothManager.GetConnectionError?,
        ) {
            if (error != null) logger.warn("No Bluetooth link to {}: {}", lockId, error)
            onResult?.invoke(connection)
            onResult = null
        }

        suspend fun connect(manager: BrabeFenBluetoothManager): BrabeFenBluetoothManager.GenericBluetoothConnection? =
            suspendCancellableCoroutine { cont ->
                onResult = { cont.resume(it) }
                manager.getConnection(
                    lockId,
                    BrabeFenBluetoothManager.ConnectionOptions(BrabeFenBluetoothManager.GetConnectionOptions.LOCK),
                    this,
                )
            }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(CheckAndInstallFirmwareUpdates::class.java)
    }
}
