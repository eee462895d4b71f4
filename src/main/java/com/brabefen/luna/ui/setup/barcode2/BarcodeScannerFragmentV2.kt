/*
 * Scans QR codes with CameraX image analysis, passes the first decoded value that the
 * activity-scoped view model accepts to that view model, and then routes to a lock result screen,
 * the hub setup activity, the view model's serial handling or a failure screen. The camera
 * controller is created in onCreateView, bound in startCamera after each permission check in
 * onStart, and unbound in onStop or once a value is accepted. Each analysed frame gets a
 * coordinate transform from image space to preview space so the overlay lines up with the preview.
 * A feature flag picks between two permission paths: launcher outcomes that drive a compose dialog
 * through a shared state flow, or a result map that can cancel the activity.
 */
package com.brabefen.luna.ui.setup.barcode2

import androidx.fragment.app.Fragment
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.camera.core.AspectRatio
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.CoordinateTransform
import androidx.camera.view.transform.ImageProxyTransformFactory
import androidx.camera.view.transform.OutputTransform
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.analytics.setupDeviceFlow.SetupDeviceFlowAnalytic
import com.brabefen.luna.analytics.setupDeviceFlow.model.SetupDeviceFlowAttributeValue
import com.brabefen.luna.constants.QrScanResultType
import com.brabefen.luna.databinding.FragmentQrScannerV2Binding
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.ui.PermissionComposeViewUseCase
import com.brabefen.luna.ui.PermissionDialogState
import com.brabefen.luna.ui.common.PermissionCheckingType
import com.brabefen.luna.ui.setup.NewHubSetupActivity
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.PermissionResultLauncher
import com.brabefen.luna.utils.QRScanFlowType
import com.brabefen.luna.utils.isPermissionGranted
import com.brabefen.luna.utils.registerForPermissionResult
import com.brabefen.luna.utils.rx.Rx
import com.brabefen.luna.viewmodel.BarcodeScanViewModel
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import org.slf4j.LoggerFactory

/**
 * A fragment that scans QR codes with the camera and starts the setup flow for the scanned serial number.
 */
@AndroidEntryPoint
class BarcodeScannerFragmentV2 : Fragment() {
    /**
     * Only hideDeviceTreeBarcodeScanner is read, and it is forwarded to the manual entry screen.
     */
    private val navArgs: BarcodeScannerFragmentV2Args by navArgs()
    /**
     * Scoped to the hosting activity, so lockSerNum and any serial set here are shared with other
     * screens of that activity.
     */
    private val viewModel: BarcodeScanViewModel by activityViewModels()
    /**
     * Read once in onCreate; a non-empty value lets a permission denial finish the activity.
     */
    private var lockSerialNumber:  String? = null
    /**
     * Created in onCreateView, so startCamera, stopCamera and checkCameraPermission may only run
     * after the view exists, which onStart guarantees.
     */
    private lateinit var cameraController: LifecycleCameraController
    private lateinit var mCameraView: PreviewView
    private lateinit var mCameraPermissionResultLauncher: PermissionResultLauncher
    private lateinit var mBarcodeOverlay: BarcodeOverlay


