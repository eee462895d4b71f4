/*
 * Opens the web view for the captured doorbell's camera type and the WebContentType the thumbnail
 * passes, using the captured context.
 */
package com.brabefen.luna.cameras.dashboard.view

import android.content.Context
import com.brabefen.luna.cameras.cms.WebContentType
import com.brabefen.luna.cameras.cms.launchWebView
import com.brabefen.luna.model.doorbell.Doorbell

class GridWebContentLauncher(
    val context: Context,
    val doorbell: Doorbell
) : (WebContentType) -> Unit {
    override fun invoke(reason: WebContentType) {
        launchWebView(context, doorbell.cameraType, reason)
    }
}
