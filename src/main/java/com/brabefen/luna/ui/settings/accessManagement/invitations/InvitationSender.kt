/*
 * Sends one invitee's access invitations to doorbells, locks, window actuator systems and alarm
 * hubs for InvitationsViewModel, then reports one outcome through the view model's resultLiveData.
 * invoke first refuses a self-invite and drops invitations whose access level is NONE or whose
 * device is of another kind. It then handles the remaining invitations one at a time, logging an
 * analytics event and calling the repository that matches the device. A failure on one device is
 * stored as an (invitation, error) pair and the loop moves on to the next invitation. After every
 * call a house sync runs, and the stored failures decide whether a Failure or a Success is posted.
 */
package com.brabefen.luna.ui.settings.accessManagement.invitations

import android.app.Application
import com.brabefen.luna.analytics.LunaEvent
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.database.DatabaseSyncProxy
import com.brabefen.luna.model.User
import com.brabefen.luna.ui.settings.accessManagement.invitations.InvitationsViewModel.Companion.logger
import com.brabefen.luna.ui.settings.accessManagement.invitations.InvitationsViewModel.Invitation
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.BasicOperationResult
import com.brabefen.luna.utils.SimpleErrorResponseCode
import com.brabefen.luna.utils.SimpleOperationErrorResultFactory
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.quabevan.model.manageduser.AccessLevel
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiResponse
import com.quabevan.network.ApiSuccessResponse
import com.quabevan.util.orDefault
import kotlinx.coroutines.rx2.await
import retrofit2.HttpException

/**
 * Holds the invitee, the command that carries the invitations and the full name, and the house to
 * sync. The view model supplies the repositories, resultLiveData and the access-level mapping.
 */
