/*
 * Drives PhotoHelper through a pick-then-crop flow on a Robolectric FragmentActivity. The helper
 * is bound to a listener while the activity is only created, and the activity is then started and
 * resumed. A content provider registered under the authority "picked" answers the picked Uri. The
 * test feeds RESULT_OK with that Uri back to the pick request and checks that no success reaches
 * the listener and that the next activity started is the crop action.
 */
package com.brabefen.luna.utils.photo

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A photo picked with the system photo picker, as the house photo settings pick one. */
@RunWith(RobolectricTestRunner::class)
class PhotoHelperTest {

    /** The picked image's provider: one row with its name, as a picker Uri answers. */
    class PickedImages : ContentProvider() {
        /**
         * Returning true tells the framework that the provider loaded.
         */
        override fun onCreate() = true
        /**
         * Every argument is ignored, so any Uri under the authority gets the same single row
         * naming "door.jpg".
         */
        override fun query(uri: Uri, columns: Array<out String>?, where: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("door.jpg")) }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 0
        /**
         * Every Uri reports image/jpeg, whatever its path.
         */
        override fun getType(uri: Uri) = "image/jpeg"
    }

    @Test
    fun aPickedPhotoAskedWithACropGoesToTheCrop() {
        Robolectric.setupContentProvider(PickedImages::class.java, "picked")
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val helper = PhotoHelper()
        val results = mutableListOf<Uri>()
        helper.bind(controller.get(), object : PhotoResultListener {
            override fun onSuccess(uri: Uri) { results += uri }
            // Rethrowing turns any reported failure into a test failure instead of a silent one.
            override fun onFail(e: Exception) = throw e
        })
        val activity = controller.start().resume().get()

        helper.startSelectActivityForResultWithCrop(CropConfig(1, 1, 300, 300))
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        // receiveResult routes the result to whichever request started this exact intent.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picked/1")))

        // The pick alone must not report success, because a crop was asked for.
        assertEquals(emptyList<Uri>(), results)
        assertEquals("com.android.camera.action.CROP", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
