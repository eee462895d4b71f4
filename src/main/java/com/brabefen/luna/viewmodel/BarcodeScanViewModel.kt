package com.brabefen.luna.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.QRScanFlowType
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/**
 * The barcode scanner's state, shared by its screens: the lock the scan is for, the serial number
 * scanned, and how a scanned code is read and routed (by SerialNumberCollectorUtil's serial rules).
 */
@HiltViewModel
class BarcodeScanViewModel @Inject constructor(savedStateHandle: SavedStateHandle) : ViewModel() {

    /** The serial of the lock the scanner was opened for; null when it was opened for a new device. */
    val lockSerNum: String? = savedStateHandle[EXTRA_LOCK_SERIAL_NUMBER]

    private val _serialNumber = MutableLiveData<String>()
    /** The serial number scanned (or entered) for a device to set up. */
    val serialNumber: LiveData<String> = _serialNumber

    private val _matrixModuleSerialNumber = MutableLiveData<String>()
    /** The serial number of a scanned matrix module, set up as a module of the lock. */
    val matrixModuleSerialNumber: LiveData<String> = _matrixModuleSerialNumber

    fun decodeBarcodeValue(codeValue: String): String = SerialNumberCollectorUtil.decodeBarcodeValue(codeValue)

    fun isAValidBarcode(serialNumber: String): Boolean = SerialNumberCollectorUtil.isAValidBarcode(serialNumber)

    /** Setup is offered only for serial numbers of a known device type. */
    fun shouldEnableDeviceSetup(serialNumber: String): Boolean =
        SerialNumberCollectorUtil.getAugDeviceType(serialNumber) is AuResult.Success

    fun getQrScanType(serialNumber: String): LiveData<QRScanFlowType> = MutableLiveData(
        if (SerialNumberCollectorUtil.supportsMatrixModule(serialNumber)) QRScanFlowType.MATRIX_MODULE_FLOW
        else QRScanFlowType.SMART_LOCK_FLOW
    )

    fun setMatrixModuleData(serialNumber: String) {
        _matrixModuleSerialNumber.value = serialNumber
    }

    fun setSerialUIThread(serialNumber: String) {
        _serialNumber.value = serialNumber
    }

    fun setSerialWorkThread(serialNumber: String) {
        _serialNumber.postValue(serialNumber)
    }

    companion object {
        const val EXTRA_LOCK_SERIAL_NUMBER = "lockSerialNumber"

        @JvmStatic
        fun isEntryFromLockSetup(serialNumber: String): Boolean = SerialNumberCollectorUtil.isEntryFromLockSetup(serialNumber)

        @JvmStatic
        fun isEntryFromAlarmDevicesSetup(serialNumber: String): Boolean =
            SerialNumberCollectorUtil.isEntryFromAlarmDevicesSetup(serialNumber)
    }
}
