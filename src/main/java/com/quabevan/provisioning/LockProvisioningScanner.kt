/*
 * Finds nearby locks over Bluetooth for provisioning and can ask the remote repository whether
 * their advertised lock ids match a given serial number. scanForDevice is the entry point: a scan
 * suspends until the Bluetooth manager's callback resumes it, and the results are reduced to lock
 * ids before the optional remote check. Every outcome becomes a ProvisioningScannerResult, and
 * failed or empty scans both report NO_DEVICES_FOUND.
 */
package com.quabevan.provisioning

import android.util.Log

import com.quabevan.BrabeFen
import com.quabevan.ble.BrabeFenScanResult
import com.quabevan.ble2.BrabeFenBluetoothManager
import com.quabevan.ble2.ScanOptions
import com.quabevan.network.AuResult
import com.quabevan.network.model.provisoning.AdvertisingLockIdsMatchResponse

import kotlinx.coroutines.suspendCancellableCoroutine

@Deprecated("Use Ble-3")
class LockProvisioningScanner {

    /**
     * A registered lock is classed by ownership: isOwner true gives DEVICE_PROVISIONED_TO_USER,
     * and false gives DEVICE_ALREADY_PROVISIONED.
     */
    private fun provisionedFailure(ownedByUser: Boolean) : ProvisioningScannerResult {
        return if (ownedByUser) {
            ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.DEVICE_PROVISIONED_TO_USER)
        } else {
            ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.DEVICE_ALREADY_PROVISIONED)
        }
    }

    /**
     * Scans first, then sends the serial and every scanned lock id to the remote repository, so a
     * failed scan never reaches the network; a network failure becomes SERVER_ERROR.
     */
    private suspend fun checkSerialMatch(serialNumber: String): ProvisioningScannerResult? {
        val scanResult = scanAndCollectLockIds()
        // failed
        if (scanResult !is ProvisioningScannerResult.Success) {
            return ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
        }

        val matchResult = BrabeFen.remoteRepo.advertisingLockIdsMatch(
            serialNumber,
            scanResult.availableLockIds
        )
        return when (matchResult) {
            is AuResult.Success -> resolveMatchResult(scanResult.availableLockIds, matchResult.value)
            is AuResult.Failure -> ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.SERVER_ERROR)
        }
    }

    /**
     * Three scan results give three lock ids in the set's iteration order, while zero results
     * become NO_DEVICES_FOUND rather than an empty Success.
     */
    private suspend fun scanAndCollectLockIds(): ProvisioningScannerResult {
        return when (val scanResults = scanAllNearbyDevices()) {
            is AuResult.Success -> {
                val allAvailableSerials = scanResults.value
                Log.i(LOG_TAG, "scan all nearby devices successfully, found ${allAvailableSerials.size} locks")
                val lockIds = allAvailableSerials.map { it.lockId }
                return if (lockIds.isNotEmpty()) {
                    ProvisioningScannerResult.Success(lockIds)
                } else {
                    ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
                }
            }
            is AuResult.Failure -> ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
        }
    }

    private fun resolveMatchResult(
        scanResultLockIds: List<String>,
        matchResponse: AdvertisingLockIdsMatchResponse
    ): ProvisioningScannerResult {
        // Only a matched, unregistered lock succeeds, and that Success carries all scanned ids,
        // not just the matching one.
        return if (matchResponse.matched) {
            if (matchResponse.registered) {
                provisionedFailure(ownedByUser = matchResponse.isOwner)
            } else {
                ProvisioningScannerResult.Success(scanResultLockIds)
            }
        } else {
            ProvisioningScannerResult.Failure(ProvisionScannerErrorCode.NO_DEVICES_FOUND)
        }
    }

    /**
     * Cancels any scan in progress before starting one for all locks; the coroutine stays
     * suspended until ScanResumeCallback delivers the finished results.
     */
    suspend fun scanAllNearbyDevices() = suspendCancellableCoroutine<AuResult<Set<BrabeFenScanResult>>> { cancellableContinuation ->
        BrabeFenBluetoothManager.getInstance().cancelScan()
        BrabeFenBluetoothManager.getInstance().scanForDevices(ScanOptions.AllLocks(
            ScanResumeCallback(cancellableContinuation)
        ))
    }

    internal suspend fun scanForDevice(serialNumber: String? = null): ProvisioningScannerResult? {
        // With a serial number, the remote match check runs; without one, nearby lock ids are
        // returned unchecked.
        return if (serialNumber != null) {
            checkSerialMatch(serialNumber) ?: scanAndCollectLockIds()
        } else {
            scanAndCollectLockIds()
        }
    }

    companion object {

        private val LOG_TAG = LockProvisioningScanner::class.java.simpleName
    }
}
