package com.brabefen.luna.cameras.cms

import android.content.Context
import android.net.Uri
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.ui.common.ReSkinnedWebViewActivity

/**
 * The camera help pages, served under the brand's web root by camera type (or by serial number,
 * before the camera is known) and page type, shown in the app's web view.
 */
fun cameraCmsUri(device: String, contentType: WebContentType): Uri =
    Uri.parse(BrandedUrlCreator.webRoot()).buildUpon()
        .appendEncodedPath("cms/camera")
        .appendPath(device)
        .appendPath(contentType.path)
        .build()

fun launchWebView(context: Context, camera: Doorbell.CameraType, wvContentType: WebContentType) =
    context.launchWebView(camera, wvContentType)

fun launchWebView(context: Context, serialNumber: String, contentType: WebContentType) =
    context.launchWebView(serialNumber = serialNumber, contentType = contentType)

@JvmName("launchWebViewFrom")
fun Context.launchWebView(camera: Doorbell.CameraType, wvContentType: WebContentType) =
    openCmsPage(cameraCmsUri(camera.name, wvContentType))

@JvmName("launchWebViewFrom")
fun Context.launchWebView(serialNumber: String, contentType: WebContentType) =
    openCmsPage(cameraCmsUri(serialNumber, contentType))

private fun Context.openCmsPage(uri: Uri) {
    startActivity(ReSkinnedWebViewActivity.createIntent(this, uri.toString()))
}
