/*
 * Changes a managed user's access on a lock and keeps the cloud rules and the credentials stored
 * on the lock in step. replaceAccessRule works only through the cloud API: it takes the user out
 * of rules and off the lock, then adds them back either under the new rule or as a GUEST.
 * deleteCredentialsForUser runs each per-type delete method in turn and reports the first failure
 * in a fixed order. updateGuestSchedule runs the cloud replacement and, on RTC locks,
 * updateUserCredentialsSchedule at the same time. Lock-side changes go through executors or
 * EntryCodeSequenceDriverV2, each given a PreferConnect transport built on the shared
 * lockConnection.
 */
package com.brabefen.luna.ui.settings.accessManagement

import com.brabefen.luna.Injector
import com.brabefen.luna.ble2.ManagedLockConnection
import com.brabefen.luna.constants.UserAccessLevel
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.credential.schedule.ScheduleCredential
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.system.credential.core.CoreExecutor
import com.brabefen.luna.system.credential.core.ExecutorType
import com.brabefen.luna.system.credential.core.ScheduleCoreExecutor
import com.brabefen.luna.system.credential.entrycode.EntryCodeSequenceDriverV2
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import com.quabevan.network.ApiEmptyResponse
import com.quabevan.network.ApiErrorResponse
import com.quabevan.network.ApiSuccessResponse
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.awaitSingleOrNull
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * This class manage the rule update behaviors when an administrator update the access
 * schedule rules of a managed user.
 */