    /**
     * With no lock serial this does nothing, and the screen stays open without a camera.
     */
    private fun finishWithCancel() {
        if (lockSerialNumber != null && lockSerialNumber!!.isNotEmpty()) {
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun startCamera() {
        val cameraXBarcodeProcessor = CameraXBarcodeProcessor(256)
        // Binding again here is needed because onStop unbinds, and each onStart comes back through
        // this method.
        cameraController.bindToLifecycle(viewLifecycleOwner)
        cameraController.imageAnalysisTargetSize = CameraController.OutputSize(AspectRatio.RATIO_16_9)
        // The analyzer runs on the main executor, so processing and overlay drawing happen on the
        // UI thread for every frame.
        cameraController.setImageAnalysisAnalyzer(
            ContextCompat.getMainExecutor(requireContext())
        ) { imageProxy ->
            val transformInfo: OutputTransform? =
                mCameraView.getOutputTransform()
            // The preview has no output transform until it is laid out. The frame is closed so
            // CameraX keeps delivering new frames.
            if (transformInfo != null) {
                // Applying rotation degrees makes the image coordinates match the rotated preview.
                val imageProxyInfo = ImageProxyTransformFactory().apply {
                    isUsingRotationDegrees = true
                }.getOutputTransform(imageProxy)
                // Maps points from the analysed image's coordinates into the preview's coordinates
                // for the overlay.
                val coordinateTransform = CoordinateTransform(imageProxyInfo, transformInfo)
                val overlayAdapter =
                    CameraXOverlayAdapter(
                        coordinateTransform,
                        mBarcodeOverlay
                    )
                cameraXBarcodeProcessor.processImageProxy(imageProxy, overlayAdapter)
            } else {
                logger.debug("The preview view's transform info is not ready yet")
                imageProxy.close()
            }
        }
        // Only the first decoded value that passes validation is handled. Analysis is then unbound
        // on the main thread before navigating, so no more frames are analysed. The subscription
        // is disposed at ON_STOP, and onStart builds a new one.
        cameraXBarcodeProcessor.observe()
            .map { viewModel.decodeBarcodeValue(it) }
            .filter { viewModel.isAValidBarcode(it) }
            .firstElement()
            .observeOn(AndroidSchedulers.mainThread())
            .map { cameraController.unbind(); it }
            .`as`(Rx.autoDispose(this, Lifecycle.Event.ON_STOP))
            .subscribe({ serialNumber ->
                SetupDeviceFlowAnalytic.setSetupWay(
                    SetupDeviceFlowAttributeValue.SCAN_QR
                )
                // Used only on the failure branch; the lock branch looks the controller up again
                // when its LiveData emits.
                val controller = Navigation.findNavController(requireView())
                // A value can pass isAValidBarcode and still be rejected here, which leads to the
                // failure result screen.
                if (viewModel.shouldEnableDeviceSetup(serialNumber)) {
                    if (BarcodeScanViewModel.isEntryFromLockSetup(serialNumber)) {
                        // Observed with the view lifecycle, so a later emission while the view
                        // still exists also triggers navigation.
                        viewModel.getQrScanType(serialNumber).observe(viewLifecycleOwner, { navigateTo ->
                                when (navigateTo) {
                                    QRScanFlowType.SMART_LOCK_FLOW -> {
                                        val directions = QRCodeScanResultFragmentArgs.Builder(
                                            serialNumber,
                                            QrScanResultType.RESULT_SUCCESS
                                        ).build().toBundle()
                                        Navigation.findNavController(requireView()).navigate(
                                            R.id.action_scanner_to_qrcode_scan_result,
                                            directions
                                        )
                                    }
                                    QRScanFlowType.MATRIX_MODULE_FLOW -> {
                                        // This branch only stores data in the view model and does
                                        // not navigate from here.
                                        viewModel.setMatrixModuleData(serialNumber)
                                    }
                                }
                            })
                    } else if (BarcodeScanViewModel.isEntryFromAlarmDevicesSetup(serialNumber)) {
                        // Starts a separate activity, and this fragment stays in the back stack
                        // underneath.
                        startActivity(NewHubSetupActivity.createIntent(requireActivity(), serialNumber))
                    } else {
                        viewModel.setSerialUIThread(serialNumber)
                    }
                } else {
                    // The failure screen gets a null serial, because the scanned value is not
                    // shown as a result.
                    val action = BarcodeScannerFragmentV2Directions.actionScannerToResult(
                        null,
                        QrScanResultType.RESULT_FAILED
                    )
                    controller.navigate(action)
                    logger.warn("Setup for scanned serial number is not enabled")
                }
            }, { t -> logger.error("error - ", t) })
    }

    private fun navigateToManualEntry(v: View) {
        // Passes the scanner's hide flag on so the manual entry screen hides the same device tree
        // option.
        Navigation.findNavController(v).navigate(BarcodeScannerFragmentV2Directions.actionScannerToManual()
            .setHideDeviceTreeManualSerialNumber(navArgs.hideDeviceTreeBarcodeScanner))
    }

    private fun checkCameraPermission() {
        // The activity is the receiver, so the permission check is made against it.
        with(requireActivity()) {
            try {
                // If the app already has the permission
                if (this.isPermissionGranted(Compatibility.cameraPermission)) {
                    startCamera()
                } else { // If the app doesn't have the permission, you need to request it.
                    if (AppFeaturesModel.isPermissionOrderEnabled()) {
                        // When the flag is on, the launcher is invoked with the activity instead
                        // of launch(). The outcomes arrive in the callbacks registered in
                        // onAttach.
                        mCameraPermissionResultLauncher(requireActivity())
                    } else {
                        mCameraPermissionResultLauncher.launch()
                    }
                }
            } catch (exception: IOException) {
                // On this error, analysis is unbound so no frames are processed.
                logger.error("Error: ", exception)
                cameraController.unbind()
            }
        }
    }

    private fun stopCamera() {
        cameraController.unbind()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered in onAttach, before the fragment is created, as activity result registration
        // requires. onDetach unregisters it.
        mCameraPermissionResultLauncher =
            if (AppFeaturesModel.isPermissionOrderEnabled()) {
                // The launcher's outcomes drive the compose permission dialog: hidden once granted, ask
                // again, or send the user to settings.
                registerForPermissionResult(
                    granted = { setPermissionNone(); startCamera() },
                    showRationale = { setPermissionRequest() },
                    showGoToSettings = { setPermissionOpenSettings() },
                    permission = listOf(Compatibility.cameraPermission)
                )
            } else {
                // Without the flag, results arrive as a permission-to-granted map in
                // onPermissionResult.
                registerForPermissionResult(
                    callback = ::onPermissionResult,
                    permission = listOf(Compatibility.cameraPermission)
                )
            }
    }

    private fun onPermissionResult(permissions: Map<String, Boolean>) {
        // Example: {CAMERA=false} gives one denied entry, so the activity is cancelled when a lock
        // serial exists. {CAMERA=true} leads back to the check, which now starts the camera.
        val denied = permissions.entries.filter { !it.value }
        if(denied.isEmpty()) {
            checkCameraPermission()
        } else {
            finishWithCancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken from the shared view model before any permission result can arrive, because
        // finishWithCancel depends on it.
        lockSerialNumber = viewModel.lockSerNum
        SetupDeviceFlowAnalytic.startAnalytic()
    }

    /**
     * The single dialog state that the launcher callbacks, the request callback and
     * onPermissionTypeChanged all write, and that the compose view reads.
     */
    private val permissionDialogState = MutableStateFlow(PermissionDialogState.NONE)

    /**
     * Hands the same flow to the compose use case, keyed by the camera QR permission type.
     */
    private val permissionStates = mutableMapOf<PermissionCheckingType, MutableStateFlow<PermissionDialogState>>(
        PermissionCheckingType.CameraScanQR to permissionDialogState
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val binding = FragmentQrScannerV2Binding.inflate(inflater, container, false)
        cameraController =
            LifecycleCameraController(requireContext())
        // Image analysis is the only optional use case enabled; the preview comes from the
        // controller attached below.
        cameraController.setEnabledUseCases(CameraController.IMAGE_ANALYSIS)
        cameraController.bindToLifecycle(viewLifecycleOwner)
        mCameraView = binding.barcodeScanPreview
        // Attaching the controller is what gives the preview the output transform used by the
        // analyzer.
        mCameraView.controller = cameraController
        mBarcodeOverlay = binding.barcodeScanPreviewOverlay
        binding.cannotScanBarcodeLink.setOnClickListener {
            navigateToManualEntry(it)
        }
        binding.barcodeScanningInstructions.movementMethod = ScrollingMovementMethod()

        // The callbacks request the permission again, open app settings, or switch to the
        // alternative the dialog offers.
        PermissionComposeViewUseCase().invoke(
            binding.composeView,
            permissionStates,
            {
                requestCameraPermission(it)
            },
            {
                mCameraPermissionResultLauncher.launchSettings()
            },
            {
                onPermissionTypeChanged(it, binding)
            }
        )

        return binding.root
    }

    private fun onPermissionTypeChanged(permissionType: PermissionCheckingType, binding: FragmentQrScannerV2Binding) {
        when (permissionType) {
            is PermissionCheckingType.CameraScanQR -> {
                // Clears the dialog before leaving for manual entry, so it is not shown on return.
                permissionDialogState.value = PermissionDialogState.NONE
                navigateToManualEntry(binding.composeView)
            }
            else -> Unit
        }
    }

    private fun requestCameraPermission(type: PermissionCheckingType) {
        // Hides the dialog while the system permission prompt is shown.
        permissionDialogState.value = PermissionDialogState.NONE
        mCameraPermissionResultLauncher.launch()
    }


    override fun onDetach() {
        super.onDetach()
        // Pairs with the registration in onAttach.
        mCameraPermissionResultLauncher.unregister()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the camera restarts after each stop once permission is held.
        checkCameraPermission()
    }

    override fun onStop() {
        super.onStop()
        // Together with the ON_STOP disposal in startCamera, this ends both analysis and result
        // handling when the fragment stops.
        stopCamera()
    }


    /**
     * Called from the granted callback, right before the camera starts.
     */
    private fun setPermissionNone() {
        permissionDialogState.value = PermissionDialogState.NONE
    }

    /**
     * Called when the launcher reports that a rationale should be shown, so the dialog asks again.
     */
    private fun setPermissionRequest() {
        permissionDialogState.value = PermissionDialogState.REQUEST
    }

    /**
     * Called when the launcher reports that only app settings can grant the permission.
     */
    private fun setPermissionOpenSettings() {
        permissionDialogState.value = PermissionDialogState.OPEN_SETTING
    }

    companion object {
        /**
         * Logs under the class's simple name.
         */
        private val logger = LoggerFactory.getLogger(BarcodeScannerFragmentV2::class.java.simpleName)
    }
}
