package com.brabefen.luna.ui.setup.barcode2

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.brabefen.luna.R

/** Navigation actions leaving the QR scan's result page. */
class QRCodeScanResultFragmentDirections private constructor() {
    companion object {
        /** Back to the QR scanner, to scan again. */
        @JvmStatic
        fun actionQrScanResultToScanQrCode(): NavDirections = ActionOnlyNavDirections(R.id.action_qr_scan_result_to_scan_qr_code)
    }
}
