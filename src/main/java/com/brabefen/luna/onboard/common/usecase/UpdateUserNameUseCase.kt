/*
 * Updates the user's first and last name through UserSettingRepository and folds the outcome into
 * AuResult<Unit>. On a confirmed update, it copies the names into the in-memory current user and
 * then starts a sync of the current-user table.
 */
package com.brabefen.luna.onboard.common.usecase

import android.app.Application

import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.AuResult

import javax.inject.Inject

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UpdateUserNameUseCase @Inject constructor(
    private val userSettingRepository: UserSettingRepository,
    val application: Application,
){

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(UpdateUserNameUseCase::class.simpleName)
    }

    suspend operator fun invoke(firstName: String?, lastName: String?): AuResult<Unit> {
        // Both names must be non-null and non-empty, and a missing one fails before the repository
        // is called; a whitespace-only name such as " " still passes.
        if (firstName.isNullOrEmpty() || lastName.isNullOrEmpty()) {
            return AuResult.Failure(Error("FirstName and LastName is all empty"))
        }

        return when(val updateNameResult = userSettingRepository.updateUserName(firstName, lastName)) {
            is AuResult.Success -> {
                // The repository's Success carries a Boolean, and false is treated as a failure
                // with a generic Error.
                if (updateNameResult.value) {
                    LOG.debug("Successfully changed the user's name")
                    // If there is no current user, the local copy is skipped without error, but
                    // the sync below still runs.
                    User.currentUser()?.firstName = firstName
                    User.currentUser()?.lastName = lastName

                    DatabaseSyncProxy.performSync(application, DatabaseSyncService.SYNC_TABLES.CURRENT_USER)

                    AuResult.Success(Unit)
                } else {
                    LOG.error("Failed to change user's name")
                    AuResult.Failure(Error("Update user name failed with unknown reason"))
                }
            }
            is AuResult.Failure -> {
                LOG.error("Error updating user name: ${updateNameResult.error}")
                // The repository's error is forwarded unchanged.
                AuResult.Failure(updateNameResult.error)
            }
        }
    }
}
