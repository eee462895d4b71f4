/*
 * Carries the result page's two arguments through a navigation Bundle. toBundle writes them under
 * the result fragment's own key constants and fromBundle reads them back, so both sides depend on
 * those same keys. The serial number may be absent, but the result type is required.
 */
package com.brabefen.luna.ui.setup.barcode2

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.constants.QrScanResultType
import com.brabefen.luna.ui.setup.barcode2.QRCodeScanResultFragment.Companion.QR_SCAN_RESULT_TYPE
import com.brabefen.luna.ui.setup.barcode2.QRCodeScanResultFragment.Companion.SCANNED_SERIAL_NUMBER

/** Arguments of the QR scan's result page: the serial number scanned (if any) and the scan's result. */
data class QRCodeScanResultFragmentArgs(
    val scannedSerialNumber: String?,
    val qrScanResultType: QrScanResultType
) : NavArgs {

    /**
     * A null serial number is still written under its key, so fromBundle reads it back as null
     * rather than failing.
     */
    fun toBundle() = Bundle().apply {
        putString(SCANNED_SERIAL_NUMBER, scannedSerialNumber)
        putParcelable(QR_SCAN_RESULT_TYPE, qrScanResultType)
    }

    class Builder(private val scannedSerialNumber: String?, private val qrScanResultType: QrScanResultType) {
        fun build() = QRCodeScanResultFragmentArgs(scannedSerialNumber, qrScanResultType)
    }

    companion object {
        /**
         * A missing result type, or one that is not a QrScanResultType, throws
         * IllegalArgumentException. Args are never built without it, while a missing serial number
         * just becomes null.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = QRCodeScanResultFragmentArgs(
            bundle.getString(SCANNED_SERIAL_NUMBER),
            BundleCompat.getParcelable(bundle, QR_SCAN_RESULT_TYPE, QrScanResultType::class.java)
                ?: throw IllegalArgumentException("Required argument \"$QR_SCAN_RESULT_TYPE\" is missing")
        )
    }
}
