package com.brabefen.luna.network.http

import android.content.Intent
import android.net.Uri
import com.brabefen.luna.constants.Urls
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Turns a help/legal page key into the brand's web address. The web root is a setting: the system
 * property [WEB_ROOT_PROPERTY], else [DEFAULT_WEB_ROOT].
 */
@Singleton
class BrandedUrlCreator @Inject constructor() {

    fun getBrandedUri(url: Urls): Uri =
        Uri.parse(webRoot()).buildUpon().appendEncodedPath(url.key).build()

    fun getBrandedIntent(url: Urls): Intent = Intent(Intent.ACTION_VIEW, getBrandedUri(url))

    companion object {
        const val WEB_ROOT_PROPERTY = "luna.web.root"
        const val DEFAULT_WEB_ROOT = "https://www.app.example/"

        @JvmStatic
        fun webRoot(): String = System.getProperty(WEB_ROOT_PROPERTY) ?: DEFAULT_WEB_ROOT
    }
}
