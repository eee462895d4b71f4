package com.brabefen.luna.ui.setup.brabeFenAccessV2

import android.content.Context
import android.net.Uri

/** A partner's app: opened when installed, else its store page ([uri]). */
data class GooglePlayUriWrapper(val appPackageName: String?) {

    val uri: Uri
        get() = Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")

    fun isInstalled(context: Context): Boolean =
        appPackageName != null && context.packageManager.getLaunchIntentForPackage(appPackageName) != null
}
