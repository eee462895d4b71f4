package com.brabefen.luna.alarms

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.brabefen.luna.network.http.BrandedUrlCreator

/**
 * The alarm devices' help pages (troubleshooting, how to use, testing...), served under the brand's
 * web root by device serial number (or universal device id) and page type.
 */
object AlarmCmsContent {

    enum class CmsType(val path: String) {
        TROUBLESHOOT("troubleshoot"),
        HOW_TO_USE("how-to-use"),
        MAINTENANCE_MODE("maintenance-mode"),
        PRODUCT_SUPPORT("product-support"),
        PRODUCT_SELECTOR("product-selector"),
        TROUBLESHOOTING_PAIRING("troubleshooting-pairing"),
        TESTING_CONTACT_NO_CONNECTION("testing-contact-no-connection"),
        TESTING_VIBRATION_NO_CONNECTION("testing-vibration-no-connection"),
        TESTING_NO_MOTION("testing-no-motion"),
    }

    object AlarmCmsLauncher {

        fun cmsUri(serialNumber: String?, cmsType: CmsType): Uri =
            Uri.parse(BrandedUrlCreator.webRoot()).buildUpon()
                .appendEncodedPath("cms/alarm")
                .appendPath(serialNumber.orEmpty())
                .appendPath(cmsType.path)
                .build()

        /** Opens the page of [cmsType] for the device [serialNumber]. */
        fun launchCmsContent(context: Context, serialNumber: String?, cmsType: CmsType) {
            val intent = Intent(Intent.ACTION_VIEW, cmsUri(serialNumber, cmsType))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
