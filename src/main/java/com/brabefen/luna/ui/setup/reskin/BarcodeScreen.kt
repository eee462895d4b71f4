/*
 * Lays out the QR scanner screen: a top bar, the camera area and buttons for manual entry and
 * help. Camera permission is requested whenever it is not granted, and the camera picture is
 * composed only once it is. CameraPicture builds one QRCodeScannerState per context and lifecycle
 * owner. Each new code the scanner emits is decoded, checked and passed to onSerialNumberDetected
 * or onError.
 */
package com.brabefen.luna.ui.setup.reskin

import android.Manifest
import androidx.camera.view.TransformExperimental
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brabefen.luna.R
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton

/**
 * The QR code scanner: the camera picture under a view finder, a code read inside it handed on as a
 * serial number (onSerialNumberDetected) when it is one, else onError. Below it, entering the number
 * by hand and help finding the code (each gets its button's label, for the analytics); back leaves.
 * The camera starts once its permission is granted.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun BarcodeScreen(
    onBack: () -> Unit,
    onEnterManually: (String) -> Unit,
    onHelpFindQrCode: (String) -> Unit,
    onSerialNumberDetected: (String) -> Unit,
    onError: () -> Unit,
) {
    val camera = rememberPermissionState(Manifest.permission.CAMERA)
    // Keyed on the grant status, so the request is launched on first composition while denied and
    // again whenever the status changes back to denied.
    LaunchedEffect(camera.status.isGranted) {
        if (!camera.status.isGranted) camera.launchPermissionRequest()
    }
    Column(modifier = Modifier.fillMaxSize()) {
        PelneTroTopBar(
            title = stringResource(R.string.barcode_scanner_title),
            navIcon = R.drawable.ic_back_arrow_blue_24dp,
            onNavClick = onBack
        )
        // weight(1f) gives the camera area all the height left by the bar and the controls below;
        // black shows while permission is missing or before the preview draws.
        Box(modifier = Modifier.weight(1f).fillMaxWidth().background(Color.Black)) {
            // Without permission CameraPicture is never composed, so no scanner state or camera
            // binding is created.
            if (camera.status.isGranted) CameraPicture(onSerialNumberDetected, onError)
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(text = stringResource(R.string.barcode_scanner_message), textAlign = TextAlign.Center)
            val manualLabel = stringResource(R.string.enter_manually)
            // The label is read during composition and captured by the click, so the callback gets
            // the text the button shows.
            PelneTroPrimaryButton(text = manualLabel, onClick = { onEnterManually(manualLabel) })
            val helpLabel = stringResource(R.string.barcode_scanner_help_button)
            PelneTroSecondaryButton(text = helpLabel, onClick = { onHelpFindQrCode(helpLabel) })
        }
    }
}

@OptIn(TransformExperimental::class)
@Composable
private fun CameraPicture(onSerialNumberDetected: (String) -> Unit, onError: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered per context and lifecycle owner, so recompositions reuse one scanner and a new
    // owner gets a new one.
    val scanner = remember(context, lifecycleOwner) {
        QRCodeScannerState(
            context, lifecycleOwner, Color(0x99000000),
            R.color.barcode_view_finder_valid, R.color.barcode_view_finder_invalid,
            R.dimen.barcode_view_finder_outline_width, R.dimen.barcode_view_finder_rounding_radius,
            R.dimen.barcode_view_finder_vertical_offset, R.dimen.barcode_view_finder_horizontal_offset,
            R.dimen.barcode_view_finder_minimum_padding,
        )
    }
    // code is null until the scanner has read something.
    val code by scanner.resultFlow.collectAsState()
    // Keyed on the read value, so the effect runs again only when the value changes; the null
    // check skips the initial state.
    LaunchedEffect(code) {
        val read = code ?: return@LaunchedEffect
        // The raw read is decoded first, and validity is judged on the decoded serial.
        val serial = SerialNumberCollectorUtil.decodeBarcodeValue(read)
        if (SerialNumberCollectorUtil.isAValidBarcode(serial)) onSerialNumberDetected(serial) else onError()
    }
    Box(modifier = Modifier.fillMaxSize()) {
        // factory runs once, attaching the scanner's camera controller to its preview view; the
        // overlay is added second so it draws on top.
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { scanner.previewView.apply { controller = scanner.cameraController } })
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { scanner.barcodeOverly })
    }
}
