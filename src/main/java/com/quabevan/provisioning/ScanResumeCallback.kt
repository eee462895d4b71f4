/*
 * Bridges the callback-based Bluetooth scan to a coroutine: finished results resume the waiting
 * continuation as a Success, and if the continuation was cancelled, ScanErrorHandler receives the
 * cause.
 */
package com.quabevan.provisioning

import com.quabevan.ble.BrabeFenScanResult
import com.quabevan.ble.ScanFinishedCallback
import com.quabevan.network.AuResult

import kotlinx.coroutines.CancellableContinuation

import java.util.SortedSet

internal class ScanResumeCallback(
    private val continuation: CancellableContinuation<AuResult<Set<BrabeFenScanResult>>>
) : ScanFinishedCallback {

    override fun onScanFinished(scanResults: SortedSet<BrabeFenScanResult>) {
        continuation.resume(AuResult.Success(scanResults), onCancellation = ScanErrorHandler::onScanError)
    }
}
