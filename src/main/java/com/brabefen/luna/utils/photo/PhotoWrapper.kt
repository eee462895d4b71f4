package com.brabefen.luna.utils.photo

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import java.io.File

/** What taking, picking and cropping a photo needs from the screen that asks for it. */
interface PhotoWrapper {
    /** The folder photos are written to. */
    val absoluteFilePath: String?

    fun getContentResolverType(uri: Uri): String?

    fun getUriForFile(authority: String, file: File): Uri

    /** Lets the apps that can crop write to [outUri]. */
    fun grantUriPermission(outUri: Uri?)

    fun queryForFile(fileUri: Uri): Cursor?

    fun startActivityForResult(intent: Intent, requestCode: Int)
}
