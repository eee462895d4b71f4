/*
 * Takes a photo with the camera or picks an image, optionally passes it to a crop activity, and
 * reports a final Uri or an exception to a PhotoResultListener. A host first calls one of the bind
 * overloads, then a start method, and forwards its onActivityResult and save and restore state
 * callbacks here. Camera, pick and crop launches use request codes 660, 661 and 662; when the
 * system photo picker is available, picking goes through a registered launcher instead. The camera
 * file path and the crop output Uri live in the companion object, so every instance shares them.
 */
package com.brabefen.luna.utils.photo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.VisibleForTesting
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brabefen.luna.utils.BrabeFenDateFormat
import java.io.File
import org.joda.time.DateTime

class PhotoHelper {
    /**
     * Set by each start method and read when a result arrives to decide whether to crop; it is
     * saved and restored with the instance state so a recreated host still crops.
     */
    private var needCrop = false
    /**
     * Config from the last WithCrop start; a crop launches only when this is non-null, so needCrop
     * with no config ends with no listener call at all.
     */
    private var cropConfig: CropConfig? = null
    /**
     * Both lateinit fields are set only by bind, so calling a start method or onActivityResult
     * before bind throws UninitializedPropertyAccessException.
     */
    private lateinit var mListener: PhotoResultListener
    private lateinit var mPhotoWrapper: PhotoWrapper
    private var photoPickerAvailable = false
    /**
     * Non-null only when bind found the photo picker available; launchSelectIntent then uses it in
     * place of ACTION_PICK.
     */
    private var pickLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null

    companion object {
        /**
         * Absolute path of the file the camera is told to write, set by launchCameraIntent and
         * read back when result 660 arrives.
         */
        var cameraPath = ""
        /**
         * File Uri the crop activity is told to write, set by launchCrop and read back when result
         * 662 arrives.
         */
        var outUri: Uri? = null

        fun isPhotoPickerAvailable(context: Context): Boolean {
            return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)
        }

        /**
         * A null uri, which the picker contract returns when the user dismisses the picker, is
         * reported through onFail.
         */
        private fun deliverPickerResult(listener: PhotoResultListener, uri: Uri?) {
            if (uri != null) {
                listener.onSuccess(uri)
            } else {
                listener.onFail(IllegalArgumentException("uri is null"))
            }
        }

