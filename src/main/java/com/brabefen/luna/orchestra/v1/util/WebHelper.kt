package com.brabefen.luna.orchestra.v1.util

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.orchestra.v1.enrollment.OrchestraEnrollmentViewModel.BrowserEvent
import com.brabefen.luna.utils.AuResult

/** Opens the web pages of the access-request screens in the browser, through the screen's launcher. */
object WebHelper {

    /** The brand's page for [event]: the account (to subscribe), the compatible hardware, or support. */
    fun openWebpage(event: BrowserEvent, launcher: ActivityResultLauncher<Intent>): AuResult<Unit> {
        val page = when (event) {
            BrowserEvent.SUBSCRIBE -> Urls.MANAGE_ACCOUNT
            BrowserEvent.HARDWARE -> Urls.SEAMLESS_INFO
            BrowserEvent.SUPPORT -> Urls.SUPPORT_CONTACT
        }
        return launchUrl(BrandedUrlCreator().getBrandedUri(page).toString(), launcher)
    }

    /** A failure when no app on the phone opens web pages. */
    fun launchUrl(url: String, launcher: ActivityResultLauncher<Intent>): AuResult<Unit> = try {
        launcher.launch(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        AuResult.Success(Unit)
    } catch (e: ActivityNotFoundException) {
        AuResult.Failure(e)
    }
}
