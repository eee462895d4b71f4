package com.brabefen.luna.ui.setup.barcode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.brabefen.luna.ui.setup.reskin.BarcodeScannerActivity
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil

/**
 * Collects a device's serial number for the legacy setup flows: a serial given by the caller is
 * taken as it is, else the barcode scanner asks for one. The serial comes back under
 * [EXTRA_RESULT_SERIAL] with RESULT_OK; leaving without one ends with [RESULT_BACK].
 */
class ScanBarcodeActivity : AppCompatActivity() {

    private val scannerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onScanResult)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val preSelected = intent.getStringExtra(EXTRA_PRESELECTED_SERIAL)
        if (!preSelected.isNullOrEmpty()) {
            finishWithSerial(preSelected)
        } else {
            scannerLauncher.launch(
                BarcodeScannerActivity.createIntent(this, intent.getBooleanExtra(EXTRA_FROM_ONBOARDING, false))
            )
        }
    }

    private fun onScanResult(result: ActivityResult) {
        val serial = result.data?.getStringExtra(SerialNumberCollectorUtil.EXTRA_SERIAL_NUMBER)
        if (result.resultCode == SerialNumberCollectorUtil.ResultCode.SERIAL_NUMBER_VALIDATED.code && serial != null) {
            finishWithSerial(serial)
        } else {
            setResult(RESULT_BACK)
            finish()
        }
    }

    private fun finishWithSerial(serial: String) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT_SERIAL, serial))
        finish()
    }

    companion object {
        const val EXTRA_RESULT_SERIAL = "com.brabefen.luna.ui.setup.barcode::result.serial"
        private const val EXTRA_PRESELECTED_SERIAL = "com.brabefen.luna.ui.setup.barcode::preselected.serial"
        private const val EXTRA_FROM_ONBOARDING = "com.brabefen.luna.ui.setup.barcode::from.onboarding"

        /** The scanner was left without a serial number. */
        const val RESULT_BACK = 10001

        @JvmStatic
        fun createIntent(activity: Activity, preSelectedSerialNumber: String?, isFromOnboarding: Boolean): Intent =
            Intent(activity, ScanBarcodeActivity::class.java)
                .putExtra(EXTRA_PRESELECTED_SERIAL, preSelectedSerialNumber)
                .putExtra(EXTRA_FROM_ONBOARDING, isFromOnboarding)
    }
}
