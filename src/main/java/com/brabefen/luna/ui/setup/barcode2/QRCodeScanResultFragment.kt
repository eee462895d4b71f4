/*
 * Shows the outcome of a QR code scan during device setup. On a successful scan it looks up the
 * device resource by serial, shows its product image and, two seconds later, passes the serial to
 * the activity-scoped scan view model. A failed scan or lookup switches the layout to an error
 * state instead. The buttons either go back to the scanner or continue setup, and which setup
 * screen opens depends on the lock or doorbell serial read from the shared view model. The pending
 * serial write is kept in a timer that each new write replaces and that onDestroy cancels.
 */
package com.brabefen.luna.ui.setup.barcode2

import androidx.fragment.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.DeviceCode
import com.brabefen.luna.constants.QrScanResultType
import com.brabefen.luna.databinding.FragmentQrScanResultBinding
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModel
import com.brabefen.luna.model.deviceResourceModel.DeviceResourceViewModelFactory
import com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker.DevicePickerActivity
import com.brabefen.luna.ui.setup.issNewDeviceSetup.ISSNewDeviceSetupActivity
import com.brabefen.luna.utils.AADialogUtils
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.viewmodel.BarcodeScanViewModel
import com.bumptech.glide.Glide
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import java.util.Timer
import java.util.TimerTask
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import retrofit2.HttpException

@AndroidEntryPoint
class QRCodeScanResultFragment : Fragment() {

