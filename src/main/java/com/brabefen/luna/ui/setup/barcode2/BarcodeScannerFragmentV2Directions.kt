package com.brabefen.luna.ui.setup.barcode2

import android.os.Bundle
import androidx.navigation.NavDirections
import com.brabefen.luna.R
import com.brabefen.luna.constants.QrScanResultType

/** Navigation actions leaving the QR scanner page. */
class BarcodeScannerFragmentV2Directions private constructor() {

    /** To the serial number's manual entry. */
    class ActionScannerToManual : NavDirections {
        private var hideDeviceTreeManualSerialNumber = false

        fun setHideDeviceTreeManualSerialNumber(hide: Boolean) = apply { hideDeviceTreeManualSerialNumber = hide }

        override val actionId: Int get() = R.id.action_scanner_to_manual

        override val arguments: Bundle
            get() = Bundle().apply { putBoolean("hideDeviceTreeManualSerialNumber", hideDeviceTreeManualSerialNumber) }
    }

    companion object {
        /** To the scan's result page, with the serial number scanned (if any) and the result. */
        @JvmStatic
        fun actionScannerToResult(scannedSerialNumber: String?, qrScanResultType: QrScanResultType): NavDirections =
            object : NavDirections {
                override val actionId: Int get() = R.id.action_scanner_to_result
                override val arguments: Bundle
                    get() = QRCodeScanResultFragmentArgs(scannedSerialNumber, qrScanResultType).toBundle()
            }

        @JvmStatic
        fun actionScannerToManual() = ActionScannerToManual()
    }
}
