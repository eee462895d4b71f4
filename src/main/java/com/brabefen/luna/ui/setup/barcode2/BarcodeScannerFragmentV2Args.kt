package com.brabefen.luna.ui.setup.barcode2

import android.os.Bundle
import androidx.navigation.NavArgs

/** Arguments of the QR scanner page: whether the manual entry it leads to hides the device tree. */
data class BarcodeScannerFragmentV2Args(val hideDeviceTreeBarcodeScanner: Boolean = false) : NavArgs {

    fun toBundle() = Bundle().apply { putBoolean("hideDeviceTreeBarcodeScanner", hideDeviceTreeBarcodeScanner) }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = BarcodeScannerFragmentV2Args(bundle.getBoolean("hideDeviceTreeBarcodeScanner", false))
    }
}
