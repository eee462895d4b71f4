package com.brabefen.luna.network.http

import android.os.Build
import com.brabefen.luna.Luna
import java.util.Locale

/** Values the app sends in the headers of its calls to the cloud. */
object ApiUtils {

    /** App package and version, then the Android version and the device model. */
    @JvmStatic
    fun userAgent(): String {
        val app = Luna.getApp()
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        return "${app.packageName}/$version (Android; SDK ${Build.VERSION.SDK_INT}; ${Build.MODEL})"
    }

    /** The country of the device's locale, as the server localizes by it. */
    @JvmStatic
    fun userCountry(): String = Locale.getDefault().country
}

/** True for an HTTP status of the 5xx class, an error on the server's side. */
fun isHttpServerError(code: Int): Boolean = code in 500..599