class AccessSaveManager (
    private val mBrabeFenAPIClient: BrabeFenAPIClientWrapper,
    private val lockConnection: ManagedLockConnection
) {
    companion object {
        /**
         * Every log line from this class is tagged with the class's simple name.
         */
        private val logger: Logger = LoggerFactory.getLogger(AccessSaveManager::class.java.simpleName)
    }

    /**
     * Update user access rule.
     *
     * Replace old rule with new rule, in all cloud rule slot.
     *
     * @param lock              Target lock will be used to retrieving capabilities.
     * @param managedUser       The user whose rule is replaced.
     * @param oldRule           The old rule to be removed
     * @param newRule           The new rule to be updated
     *
     */
    suspend fun replaceAccessRule(
        lock: Lock, managedUser: User, oldRule: Rule?, newRule: Rule?
    ) : AuResult<Unit> {
        // The loop walks every rule the lock reports for the user, not only oldRule, so a non-null
        // oldRule removes all of the user's rule memberships. A null oldRule skips rule removal
        // but still removes the user from the lock below.
        if (oldRule != null) {
            // Calls run one after another in the order getRulesForUser returns them. The responses
            // are not inspected here, so the loop carries on to the next rule whatever each call
            // returns.
            for (rule in lock.getRulesForUser(managedUser)) {
                mBrabeFenAPIClient.removeUserFromRule(
                    ruleId = rule.identifier,
                    userId = managedUser.userID
                )
            }
        }

        // Removing the user from the lock must finish before the user is added back below. If the
        // awaited Rx call throws, the method returns Failure at once, and no new rule is created
        // and no GUEST access is added.
        try {
            lock.removeUserFromLock(managedUser).await()
        } catch (e: Exception) {
            logger.error("remove old rule with always fail")
            return AuResult.Failure(e)
        }

        // A non-null newRule creates a rule for the user on the lock. With no new rule, the user
        // is re-added as GUEST. An empty API response counts as a failure on
        // both paths.
        return if (newRule != null) {
            // The rule is created with the user's full name, id and the lock id. The API's three
            // response kinds are mapped onto AuResult, and only ApiSuccessResponse gives Success.
            when (val response = mBrabeFenAPIClient.createRuleForLockUser(
                fullName = managedUser.fullName(),
                userId = managedUser.userID,
                lockId = lock.id,
                rule = newRule
            )) {
                is ApiSuccessResponse -> AuResult.Success(Unit)
                is ApiErrorResponse -> AuResult.Failure(Error(response.error))
                is ApiEmptyResponse -> AuResult.Failure(Error("wrong data"))
            }
        } else {
            // The numeric level of the GUEST access level is sent, not the enum itself.
            when (val response = mBrabeFenAPIClient.addUserToLock(
                fullName = managedUser.fullName(),
                userId = managedUser.userID,
                lockId = lock.id,
                accessLevel = UserAccessLevel.GUEST.level
            )) {
                is ApiSuccessResponse -> AuResult.Success(Unit)
                is ApiErrorResponse -> AuResult.Failure(Error(response.error))
                is ApiEmptyResponse -> AuResult.Failure(Error("fail add for lock"))
            }
        }
    }

    /**
     * Delete all user's credentials on lock
     */
    suspend fun deleteCredentialsForUser(
        lock: Lock, managedUser: User, hideActivityLog: Boolean = false
    ): AuResult<Unit> {
        // Each delete is awaited before the next one starts, and all six run even when an earlier
        // one fails. A failed PIN delete therefore does not stop the RFID, fingerprint, face or
        // palm deletes.
        val deleteKeyPadCode = deleteKeyCode(lock, managedUser, hideActivityLog, CredentialType.PIN)
        // Uses the same method as the keypad code. Only the credential type differs, so the two
        // lookups are separate.
        val deleteInSideCode = deleteKeyCode(lock, managedUser, hideActivityLog, CredentialType.INSIDE_DOOR_PIN)
        val deleteRFID = deleteRFID(lock, managedUser, hideActivityLog)
        val deleteFingerPrint = deleteFingerprint(lock, managedUser, hideActivityLog)
        val deleteFace = deleteFace(lock, managedUser, hideActivityLog)
        val deletePalm = deletePalm(lock, managedUser, hideActivityLog)
        // Failures are reported in this fixed order, and only the first one is returned. For
        // example, if both RFID and face fail, the RFID failure is returned and the face error is
        // dropped.
        if (deleteKeyPadCode is AuResult.Failure) {
            return deleteKeyPadCode
        }
        if (deleteInSideCode is AuResult.Failure) {
            return deleteInSideCode
        }
        if (deleteRFID is AuResult.Failure) {
            return deleteRFID
        }
        if (deleteFingerPrint is AuResult.Failure) {
            return deleteFingerPrint
        }
        if (deleteFace is AuResult.Failure) {
            return deleteFace
        }
        if (deletePalm is AuResult.Failure) {
            return deletePalm
        }
        // This point is reached only when all six results were Success, which includes the cases
        // where a type is unsupported or the user has no credential of that type.
        return AuResult.Success(Unit)
    }

    /**
     * Handles at most one face credential per user. It returns Success when the lock has no face
     * support or the user has no face, and otherwise clears the face through a face executor.
     */
    suspend fun deleteFace(lock: Lock, managedUser: User, hideActivityLog: Boolean): AuResult<Unit> {
        if (!lock.supportsFace()) {
            logger.debug("lock do not support face, no need delete")
            return AuResult.Success(Unit)
        } else {
            logger.debug("try to delete face")
        }

        // awaitSingleOrNull gives null when the Rx source finishes without a value. That case is
        // treated as nothing to delete.
        val credential = lock.getFaceByUser(managedUser).awaitSingleOrNull()
        if (credential == null) {
            return AuResult.Success(Unit)
        } else {
            logger.debug("$managedUser had face, try to delete it ")
        }

        // The executor comes from the app entry point's face factory. It is told to clear this one
        // credential through a PreferConnect transport that wraps the shared lockConnection.
        val executor = Injector.getAppEntryPoint().faceCoreExecutorFactory().create(ExecutorType.ClearCredential(
            credential = credential,
            lock = lock,
            transportMode = TransportMode.Seamless.PreferConnect(lockConnection),
            hideActivityLog = hideActivityLog
        ))
        // Any result that is not a Failure is turned into Success(Unit), and its payload is
        // dropped.
        return when(val result = executor.execute()) {
            is AuResult.Failure -> {
                logger.debug("delete face failure")
                AuResult.Failure(result.error)
            }
            else -> {
                logger.debug("delete face success")
                AuResult.Success(Unit)
            }
        }
    }

    /**
     * Unlike face and RFID, a user can hold several fingerprints. The method builds one clear
     * executor per fingerprint and runs them as a single batch through an executor manager made
     * for this lock.
     */
    suspend fun deleteFingerprint(
        lock: Lock, managedUser: User, hideActivityLog: Boolean
    ): AuResult<Unit> {
        if (!lock.supportsFingerPrint()) {
            logger.debug("lock do not support fingerprint, no need delete")
            return AuResult.Success(Unit)
        } else {
            logger.debug("try to delete fingerprint")
        }
        // An error while fetching the list is returned as Failure instead of being thrown, so
        // deleteCredentialsForUser still goes on to the face and palm deletes.
        val credentialList = try {
            lock.getFingerPrintListByUser(managedUser).await()
        } catch (exception: Exception) {
            return AuResult.Failure(exception)
        }
        // An empty list returns early, before any executor manager is created.
        if (credentialList.isEmpty()) {
            logger.debug("$managedUser doesn't have any fingerprint")
            return AuResult.Success(Unit)
        } else {
            logger.debug("$managedUser had fingerprint list, try to delete them ")
        }

        // A new executor manager is made on each call and is scoped to this lock.
        val executorManager = Injector.getAppEntryPoint().executorManagerFactory().create(lock)
        val executorList = ArrayList<CoreExecutor>()
        for(credential in credentialList) {
            executorList.add(Injector.getAppEntryPoint().fingerprintCoreExecutorFactory().create(
                ExecutorType.ClearCredential(
                    credential = credential,
                    lock = lock,
                    transportMode = TransportMode.Seamless.PreferConnect(lockConnection),
                    hideActivityLog = hideActivityLog
                )
            ))
        }
        // The whole batch yields one result. The match uses Success<*> because the payload type of
        // executeList is not used here.
        val result = executorManager.executeList(executorList)
        return when (result) {
            is AuResult.Success<*> -> {
                logger.debug("delete fingerprint list success")
                AuResult.Success(Unit)
            }
            is AuResult.Failure -> {
                logger.debug("delete fingerprint list failure")
                AuResult.Failure(result.error)
            }
        }
    }

    /**
     * Deletes the single code of the given type for the user. The credential is first marked
     * DELETING, and the driver then sends it together with the original.
     */
    suspend fun deleteKeyCode(
        lock: Lock, managedUser: User, hideActivityLog: Boolean, credentialType: CredentialType
    ): AuResult<Unit> {
        // The method skips only when the lock supports neither entry codes nor inside-door pins. A
        // lock with entry codes but no inside-door pin still looks up INSIDE_DOOR_PIN, which then
        // usually finds nothing and returns Success.
        if (!lock.supportsEntryCodes() && !lock.supportsInsideDoorPinCredentials()) {
            logger.debug("lock do not support $credentialType code, no need delete")
            return AuResult.Success(Unit)
        } else {
            logger.debug("try to delete $credentialType code")
        }

        // The lookup uses both the user and the credentialType, so the PIN and INSIDE_DOOR_PIN
        // calls from deleteCredentialsForUser find different codes.
        val credential = lock.getEntryCode(managedUser, credentialType).awaitSingleOrNull()
        if (credential == null) {
            return AuResult.Success(Unit)
        } else {
            logger.debug("$managedUser with $credentialType had code, try to delete it ")
        }
        // mark credential will be deleted
        val deletingCredential = if (credential.state != EntryCodeState.DELETING) {
            // A copy is made in the DELETING state. A credential that is already DELETING is
            // reused as it is, so a repeated delete does not copy it again.
            Credential.copyCredential(credential, EntryCodeState.DELETING)
        } else {
            credential
        }

        // The driver receives the DELETING target first and the unchanged stored credential as the
        // last argument, with managedUser wrapped as an EntryCodeUser.
        val driverBuilder = EntryCodeSequenceDriverV2.Builder().push(
            deletingCredential,
            lock,
            EntryCodeUser(user = managedUser),
            TransportMode.Seamless.PreferConnect(lockConnection),
            credential
        )
        // hideActivityLog is passed to the driver's execute rather than set on the builder.
        val result = driverBuilder.execute(
            hideActivityLog = hideActivityLog
        )

        // A Failure is returned as the same object, so the error keeps its type. Any other result
        // becomes Success(Unit).
        return when (result) {
            is AuResult.Failure -> {
                logger.debug("delete $credentialType code failure")
                result
            }
            else -> {
                logger.debug("delete $credentialType code success")
                AuResult.Success(Unit)
            }
        }
    }

    /**
     * Follows the same steps as deleteFingerprint, but for palm credentials and through the palm
     * executor factory. The app entry point is fetched once and reused.
     */
    suspend fun deletePalm(
        lock: Lock, managedUser: User, hideActivityLog: Boolean
    ): AuResult<Unit> {
        if (!lock.supportsPalm()) {
            logger.debug("lock do not support palm, no need delete")
            return AuResult.Success(Unit)
        } else {
            logger.debug("try to delete palm")
        }
        // As with fingerprints, a fetch error becomes a returned Failure, so
        // deleteCredentialsForUser can still collect results from the other deletes.
        val credentialList = try {
            lock.getPalmListByUser(managedUser).await()
        } catch (exception: Exception) {
            return AuResult.Failure(exception)
        }
        if (credentialList.isEmpty()) {
            logger.debug("$managedUser doesn't have any palm")
            return AuResult.Success(Unit)
        } else {
            logger.debug("$managedUser had palm list, try to delete them ")
        }

        val appEntryPoint = Injector.getAppEntryPoint()
        val executorManager = appEntryPoint.executorManagerFactory().create(lock)
        val executorList = ArrayList<CoreExecutor>()
        for(credential in credentialList) {
            executorList.add(appEntryPoint.palmCoreExecutorFactory().create(
                ExecutorType.ClearCredential(
                    credential = credential,
                    lock = lock,
                    transportMode = TransportMode.Seamless.PreferConnect(lockConnection),
                    hideActivityLog = hideActivityLog
                )
            ))
        }
        // Every palm's clear executor runs in one batch, and the batch gives a single result.
        val result = executorManager.executeList(executorList)
        return when (result) {
            is AuResult.Success<*> -> {
                logger.debug("delete palm list success")
                AuResult.Success(Unit)
            }
            is AuResult.Failure -> {
                logger.debug("delete palm list failure")
                AuResult.Failure(result.error)
            }
        }
    }

    /**
     * Handles at most one RFID credential per user, in the same way as deleteFace.
     */
    suspend fun deleteRFID(
        lock: Lock, managedUser: User, hideActivityLog: Boolean
    ): AuResult<Unit> {
        if (!lock.supportsRFID()) {
            logger.debug("lock do not support RFID, no need delete")
            return AuResult.Success(Unit)
        } else {
            logger.debug("try to delete RFID")
        }

        // A null result means the user has no RFID on this lock, and that counts as success.
        val credential = lock.getRFIDByUser(managedUser).awaitSingleOrNull()
        if (credential == null) {
            return AuResult.Success(Unit)
        }

        val executor = Injector.getAppEntryPoint().rfidCoreExecutorFactory().create(ExecutorType.ClearCredential(
            credential = credential,
            lock = lock,
            transportMode = TransportMode.Seamless.PreferConnect(lockConnection),
            hideActivityLog = hideActivityLog
        ))
        // Any result that is not a Failure is reported as Success(Unit).
        return when(val result = executor.execute()) {
            is AuResult.Failure -> {
                logger.debug("delete RFID failure")
                AuResult.Failure(result.error)
            }
            else -> {
                logger.debug("delete RFID success")
                AuResult.Success(Unit)
            }
        }
    }

    /**
     * update guest access schedule
     *
     * If the lock is a Real Time lock, change two rule slot will be reached in all two sides: cloud and lock
     * If the lock is Scheduled lock, change is needed only on Cloud side
     *
     * @param lock              Target lock will be used to retrieving capabilities.
     * @param managedUser       The user whose schedule is updated.
     * @param oldRule           The old rule to be removed
     * @param newRule           The new rule to be updated
     *
     */
    suspend fun updateGuestSchedule(
        lock: Lock, managedUser: User,
        oldRule: Rule?, newRule: Rule?
    ): AuResult<Unit> {
        // On a lock with an RTC, the lock's credential schedules change along with the cloud rule.
        // Otherwise only the cloud rule is replaced.
        if (lock.supportsRTC()) {
            // RTC Lock
            return coroutineScope {
                // Both jobs are children of coroutineScope, which returns only after both finish.
                // If either one throws, the other is cancelled and the exception is passed on.
                val creatingCloudRuleSlot = async {
                    replaceAccessRule(lock, managedUser, oldRule, newRule)
                }
                // The second job starts without waiting for the first, so the cloud calls and the
                // lock-side schedule update can run at the same time.
                val creatingRtcRuleSlot = async {
                    updateUserCredentialsSchedule(lock, managedUser, oldRule, newRule)
                }
                val cloudResult = creatingCloudRuleSlot.await()
                // A lock-side failure takes precedence. Otherwise the cloud result is returned as
                // it is. For example, a cloud Failure with a lock Success returns the cloud
                // Failure, and when both fail the lock's failure is returned.
                when (val rtcResult = creatingRtcRuleSlot.await()) {
                    is AuResult.Failure -> rtcResult
                    is AuResult.Success -> cloudResult
                }
            }
        }
        // update cloud rule only
        logger.debug("Do not support real time lock, update access schedule rules")
        // This path is also used when the lock has no RTC. In that case only cloud rules change,
        // and credentials on the lock are untouched.
        return replaceAccessRule(lock, managedUser, oldRule, newRule)
    }

    /**
     * update user credentials access schedule.
     *
     * Lock supporting per user schedule:
     *   this function will change the schedule of all credential belong this user
     *
     * lock without per user schedule support:
     *   the associated pin, pin and inside door pin codes are updated to keep them in sync
     *   with the new schedule
     *
     * @param lock              Target lock will be used to retrieving capabilities.
     * @param managedUser       The user whose schedule is updated.
     * @param oldRule           The old rule to be removed
     * @param newRule           The new rule to be updated
     *
     */
    suspend fun updateUserCredentialsSchedule(
        lock: Lock, managedUser: User,
        oldRule: Rule?, newRule: Rule?
    ) : AuResult<Unit> {
        // Both rules may be null, and each is wrapped as an EntryCodeSchedule either way. The old
        // schedule describes the current state, and the new schedule is the target.
        val oldSchedule = EntryCodeSchedule(rule = oldRule)
        val newSchedule = EntryCodeSchedule(rule = newRule)
        // All credentials on the lock are fetched once, and each branch below filters this one
        // list by type.
        val credentialList = lock.getAllCredentials().await()
        val capabilities = lock.capabilities
        // A lock with no capabilities is treated the same as one without per-user schedules, so it
        // takes the code-only branch.
        if (capabilities == null || !capabilities.supportsSchedulePerUser) {
            // can not scheduled credential in lock
            // only update the pin codes to keep them in sync
            if (!lock.supportsEntryCodes() && !lock.supportsInsideDoorPinCredentials()) {
                // This is the same support check as deleteKeyCode, so other credential types are
                // never touched in this branch.
                return AuResult.Success(Unit)
            }
            // getCredential picks, from the ASSOCIATED_PIN credentials, the one linked to
            // managedUser.
            val associatedPinCredential = lock.getCredential(
                associatedPinUser = managedUser,
                credentials = credentialList.filter {
                    it.type == CredentialType.ASSOCIATED_PIN
                }
            )
            // A copy is given the new schedule and sent with the stored credential as the
            // original. When the user has no such credential, the result counts as Success.
            val associatedPinResult = associatedPinCredential?.let {
                val credential = Credential.copyCredential(it)
                credential.schedule = newSchedule
                EntryCodeSequenceDriverV2.Builder().push(
                    credential,
                    lock,
                    it.user,
                    TransportMode.Seamless.PreferConnect(lockConnection),
                    it
                ).execute()
            } ?: AuResult.Success(Unit)

            // This does the same sync for the PIN type. It runs whether or not the associated pin
            // sync failed.
            val pinCredential = lock.getCredential(
                associatedPinUser = managedUser,
                credentials = credentialList.filter {
                    it.type == CredentialType.PIN
                }
            )
            val pinResult = pinCredential?.let {
                val credential = Credential.copyCredential(it)
                credential.schedule = newSchedule
                EntryCodeSequenceDriverV2.Builder().push(
                    credential,
                    lock,
                    it.user,
                    TransportMode.Seamless.PreferConnect(lockConnection),
                    it
                ).execute()
            } ?: AuResult.Success(Unit)

            // This does the same sync for inside-door pins, again regardless of the earlier
            // results.
            val insideDoorPinCredential = lock.getCredential(
                associatedPinUser = managedUser,
                credentials = credentialList.filter {
                    it.type == CredentialType.INSIDE_DOOR_PIN
                }
            )
            val insideDoorPinResult = insideDoorPinCredential?.let {
                val credential = Credential.copyCredential(it)
                credential.schedule = newSchedule
                EntryCodeSequenceDriverV2.Builder().push(
                    credential,
                    lock,
                    it.user,
                    TransportMode.Seamless.PreferConnect(lockConnection),
                    it
                ).execute()
            } ?: AuResult.Success(Unit)

            // The first failure is chosen in the order associated pin, PIN, then inside-door pin.
            // Later failures are only dropped, not logged.
            return when {
                associatedPinResult is AuResult.Failure -> {
                    logger.error("sync associated pin fail, error info is ", associatedPinResult)
                    associatedPinResult
                }
                pinResult is AuResult.Failure -> {
                    logger.error("sync entry code fail, error info is ", pinResult)
                    pinResult
                }
                insideDoorPinResult is AuResult.Failure -> {
                    logger.error("sync handle code fail, error info is ", insideDoorPinResult)
                    insideDoorPinResult
                }
                else -> AuResult.Success(Unit)
            }
        } else {
            // slotList collects the distinct slot numbers of the user's credentials across all
            // supported types, and the contains checks keep out duplicates. For example, a PIN in
            // slot 3 and an RFID also in slot 3 give the single entry [3].
            val slotList = ArrayList<Int>()
            // Despite its name, this holds the user's PIN-type credential, not the ASSOCIATED_PIN
            // one. Its schedule is updated separately after the slot schedules succeed.
            var associatedPinCredential: Credential? = null
            if (lock.supportsEntryCodes()) {
                val pinCredential = lock.getCredential(
                    associatedPinUser = managedUser,
                    credentials = credentialList.filter {
                        it.type == CredentialType.PIN
                    }
                )
                // slotList is still empty here, so the contains check always passes, and the PIN
                // is recorded whenever one is found.
                if (pinCredential != null && !slotList.contains(pinCredential.slot)) {
                    slotList.add(pinCredential.slot)
                    associatedPinCredential = pinCredential
                }
            }
            // Inside-door pins add only their slot. They get no separate code update later in this
            // branch.
            if (lock.supportsInsideDoorPinCredentials()) {
                val insideDoorPinCredential = lock.getCredential(
                    associatedPinUser = managedUser,
                    credentials = credentialList.filter {
                        it.type == CredentialType.INSIDE_DOOR_PIN
                    }
                )
                if (insideDoorPinCredential != null && !slotList.contains(insideDoorPinCredential.slot)) {
                    slotList.add(insideDoorPinCredential.slot)
                }
            }
            if (lock.supportsRFID()) {
                // getCredentialList may return null, and the safe call treats that the same as an
                // empty list.
                val credentialNullableList = lock.getCredentialList(
                    associatedPinUser = managedUser,
                    credentials = credentialList.filter {
                        it.type == CredentialType.RF
                    }
                )
                credentialNullableList?.forEach {
                    if (!slotList.contains(it.slot)) {
                        slotList.add(it.slot)
                    }
                }
            }
            if (lock.supportsFingerPrint()) {
                val credentialNullableList = lock.getCredentialList(
                    associatedPinUser = managedUser,
                    credentials = credentialList.filter {
                        it.type == CredentialType.FINGER
                    }
                )
                credentialNullableList?.forEach {
                    if (!slotList.contains(it.slot)) {
                        slotList.add(it.slot)
                    }
                }
            }
            if (lock.supportsFace()) {
                val credentialNullableList = lock.getCredentialList(
                    associatedPinUser = managedUser,
                    credentials = credentialList.filter {
                        it.type == CredentialType.FACE
                    }
                )
                credentialNullableList?.forEach {
                    if (!slotList.contains(it.slot)) {
                        slotList.add(it.slot)
                    }
                }
            }
            if (lock.supportsPalm()) {
                val credentialNullableList = lock.getCredentialList(
                    associatedPinUser = managedUser,
                    credentials = credentialList.filter {
                        it.type == CredentialType.PALM
                    }
                )
                credentialNullableList?.forEach {
                    if (!slotList.contains(it.slot)) {
                        slotList.add(it.slot)
                    }
                }
            }
            // The ASSOCIATED_PIN slot is added only when the lock supports associated entry codes.
            if (lock.supportsAssociatedEntryCode()) {
                val pinCredential = lock.getCredential(
                    associatedPinUser = managedUser,
                    credentials = credentialList.filter {
                        it.type == CredentialType.ASSOCIATED_PIN
                    }
                )
                if (pinCredential != null && !slotList.contains(pinCredential.slot)) {
                    slotList.add(pinCredential.slot)
                }
            }

            // can scheduled single user
            val executorManager = Injector.getAppEntryPoint().executorManagerFactory().create(lock)
            // The use case turns the preferred PreferConnect mode into the mode that will actually
            // be used for this lock, and the branch below depends on that result.
            val chooseTransportModeForLockUseCase = Injector.getAppEntryPoint().chooseTransportModeForLockUseCase()
            val result = when (
                chooseTransportModeForLockUseCase.invoke(
                    lock,
                    TransportMode.Seamless.PreferConnect(lockConnection)
                )
            ) {
                is TransportMode.BLEOnly, is TransportMode.BLEWeakReference, is TransportMode.Seamless.PreferBLE -> {
                    // In the BLE modes, one schedule executor is built for each collected slot. An
                    // empty slotList therefore yields an empty batch.
                    val list = ArrayList<ScheduleCoreExecutor>()
                    for(slot in slotList) {
                        // The credential carries the user id, the lock id, the slot and the old
                        // schedule, while the new schedule is passed separately as
                        // entryCodeSchedule.
                        val credential = ScheduleCredential(
                            managedUser.userID,
                            lock.id,
                            slot,
                            null,
                            oldSchedule
                        )
                        list.add(Injector.getAppEntryPoint().scheduleCoreExecutorFactory().create(
                            ExecutorType.LoadIntentCommit.Schedule(
                                scheduleCredential = credential,
                                lock = lock,
                                transportMode = TransportMode.Seamless.PreferConnect(lockConnection),
                                associatedPinUserId = managedUser.userID,
                                credentialSlot = slot,
                                entryCodeSchedule = newSchedule
                            )
                        ))
                    }
                    // The batch result becomes this branch's result. The executors are still built
                    // with a PreferConnect transport, whichever mode was chosen.
                    executorManager.executeList(list)
                }
                is TransportMode.Seamless.PreferConnect, is TransportMode.ConnectOnly -> {
                    // The connect modes build a single executor with -1 in both the credential
                    // slot and credentialSlot. The collected slotList is not used on this path.
                    val credential = ScheduleCredential(
                        managedUser.userID,
                        lock.id,
                        -1,
                        null,
                        oldSchedule
                    )
                    val executor = Injector.getAppEntryPoint().scheduleCoreExecutorFactory().create(
                        ExecutorType.LoadIntentCommit.Schedule(
                            scheduleCredential = credential,
                            lock = lock,
                            transportMode = TransportMode.Seamless.PreferConnect(lockConnection),
                            associatedPinUserId = managedUser.userID,
                            credentialSlot = -1,
                            entryCodeSchedule = newSchedule
                        )
                    )
                    // This single executor runs through the same manager, so both branches give
                    // one AuResult.
                    executorManager.execute(executor)
                }
            }

            // A failed schedule update returns at once, and the PIN's own schedule is then left
            // unchanged.
            if (result is AuResult.Failure) {
                logger.error("Update user schedule list fail due to error ${result.error.message} ")
                return result
            }

            // the pin code also carries the schedule, so update it as well
            if (associatedPinCredential != null) {
                // The copy takes the new schedule, and the stored PIN is passed as the original,
                // in the same way as the code-only branch.
                val credential = Credential.copyCredential(associatedPinCredential)
                credential.schedule = newSchedule
                val pinResult = EntryCodeSequenceDriverV2.Builder().push(
                    credential,
                    lock,
                    associatedPinCredential.user,
                    TransportMode.Seamless.PreferConnect(lockConnection),
                    associatedPinCredential
                ).execute()
                // A failed PIN update is only logged. The method still returns Success, because
                // the per-user schedule itself was applied.
                if (pinResult is AuResult.Failure) {
                    logger.error("update pin-code schedule failed")
                }
            }

            logger.debug("Update Per User Schedule Success")
            return AuResult.Success(Unit)
        }

    }

}
