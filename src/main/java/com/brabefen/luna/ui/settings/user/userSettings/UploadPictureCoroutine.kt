/*
 * Uploads a new profile picture for the current user and reports the result through the view
 * model's result LiveData. The Rx source returned by updatePicture is awaited inside the
 * coroutine. On success the success state is posted first, and then a sync of the current-user
 * table is started through the sync proxy. Any exception is caught and posted as the same upload
 * failure.
 */
package com.brabefen.luna.ui.settings.user.userSettings

import android.content.Context
import android.net.Uri

import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.model.User
import com.brabefen.luna.utils.viewmodel.ViewModelResult

import kotlinx.coroutines.rx2.await

class UploadPictureCoroutine (
    private val context: Context,
    private val uri: Uri,
    private val model: UserSettingViewModel
) {

    suspend operator fun invoke() {
        try {
            // A null current user, a null source or a null result all leave updated null and fall
            // through to the failure path.
            val updated = User.currentUser()?.updatePicture(context, uri)?.await()
            if (updated != null) {
                UserSettingViewModel.logger.debug("Successfully updated profile picture.")
                val uriString = uri.toString()
                model.result.postValue(ViewModelResult.Success.Factory.forEvent(UserSettingViewModel.ViewState.UploadPictureSuccess(uriString)))
                // Only a non-null result from performSync returns early. Otherwise a failure is
                // posted after the success already went out, so observers can receive both.
                if (DatabaseSyncProxy.performSync(model.getApplication(), DatabaseSyncService.SYNC_TABLES.CURRENT_USER) != null) return
            }
            UserSettingViewModel.logger.error("Error updating profile picture")
            model.result.postValue(
                    ViewModelResult.Failure.Factory.forEvent(
                            "upload photo error",
                            exception = UserSettingViewModel.UserSettingException.UPLOAD_PHOTO_ERROR
                    )
            )
        } catch (e: Exception) {
            UserSettingViewModel.logger.error("Error updating profile picture: $e")
            model.result.postValue(
                    ViewModelResult.Failure.Factory.forEvent(
                            "upload photo error",
                            exception = UserSettingViewModel.UserSettingException.UPLOAD_PHOTO_ERROR
                    )
            )
        }
    }
}