        private fun deliverActivityResult(listener: PhotoResultListener, uri: Uri?) {
            if (uri != null) {
                listener.onSuccess(uri)
            } else {
                listener.onFail(IllegalArgumentException("uri is null"))
            }
        }
    }

    /**
     * Lets tests preset the crop output Uri that result 662 reads.
     */
    @VisibleForTesting
    fun setOutUri(saveUri: Uri?) {
        outUri = saveUri
    }

    /**
     * Binds this helper to a fragment; results are delivered to [listener].
     * @param fragment the fragment that starts the photo activities
     */
    fun bind(fragment: Fragment, listener: PhotoResultListener) {
        // Checked on each bind, so the bound context alone decides whether a picker launcher is
        // registered.
        photoPickerAvailable = isPhotoPickerAvailable(fragment.requireContext())
        this.mPhotoWrapper = FragmentPhotoWrapper(fragment)
        this.mListener = listener

        // AndroidX requires registerForActivityResult before the owner is started, so bind must
        // run early in the host lifecycle.
        if (photoPickerAvailable) {
            // Picker results never pass through onActivityResult, so a picked image goes to the
            // crop here when one was asked for, and otherwise straight to the listener.
            pickLauncher = fragment.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                if (uri != null && needCrop) cropConfig?.let { launchCrop(mPhotoWrapper, uri, it) } else deliverPickerResult(listener, uri)
            }
        }
    }

    /**
     * Binds this helper to an activity; results are delivered to [listener].
     * @param activity the activity that starts the photo activities
     */
    fun bind(activity: FragmentActivity, listener: PhotoResultListener) {
        this.photoPickerAvailable = isPhotoPickerAvailable(context = activity)
        this.mPhotoWrapper = ActivityPhotoWrapper(activity)
        this.mListener = listener

        if (photoPickerAvailable) {
            // The callback reads needCrop and cropConfig when the result arrives, not at bind
            // time, so a later WithCrop start still takes effect.
            pickLauncher = activity.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                if (uri != null && needCrop) cropConfig?.let { launchCrop(mPhotoWrapper, uri, it) } else deliverActivityResult(listener, uri)
            }
        }
    }

    /**
     * Clearing needCrop makes any config left from an earlier crop request irrelevant for this
     * result.
     */
    fun startCameraActivityForResult() {
        needCrop = false
        launchCameraIntent(mPhotoWrapper)
    }

    fun startCameraActivityForResultWithCrop(cropConfig: CropConfig) {
        this.needCrop = true
        this.cropConfig = cropConfig
        launchCameraIntent(mPhotoWrapper)
    }

    fun startSelectActivityForResult() {
        needCrop = false
        launchSelectIntent(mPhotoWrapper)
    }

    fun startSelectActivityForResultWithCrop(cropConfig: CropConfig) {
        this.needCrop = true
        this.cropConfig = cropConfig
        launchSelectIntent(mPhotoWrapper)
    }

    /**
     * Handles the results of the camera, picture selection and crop activities.
     *
     * @param requestCode: request code
     * @param resultCode: result
     * @param data: Intent
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any non-OK result, such as a cancelled camera or crop, goes to onFail whatever the
        // request code; an OK result with another code is ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // take picture
                660 -> {
                    // The camera returns no data here; the photo is in the file at cameraPath,
                    // written through the EXTRA_OUTPUT Uri.
                    val uri = getCameraPhotoUri(mPhotoWrapper)
                    if (uri != null) {
                        if (this.needCrop) {
                            cropConfig?.let {
                                launchCrop(mPhotoWrapper, uri, it)
                            }
                        } else {
                            mListener.onSuccess(uri)
                        }
                    } else {
                        mListener.onFail(IllegalArgumentException("take picture failed"))
                    }
                }
                // select picture
                661 -> {
                    // ACTION_PICK returns the chosen image as the Intent's data; a missing Intent
                    // or data counts as failure.
                    if (data != null && data.data != null) {
                        val uri = data.data!!

                        if (this.needCrop) {
                            cropConfig?.let {
                                launchCrop(mPhotoWrapper, uri, it)
                            }
                        } else {
                            mListener.onSuccess(uri)
                        }
                    } else {
                        mListener.onFail(IllegalArgumentException("select picture failed"))
                    }
                }
                // crop picture
                662 -> {
                    // The crop result is not read from data; outUri, set in launchCrop or restored
                    // from state, names the output file.
                    val uri = getCropOutputUri(mPhotoWrapper, outUri)
                    if (uri != null) {
                        mListener.onSuccess(uri)
                    } else {
                        mListener.onFail(IllegalArgumentException("crop picture failed"))
                    }
                }
            }
        } else {
            mListener.onFail(IllegalArgumentException("select picture failed"))
        }
    }

    /**
     * Call from the host's state saving so a pending camera or crop result can still be resolved
     * after the host is recreated.
     */
    fun onSaveInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // Blank values are not written, so on restore those fields keep whatever they already
            // hold.
            if (cameraPath.isNotBlank()) {
                it.putString("takenPictureUri", cameraPath)
            }

            if (outUri?.toString()?.isNotBlank() == true) {
                it.putString("cropPictureUri", outUri.toString())
            }

            it.putBoolean("needCrop", this.needCrop)
            this.cropConfig?.let { config ->
                it.putParcelable("cropConfig", config)
            }
        }
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            // Each key is read only if present, and the two strings were only written when
            // non-blank.
            if (it.containsKey("takenPictureUri")) {
                cameraPath = it.getString("takenPictureUri")!!
            }

            if (it.containsKey("cropPictureUri")) {
                val uriString = it.getString("cropPictureUri")!!
                outUri = Uri.parse(uriString)
            }

            if (it.containsKey("needCrop")) {
                this.needCrop = it.getBoolean("needCrop")
            }

            if (it.containsKey("cropConfig")) {
                this.cropConfig = it.getParcelable("cropConfig")
            }
        }
    }

    /**
     * From Android Q on, the camera file is given as a Uri from the wrapper's getUriForFile;
     * earlier versions get a plain file Uri for the same path.
     */
    private fun getCameraPhotoUri(photoWrapper: PhotoWrapper): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            photoWrapper.getUriForFile("com.august.gateman.fileprovider.photo", File(cameraPath))
        } else {
            Uri.fromFile(File(cameraPath))
        }
    }

    /**
     * Only a file-scheme outUri on Q and later is converted; any other Uri is returned unchanged,
     * and a null one makes result 662 fail.
     */
    private fun getCropOutputUri(photoWrapper: PhotoWrapper, outUri: Uri?): Uri? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && outUri != null && outUri.scheme == "file") {
            photoWrapper.getUriForFile("com.august.gateman.fileprovider.photo", outUri.toFile())
        } else {
            outUri
        }
    }

    /**
     * With EXTRA_OUTPUT set, the camera writes the full image to that Uri; the result Intent is
     * not used.
     */
    private fun launchCameraIntent(photoWrapper: PhotoWrapper) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
        // The name is "user_photo_", a timestamp from BrabeFenDateFormat and ".jpg", inside the
        // wrapper's directory.
        val file = File(photoWrapper.absoluteFilePath, buildPhotoFileName())
        // Stored before launching so result 660, even after a state restore, can rebuild the Uri
        // for this same file.
        cameraPath = file.absolutePath

        // Read and write grants let the camera app write to the Uri passed as EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        intent.putExtra(
            MediaStore.EXTRA_OUTPUT, photoWrapper.getUriForFile("com.august.gateman.fileprovider.photo", file)
        )

        photoWrapper.startActivityForResult(intent, 660)
    }

    private fun launchCrop(photoWrapper: PhotoWrapper, uri: Uri, cropConfig: CropConfig) {
        var contentUri = uri
        // The crop intent's data must come from getUriForFile, so a file Uri, as the camera gives
        // below Q, is converted first.
        if (uri.scheme == "file") {
            contentUri = photoWrapper.getUriForFile("com.august.gateman.fileprovider.photo", uri.toFile())
        }
        // The source is queried for its display name; a null cursor means no crop is started.
        val cursor = photoWrapper.queryForFile(contentUri)
        if (cursor != null) {
            cursor.use {
            cursor.moveToFirst()

            val intent = Intent("com.android.camera.action.CROP")
            // A missing DISPLAY_NAME column falls back to column 0, whatever that column holds.
            val displayNameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // For a display name "IMG_1.jpg" the output name is "user_crop_", the timestamp, then
            // "IMG_1.jpg".
            val fileName = buildCropFileName(
                cursor.getString(
                    if (displayNameColumn < 0) 0 else displayNameColumn
                )
            )

            // The output is a file Uri in the wrapper's directory, kept in the companion so result
            // 662 can find it.
            outUri = Uri.fromFile(
                File(photoWrapper.absoluteFilePath, fileName)
            )

            // The crop app must be allowed to write to outUri before it is launched.
            photoWrapper.grantUriPermission(outUri)

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            intent.putExtra("noFaceDetection", true)
            // The data is the converted Uri, but the MIME type is looked up on the Uri as it was
            // passed in.
            intent.setDataAndType(contentUri, photoWrapper.getContentResolverType(uri))
            intent.putExtra("crop", "true")
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri)
            intent.putExtra("outputFormat", "JPEG")

            var aspectX = cropConfig.aspectX
            var aspectY = cropConfig.aspectY
            // Aspect extras are sent only when both values are non-zero, so CropConfig(aspectX =
            // 1, aspectY = 0) leaves the aspect free.
            if (!(aspectX == 0 || aspectY == 0)) {
                // Equal aspect values are nudged apart on HUAWEI devices
                if (aspectX == aspectY && Build.MANUFACTURER == "HUAWEI") {
                    aspectX = 9998
                    aspectY = 9999
                }
                intent.putExtra("aspectX", aspectX)
                intent.putExtra("aspectY", aspectY)
            }
            // Output size follows the same rule: CropConfig(1, 1, 300, 300) sends outputX and
            // outputY of 300, while any zero leaves the size unset.
            if (cropConfig.outputX != 0 && cropConfig.outputY != 0) {
                intent.putExtra("outputX", cropConfig.outputX)
                intent.putExtra("outputY", cropConfig.outputY)
            }
            // With return-data false and EXTRA_OUTPUT set, the crop activity is asked to write to
            // outUri instead of returning a bitmap in the Intent.
            intent.putExtra("return-data", false)

            // Its result reaches onActivityResult as request 662.
            photoWrapper.startActivityForResult(
                intent, 662
            )
            }
        } else {
            // When the query returns null, no crop starts and the listener is told of the failure.
            mListener.onFail(IllegalArgumentException("crop picture failed"))
        }
    }

    /**
     * File(displayName).name keeps only the last path segment of the display name.
     */
    private fun buildCropFileName(displayName: String): String {
        return "user_crop_" + BrabeFenDateFormat.getFileFormat(DateTime()) + File(displayName).name
    }

    private fun buildPhotoFileName(): String {
        return "user_photo_" + BrabeFenDateFormat.getFileFormat(DateTime()) + ".jpg"
    }

    /**
     * Picker results go to the callback registered in bind and never to onActivityResult;
     * ACTION_PICK results arrive there as request 661.
     */
    private fun launchSelectIntent(photoWrapper: PhotoWrapper) {
        if (pickLauncher != null) {
            pickLauncher!!.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        } else {
            val intent = Intent()
            intent.action = Intent.ACTION_PICK
            intent.type = "image/*"
            photoWrapper.startActivityForResult(intent, 661)
        }
    }
}
