package com.quabevan.provisioning

import com.quabevan.network.AuResult

/**
 * Passed as the onCancellation handler when a scan continuation is resumed.
 */
internal object ScanErrorHandler {

    /**
     * Called when the continuation is cancelled before the scan result is delivered.
     */
    fun onScanError(throwable: Throwable) {
        AuResult.Failure(Error("scan for device error: $throwable"))
    }

}
