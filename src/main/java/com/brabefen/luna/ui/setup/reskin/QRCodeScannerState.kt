/*
 * Builds and holds the camera pieces of a QR scanning screen: a barcode overlay styled from
 * resource ids, a PreviewView and a LifecycleCameraController that performs image analysis. Each
 * analysed frame is handed to the barcode processor along with an adapter. The adapter maps image
 * coordinates into preview coordinates and draws onto the overlay. Decoded results leave through
 * resultFlow. Building the state has side effects, because the controller binds to the lifecycle
 * owner and installs its analyzer in the constructor.
 */
package com.brabefen.luna.ui.setup.reskin

import android.content.Context
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.camera.core.AspectRatio
import androidx.camera.core.ImageProxy
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.camera.view.TransformExperimental
import androidx.camera.view.transform.CoordinateTransform
import androidx.camera.view.transform.ImageProxyTransformFactory
import androidx.camera.view.transform.OutputTransform
import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.brabefen.luna.ui.setup.barcode2.BarcodeOverlay
import com.brabefen.luna.ui.setup.barcode2.CameraXBarcodeProcessor
import com.brabefen.luna.ui.setup.barcode2.CameraXOverlayAdapter
import org.slf4j.LoggerFactory

@TransformExperimental
@Stable
class QRCodeScannerState(
    context: Context,
    lifecycleOwner: LifecycleOwner,
    qrBackgroundOverlayColor: Color,
    @ColorRes outlineValid: Int,
    @ColorRes outlineInvalid: Int,
    @DimenRes outlineWidth: Int,
    @DimenRes roundingRadius: Int,
    @DimenRes verticalOffset: Int,
    @DimenRes horizontalOffset: Int,
    @DimenRes minimumPadding: Int,
) {
    /**
     * Color resource ids are resolved through ContextCompat, and most dimensions are read as float
     * pixels with getDimension. Minimum padding is read with getDimensionPixelOffset, which
     * returns an int. The background overlay color comes in as a Compose Color and is converted to
     * ARGB.
     */
    val barcodeOverly = BarcodeOverlay(context).apply {
        setViewFinderOutlineValidColor(ContextCompat.getColor(context, outlineValid))
        setViewFinderOutlineInvalidColor(ContextCompat.getColor(context, outlineInvalid))
        setViewFinderOutlineWidth(resources.getDimension(outlineWidth))
        setViewFinderRoundingRadius(resources.getDimension(roundingRadius))
        setMinimumViewFinderPadding(resources.getDimensionPixelOffset(minimumPadding))
        setBackgroundOverlayColor(qrBackgroundOverlayColor.toArgb())
        setViewFinderVerticalOffset(resources.getDimension(verticalOffset))
        setViewFinderHorizontalOffset(resources.getDimension(horizontalOffset))
    }

    /**
     * COMPATIBLE mode makes PreviewView render through a TextureView rather than a SurfaceView.
     */
    val previewView = PreviewView(context).apply {
        setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE)
    }

    /**
     * The processor stays private, and only its resultFlow is exposed below.
     */
    private val barcodeProcessor = CameraXBarcodeProcessor(
        recognizableBarcodeFormats = 256 // QR code format
    )

    /**
     * The analyzer reads previewView.outputTransform, so previewView must be created before this
     * property initializer runs.
     */
    val cameraController = LifecycleCameraController(context).apply {
        setEnabledUseCases(LifecycleCameraController.IMAGE_ANALYSIS)
        bindToLifecycle(lifecycleOwner)
        // Analysis frames are requested at a 16:9 aspect ratio rather than a fixed pixel size.
        imageAnalysisTargetSize = CameraController.OutputSize(AspectRatio.RATIO_16_9)
        // The analyzer runs on the main executor. Each frame's transform is built with
        // isUsingRotationDegrees set, so the sensor rotation is included, and it is combined with
        // the preview transform to map detected boxes onto the overlay.
        setImageAnalysisAnalyzer(
            ContextCompat.getMainExecutor(context)
        ) { imageProxy: ImageProxy ->
            val previewTransformInfo: OutputTransform? = previewView.outputTransform
            // Frames that arrive before the preview has a transform are only logged and closed,
            // and never reach the processor.
            if (previewTransformInfo != null) {
                // When output transform info from the preview view has already prepared, we can
                // start running analysis on the input imageProxy with a built overlay adapter.
                barcodeProcessor.processImageProxyFlow(
                    imageProxy,
                    CameraXOverlayAdapter(
                        ImageProxyTransformFactory()
                            .apply { isUsingRotationDegrees = true }
                            .getOutputTransform(imageProxy)
                            .let { CoordinateTransform(it, previewTransformInfo) },
                        barcodeOverly
                    )
                )
            } else {
                logger.debug("The preview view's transform info is not ready yet")
                // CameraX delivers no further frames until the current ImageProxy is closed, so a
                // skipped frame must still be closed here.
                imageProxy.close()
            }
        }
    }

    /**
     * Exposes the processor's flow directly, so collectors see exactly what the processor emits.
     */
    val resultFlow = barcodeProcessor.resultFlow

    companion object {
        private val logger = LoggerFactory.getLogger(QRCodeScannerState::class.simpleName)
    }
}