    /**
     * Scoped to the host activity, so it is shared with the other setup fragments. It supplies
     * lockSerNum and receives the delayed serial write.
     */
    private val barcodeScanViewModel: BarcodeScanViewModel by activityViewModels()
    /**
     * Scoped to this fragment and built through the Hilt creation callback, which calls the
     * factory's create().
     */
    private val deviceResourceViewModel: DeviceResourceViewModel by viewModels<DeviceResourceViewModel>(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<DeviceResourceViewModelFactory>{
                it.create()
            }
        }
    )

    private lateinit var deviceImageView: AppCompatImageView
    private lateinit var errorImageView: AppCompatImageView
    private lateinit var rescanButton: TextView
    lateinit var negativeButton: TextView
    private lateinit var scannedSerialNumber: TextView
    private lateinit var scannedDeviceName: TextView
    private lateinit var errorTitle: TextView
    /**
     * Copied from the shared view model in onCreateView. A non-empty value changes the negative
     * button's label and sends that button to device setup instead of the device picker.
     */
    var lockDoorbellSerialNum: String? = null
    /**
     * Holds at most one pending write. Each scheduleSerialWrite replaces it, and onDestroy cancels
     * it.
     */
    private var serialTimer: Timer? = null

    /**
     * Does nothing when lockDoorbellSerialNum is null.
     */
    private fun openNewDeviceSetup() {
        lockDoorbellSerialNum?.let {
            // The lock prefix is checked before the doorbell prefix. For example, a serial
            // starting with DeviceCode.LOCK.value yields 229, and one matching neither prefix
            // yields 200.
            val deviceCode = when {
                it.startsWith(DeviceCode.LOCK.value) -> 229
                it.startsWith(DeviceCode.DOORBELL.value) -> 228
                else -> 200
            }
            val capabilitiesInput: CapabilitiesInput = CapabilitiesInput(
                AAEDeviceType.DEVICES.toQueryString(),
                null
            )

            startActivity(
                ISSNewDeviceSetupActivity.createIntent(
                    requireContext(),
                    deviceCode,
                    capabilitiesInput
                )
            )
        }
    }

    /**
     * Writes the scanned serial after a two second delay, replacing any pending write.
     */
    fun scheduleSerialWrite(serialNumber: String) {
        // Cancelling first means repeated Success emissions within two seconds lead to a single
        // write, made with the last serial.
        serialTimer?.cancel()
        serialTimer = Timer()
        serialTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own background thread, not the main thread.
                barcodeScanViewModel.setSerialWorkThread(serialNumber)
            }
        }, 2000)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val binding = FragmentQrScanResultBinding.inflate(inflater, container, false)

        deviceImageView = binding.qrSetupScannedDevice
        errorImageView = binding.qrSetupScannedDeviceError
        rescanButton = binding.barcodeCodeIntroPositive
        scannedSerialNumber = binding.qrSetupScannedDeviceBody
        negativeButton = binding.barcodeCodeIntroNegative
        scannedDeviceName = binding.qrSetupScannedDeviceTitle
        errorTitle = binding.qrSetupErrorTitle

        rescanButton.setOnClickListener {
            onRescanClick(it)
        }
        negativeButton.setOnClickListener {
            onNegativeButtonClick(it)
        }

        // Read before the negative button's label is chosen, because an empty or null value keeps
        // the layout's default text.
        lockDoorbellSerialNum = barcodeScanViewModel.lockSerNum
        if(!lockDoorbellSerialNum.isNullOrEmpty()){
            negativeButton.text = getString(R.string.barcode_intro_negative_lock_button)
        }

        // requireArguments() throws if the fragment was opened without arguments.
        val scanResultArgs = QRCodeScanResultFragmentArgs.fromBundle(requireArguments())
        val serialNumber = scanResultArgs.scannedSerialNumber
        val serialNumberType = scanResultArgs.qrScanResultType
        when (serialNumberType) {
            QrScanResultType.RESULT_SUCCESS -> {
                // A null serial on a successful result leaves the layout unchanged, and no lookup
                // runs.
                serialNumber?.let {
                    scannedSerialNumber.text =
                        context?.getString(R.string.barcode_intro_scanned_serial_number_format, it)
                    // While Bluetooth is disabled, only the dialog is shown, so no lookup happens
                    // and no serial write is scheduled.
                    if (BrabeFenBluetoothManager.isBleDisabled()) {
                        AADialogUtils.showBleDisabledDialog(
                            requireActivity(), requireActivity(), getString(R.string.common_ble_disabled_error_message)
                        )
                    } else {
                        observeResource(it, binding.root)

                    }
                }
            }
            QrScanResultType.RESULT_FAILED -> {
                // A non-blank serial shows the rescan message. A null or blank serial shows the
                // not-accepted message.
                showErrorState(!serialNumber.isNullOrBlank())
            }
            else -> LOG.error("Invalid Result Type")
        }
        return binding.root
    }

    override fun onDestroy() {
        // Stops a pending write from reaching the view model after the fragment is destroyed.
        serialTimer?.also { it.cancel() }
        serialTimer = null
        super.onDestroy()
    }

    fun observeResource(serialNumber: String, rootView: View){
        // Observed with the view's lifecycle, so results stop arriving once the view is destroyed.
        deviceResourceViewModel.getResourceBySerial(serialNumber).observe(
            viewLifecycleOwner
        ) {
            when(it) {
                is ViewModelResult.Success -> {
                    errorTitle.visibility = View.GONE
                    deviceImageView.visibility = View.VISIBLE
                    // A missing product image URL is passed to Glide as an empty string.
                    Glide.with(deviceImageView).load(
                        it.value.mainImageUrls?.productImage ?: ""
                    ).into(deviceImageView)
                    scheduleSerialWrite(serialNumber)
                }
                is ViewModelResult.Failure -> {
                    LOG.error("Error Fetching Device Resource ${it.error.localizedMessage}")
                    // A 404 wrapped as the error's cause shows the rescan message. Any other
                    // failure, including a different HTTP code or a non-HTTP cause, shows the
                    // not-accepted message.
                    if (it.error.cause is HttpException &&
                        (it.error.cause as HttpException).code() == 404) {
                        showErrorState(true)
                    } else {
                        showErrorState(false)
                    }
                }
                is ViewModelResult.Processing -> {
                    //Nothing to do... wait for results
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The action bar is hidden while this screen is started and shown again in onStop. A host
        // that is not an AppCompatActivity skips both steps.
        val appCompatActivity = activity as? AppCompatActivity
        appCompatActivity?.supportActionBar?.hide()
    }

    override fun onStop() {
        super.onStop()
        val appCompatActivity = activity as? AppCompatActivity
        appCompatActivity?.supportActionBar?.show()
    }

    /**
     * Reveals the error title, error image and both buttons. The device name is set to INVISIBLE
     * rather than GONE, so it keeps its space in the layout. A true argument selects the rescan
     * message, and false selects the not-accepted message.
     */
    fun showErrorState(serialNumberError: Boolean){
        errorTitle.visibility = View.VISIBLE
        errorImageView.visibility = View.VISIBLE
        rescanButton.visibility = View.VISIBLE
        negativeButton.visibility = View.VISIBLE
        scannedDeviceName.visibility = View.INVISIBLE
        if(serialNumberError){
            scannedSerialNumber.text = context?.getString(R.string.common_qr_error_rescan_device)
        } else {
            scannedSerialNumber.text = context?.getString(R.string.common_qr_error_not_accepted)
        }
    }

    fun onNegativeButtonClick(view: View?) {
        val emptyLockLoc = lockDoorbellSerialNum.isNullOrEmpty()
        if (emptyLockLoc){
            // The request is started from the activity with request code 8, so the picker's result
            // goes to the activity rather than to this fragment.
            requireActivity().startActivityForResult(DevicePickerActivity.createIntent(requireContext()), 8)
        } else {
            //route to Lock/doorbell Setup page and don't go to the picker
            openNewDeviceSetup()
        }
    }

    fun onRescanClick(view: View) {
        // Pops the back stack up to and including bt_discovery_main before going to the scanner.
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.bt_discovery_main, true)
            .build()
        Navigation.findNavController(view).navigate(
            QRCodeScanResultFragmentDirections.actionQrScanResultToScanQrCode(),
            navOptions
        )
    }

    companion object {
        const val SCANNED_SERIAL_NUMBER = "scanned_serial_number"
        const val QR_SCAN_RESULT_TYPE = "qr_scan_result_type"

        val LOG: Logger = LoggerFactory.getLogger(QRCodeScanResultFragment::class.java)
    }
}
