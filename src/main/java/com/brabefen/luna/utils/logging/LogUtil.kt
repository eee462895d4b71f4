package com.brabefen.luna.utils.logging

import android.content.Context
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The app's log files, under the files folder's "logs" directory. */
object LogUtil {

    private const val LOG_DIRECTORY = "logs"
    private const val ZIP_NAME = "logs.zip"

    /** One zip of all the log files, in the cache folder; null without a context or without logs. */
    @JvmStatic
    fun getZippedLogs(context: Context?): File? {
        val logs = context?.let { File(it.filesDir, LOG_DIRECTORY).listFiles()?.filter(File::isFile) }
        if (logs.isNullOrEmpty()) return null
        val zip = File(context.cacheDir, ZIP_NAME)
        ZipOutputStream(zip.outputStream()).use { out ->
            for (log in logs) {
                out.putNextEntry(ZipEntry(log.name))
                log.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return zip
    }
}