internal class InvitationSender(
    private val inviteeId: String,
    private val viewModel: InvitationsViewModel,
    private val command: InvitationsViewModel.InvitationsCommand,
    private val houseId: String
) {

    /**
     * Each repository call is a suspending call and is awaited in turn, so invitations go out one
     * after another, never at the same time. Apart from the two early returns, a call that
     * finishes normally posts exactly once, after the house sync.
     */
    suspend operator fun invoke() {
        // Throws NullPointerException if no user is signed in. The current user is needed to
        // detect a self-invite.
        val loggedInUser = User.currentUser()!!

        // The invitee id is checked both as a plain user id and in the "phone:" plus phone number
        // form. Example: a user whose phone number is X and who is invited as "phone:X" is refused
        // here.
        if (inviteeId == loggedInUser.userID || inviteeId == "phone:" + loggedInUser.phoneNumber) {
            logger.warn("Attempting to invite self")
            viewModel.resultLiveData.postValue(ViewModelResult.Failure.Factory.forEvent<Any>("Attempting to invite self", 3))
            return
        }

        // Only invitations with a level other than NONE on a supported device kind are kept. The
        // final all-failed check compares against this filtered list, not against
        // command.invitations.
        val itemsToInvite = command.invitations.filter {
            it.isDoorbellOrLockInvite() || it.isWindowActuatorInvite() || it.isAlarmHubInvite()
        }

        // Reached when the command has no invitations or when every one was filtered out, for
        // example when all are set to NONE.
        if (itemsToInvite.isEmpty()) {
            logger.warn("No valid invitations found")
            viewModel.resultLiveData.postValue(ViewModelResult.Failure.Factory.forEvent<Any>("No valid invitations found", 1))
            return
        }

        // Each handled invitation adds at most one entry, because every branch records either a
        // rejection or a single failed call.
        val failures = mutableListOf<Pair<Invitation, Throwable>>()
        val fullName = command.fullName
        itemsToInvite.forEach { invitation ->
            invitation.logInviteEvent()
            when (invitation.aaeDevice.deviceType) {
                AAEDeviceType.DOORBELL -> {
                    // Only OWNER invitations are sent to a doorbell. Any other level is recorded
                    // as a failure without a network call.
                    if (invitation.accessLevel == AccessLevel.OWNER) {
                        val result = viewModel.doorbellRepository.addUserToDoorbell(
                            fullName,
                            inviteeId,
                            invitation.aaeDevice.id
                        ).toOperationResult()
                        // A non-null errorCode marks a failed response. The message is given to
                        // orDefault as the fallback for the recorded error.
                        result.errorCode?.let { errorCode ->
                            val message = "Failed to invite user to doorbell (errorCode=$errorCode)"
                            logger.warn(message, result.error)
                            failures += (invitation to result.error.orDefault(message))
                        }
                        result.data?.let {
                            logger.info("Invitation to doorbell sent successfully")
                        }
                    } else {
                        logger.error("Cannot add a GUEST to a Doorbell.")
                        failures += (invitation to IllegalStateException("Cannot add a GUEST to a Doorbell."))
                    }
                    Unit
                }
                AAEDeviceType.LOCK -> {
                    // Any existing access is removed before the user is invited again
                    val frontendEntityId = invitation.aaeDevice.id
                    // The removal result only changes what is logged. The invite goes ahead
                    // whether or not the user already had access to this lock, so inviting again
                    // replaces the old access.
                    val removedResource = viewModel.lockRepository.removeUserFromLock(inviteeId, frontendEntityId)
                    if (!removedResource) {
                        logger.warn("Could not remove user from a lock")
                    } else {
                        logger.debug("User removed from lock successfully")
                    }
                    // A rule means temporary or recurring access and goes to
                    // createRuleForLockUser. also returns the non-null rule, so the run block
                    // below never runs after this path, even when this path fails. With no rule,
                    // the expression is null and run adds the user with the mapped access level
                    // instead.
                    invitation.rule?.also { rule ->
                        val result = viewModel.lockRepository.createRuleForLockUser(fullName,
                            inviteeId, invitation.aaeDevice.id, rule
                        ).toOperationResult()
                        result.errorCode?.let { errorCode ->
                            val message = "Failed to invite user with temporary or recurring access for lock (errorCode=$errorCode)"
                            logger.warn(message, result.error)
                            failures += (invitation to result.error.orDefault(message))
                        }
                        result.data?.let {
                            logger.info("Invitation for temporary or recurring access to lock sent successfully")
                        }
                    } ?: run {
                        val result = viewModel.lockRepository
                            .addUserToLock(
                                fullName, inviteeId,
                                invitation.aaeDevice.id,
                                viewModel.accessLevelOf(invitation.accessLevel).level
                            )
                            .toOperationResult()
                        result.errorCode?.let { errorCode ->
                            val message = "Failed to invite user to lock (errorCode=$errorCode)"
                            logger.warn(message, result.error)
                            failures += (invitation to result.error.orDefault(message))
                        }
                        result.data?.let {
                            logger.info("Invitation to lock sent successfully")
                        }
                    }
                    Unit
                }
                AAEDeviceType.WINDOW_ACTUATOR_SYSTEM -> {
                    // Follows the same remove-then-invite order as locks. Here the rule is passed
                    // through as is, null or not, and the repository answers with an AuResult
                    // instead of an ApiResponse.
                    viewModel.windowActuatorSystemRepository.also { windowSystemRepo ->
                        // Any existing access is removed before the user is invited again
                        val frontEndEntityId = invitation.aaeDevice.id
                        val removedResource = windowSystemRepo.removeUserFromWindowSystem(frontEndEntityId, inviteeId)
                        if (!removedResource) {
                            logger.warn("Could not remove user from a window system")
                        } else {
                            logger.debug("User removed from window system successfully")
                        }
                        val result = windowSystemRepo.inviteUserToWindowSystem(
                            frontEndEntityId,
                            invitation.rule,
                            inviteeId,
                            fullName,
                            viewModel.accessLevelOf(invitation.accessLevel).level
                        )
                        try {
                            when (result) {
                                is AuResult.Success -> {
                                    logger.info("Invitation to window system sent successfully")
                                }
                                is AuResult.Failure -> {
                                    // The failure is wrapped in a ViewModelException so the
                                    // message can read an HTTP status from its cause. When the
                                    // cause is not an HttpException, the errorCode shows as null.
                                    val error = ViewModelException(
                                        OperationType.EVENT,
                                        result.error,
                                        DefaultSupplementalErrorCodeMapper(result.error),
                                        null
                                    )
                                    val message = "Failed to invite user to window system (errorCode=${
                                        (error.cause as? HttpException)?.code()
                                    })"
                                    logger.warn(message, error)
                                    failures += (invitation to error.orDefault(message))
                                }
                            }
                        } catch (exception: Exception) {
                            val error = ViewModelException(
                                OperationType.EVENT,
                                exception,
                                DefaultSupplementalErrorCodeMapper(exception),
                                null
                            )
                            val message = "Failed to invite user to window system (errorCode=${
                                (error.cause as? HttpException)?.code()
                            })"
                            logger.warn(message, error)
                            failures += (invitation to error.orDefault(message))
                        }
                        Unit
                    }
                }
                AAEDeviceType.ALARM_HUB -> {
                    // Unlike locks and window systems, no earlier access is removed before an
                    // alarm hub invite. The rule, the security area and the hub's timezone data
                    // are sent with the request.
                    viewModel.alarmRepository.also { alarmRepo ->
                        val result = alarmRepo.inviteUserToAlarmHub(
                            inviteeId, fullName,
                            invitation.aaeDevice.id, viewModel.accessLevelOf(invitation.accessLevel).level,
                            invitation.rule, invitation.alarmSecurityArea, invitation.aaeDevice.asAlarmHub.timezoneData
                        )
                        try {
                            when (result) {
                                is AuResult.Success -> {
                                    logger.info("Invitation to alarm sent successfully ${result.value}")
                                }
                                is AuResult.Failure -> {
                                    val error = ViewModelException(
                                        OperationType.EVENT,
                                        result.error,
                                        DefaultSupplementalErrorCodeMapper(result.error),
                                        null
                                    )
                                    val message = "Failed to invite user to Alarm (errorCode=${
                                        (error.cause as? HttpException)?.code()
                                    })"
                                    logger.warn(message, error)
                                    failures += (invitation to error.orDefault(message))
                                }
                            }
                        } catch (exception: Exception) {
                            val error = ViewModelException(
                                OperationType.EVENT,
                                exception,
                                DefaultSupplementalErrorCodeMapper(exception),
                                null
                            )
                            val message = "Failed to invite user to Alarm (errorCode=${
                                (error.cause as? HttpException)?.code()
                            })"
                            logger.warn(message, error)
                            failures += (invitation to error.orDefault(message))
                        }
                    }
                }
                else -> {
                    // Reached only if a filtered invitation has some other deviceType. The throw
                    // ends invoke before the sync and before any result is posted.
                    throw IllegalStateException("Already checked above...This should never happen at this point")
                }
            }
        }
        // The house is synced once, after every invitation call, whatever their outcomes. await
        // suspends until the Rx sync completes. A sync failure is only logged and does not change
        // the result posted below.
        try {
            DatabaseSyncProxy.performHouseSync(viewModel.getApplication<Application>(),
                houseId, true).await()
        } catch (throwable: Throwable) {
            logger.error("Failed to performHouseSync", throwable)
        }
        //If all failed, we want to post a failed result
        if (failures.size == itemsToInvite.size) {
            logger.warn("Failed all invitations")
            viewModel.resultLiveData
                .postValue(ViewModelResult.Failure.Factory.forEvent<Any>("Failed all invitations", 5, failures))
        } else {
            logger.info("Finished invitations${if (failures.isNotEmpty()) " with errors" else ""}")
            viewModel.resultLiveData
                .postValue(ViewModelResult.Success.Factory.forEvent((InvitationsViewModel.InvitationResult(failures))))
        }
    }

    // Empty and error responses go through the error result factory, successful ones carry their body
    private fun <T> ApiResponse<T>.toOperationResult(): BasicOperationResult<T, SimpleErrorResponseCode, Throwable> {
        // Callers read errorCode for failure and data for success. An empty or error response goes
        // through the factory, and a success puts its body in data.
        val errorResultFactory = SimpleOperationErrorResultFactory<T>()
        return when (this) {
            is ApiEmptyResponse -> errorResultFactory(this)
            is ApiSuccessResponse -> BasicOperationResult(body)
            is ApiErrorResponse -> errorResultFactory(this)
        }
    }

    /**
     * Each check excludes AccessLevel.NONE, so a NONE invitation is never sent and never counted
     * in itemsToInvite.
     */
    private fun Invitation.isDoorbellOrLockInvite(): Boolean = accessLevel != AccessLevel.NONE && (aaeDevice.isDoorbell || aaeDevice.isLock)
    private fun Invitation.isWindowActuatorInvite(): Boolean = accessLevel != AccessLevel.NONE && aaeDevice.isWindowActuatorSystem
    private fun Invitation.isAlarmHubInvite(): Boolean = accessLevel != AccessLevel.NONE && aaeDevice.isAlarmHub

    /**
     * Runs before the repository call, so the event is recorded even for invitations that then
     * fail.
     */
    private fun Invitation.logInviteEvent() {
        val accessLevel = accessLevel.toString()
        // An invitation with no rule is reported as "always". Otherwise the rule type's string is
        // lower-cased, so a type printing as ABC becomes "abc".
        val accessType = rule?.type?.toString()?.lowercase() ?: "always"
        LunaEvent("invite")
            .putMethod("Invite Flow")
            .putCustomAttribute("Access Level", accessLevel)
            .putCustomAttribute("Access Type", accessType).logThis()
    }
}
