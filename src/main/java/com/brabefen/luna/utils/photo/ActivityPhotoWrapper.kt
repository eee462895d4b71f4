/*
 * Backs the photo helpers with an activity. Files go to its app-specific pictures folder, type
 * lookups and queries go through its content resolver, and started intents report back to its
 * onActivityResult.
 */
package com.brabefen.luna.utils.photo

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File

/** The photo needs of an activity: its pictures folder, its content resolver and its results. */
class ActivityPhotoWrapper(private val activity: Activity) : PhotoWrapper {

    /**
     * Null when getExternalFilesDir has no folder to give, such as when shared storage is
     * unavailable.
     */
    override val absoluteFilePath: String?
        get() = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.absolutePath

    override fun getContentResolverType(uri: Uri): String? = activity.contentResolver.getType(uri)

    override fun getUriForFile(authority: String, file: File): Uri = FileProvider.getUriForFile(activity, authority, file)

    override fun grantUriPermission(outUri: Uri?) {
        if (outUri == null) return
        // Every activity that answers the crop action for images gets read and write access to the
        // output URI, since the cropping app is picked outside this code. A null URI grants
        // nothing.
        val intent = Intent("com.android.camera.action.CROP").setType("image/*")
        activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).forEach {
            activity.grantUriPermission(
                it.activityInfo.packageName,
                outUri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    override fun queryForFile(fileUri: Uri): Cursor? = activity.contentResolver.query(fileUri, null, null, null, null)

    override fun startActivityForResult(intent: Intent, requestCode: Int) = activity.startActivityForResult(intent, requestCode)
}
