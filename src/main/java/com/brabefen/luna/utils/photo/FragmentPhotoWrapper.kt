/*
 * Adapts a Fragment to PhotoWrapper: paths, Uri conversion, permission grants and content queries
 * go to an ActivityPhotoWrapper built on the fragment's activity, while launches go through the
 * fragment itself so their results come back to the fragment's onActivityResult.
 */
package com.brabefen.luna.utils.photo

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import java.io.File

/*
 * Delegates to an ActivityPhotoWrapper of the fragment's activity, but starts activities from the fragment
 */
class FragmentPhotoWrapper(private val mFragment: Fragment) : PhotoWrapper {
    /**
     * Created during construction with requireActivity, which throws if the fragment is not yet
     * attached, so build this wrapper only after attachment.
     */
    private val activityWrapper = ActivityPhotoWrapper(mFragment.requireActivity())
    override val absoluteFilePath: String?
        get() = activityWrapper.absoluteFilePath

    override fun getContentResolverType(uri: Uri) = activityWrapper.getContentResolverType(uri)

    override fun getUriForFile(authority: String, file: File): Uri =
        activityWrapper.getUriForFile(authority, file)

    override fun grantUriPermission(outUri: Uri?) = activityWrapper.grantUriPermission(outUri)

    override fun queryForFile(fileUri: Uri) = activityWrapper.queryForFile(fileUri)

    override fun startActivityForResult(intent: Intent, requestCode: Int) =
        mFragment.startActivityForResult(intent, requestCode)
}
