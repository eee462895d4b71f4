/*
 * Plans how to move a lock's entry-code credential from one state to another. It turns a pair of
 * credentials or states into an ordered list of EntryCodeOperation values, each holding the
 * command/action pairs to send and a flag saying whether a lock sync should follow.
 * createStandardOperation chooses the plan: a fresh load, a delete-and-reload when PIN or user
 * change, a schedule update, or a direct transition, and it hands the reload case to
 * createUpdateOperations. Most plans are assembled from createCommandPairs, a transition table
 * that throws IllegalArgumentException for pairs it does not know, and from isLockSyncRequired, a
 * separate table for the sync flag. The builders that return AuResult catch that exception from
 * createCommandPairs, so callers receive either operations in execution order or a Failure.
 */
package com.brabefen.luna.system.credential.entrycode

import androidx.annotation.Size
import androidx.annotation.VisibleForTesting
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.quabevan.model.supporting.credentials.StateCommand
import com.quabevan.model.supporting.credentials.StateCommandAction
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.utils.AuResult
import org.slf4j.LoggerFactory
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections

/**
 * One step of a plan: commands holds, in order, the command/action pairs to send for target on
 * lock, and lockSyncRequired tells the caller whether a lock sync follows this step. As a data
 * class, equality compares all six fields, and java.util.ArrayDeque does not override equals, so
 * two operations are equal only if they share the same deque instance.
 */
data class EntryCodeOperation(
    val commands: ArrayDeque<CredentialCommandPair>,
    val target: Credential,
    val lock: Lock,
    val user: EntryCodeUser?,
    val lockSyncRequired: Boolean,
    val mode: TransportMode
) {
    companion object {
        private val logger = LoggerFactory.getLogger(EntryCodeOperation::class.java)

        /**
         * Slot value that createUpdateOperations writes into the update credential before building
         * its fresh LOAD operation.
         */
        const val INIT_SLOT = -1

        /**
         * Builds the operations needed to move the original credential to the update credential.
         */
        @Size(min = 1, max = 4)
        fun createStandardOperation(
            original: Credential?,
            update: Credential,
            lock: Lock,
            user: EntryCodeUser?,
            mode: TransportMode
        ): AuResult<List<EntryCodeOperation>> {
            /**
             * If the original code is null, this is a new LOAD that needs to be transmitted
             */
            if (original == null) {
                // A credential with no previous version always gets exactly one operation: the
                // shared LOAD command set, with a lock sync requested, whatever state the update
                // carries.
                logger.debug("original code was null, creating a new LOAD operation for ${update.slot}")
                // The deque is a new copy of the shared LOAD collection, so changes to this
                // operation's queue do not reach the shared collection or any other operation.
                val commands = ArrayDeque<CredentialCommandPair>(CredentialCommandPair.LOAD.size)
                commands.addAll(CredentialCommandPair.LOAD)
                return AuResult.Success(
                    listOf(
                        EntryCodeOperation(
                            commands,
                            update,
                            lock,
                            user,
                            true,
                            mode
                        )
                    )
                )
            }

            // Every createCommandPairs call below can throw IllegalArgumentException for an
            // unknown transition; the catch at the end turns it into AuResult.Failure. Any other
            // exception type propagates to the caller.
            try {
                val originalState = original.state
                // var because the schedule branch may replace it with its completed form.
                var updateState = update.state
                // A changed PIN or user is not applied in place: the old entry is deleted and the
                // new one loaded through createUpdateOperations. This check runs before the null
                // check on updateState, so a PIN change with a null update state still reaches
                // createUpdateOperations, which then adds no finishing step.
                if (original.pin != update.pin || original.user != update.user) {
                    return createUpdateOperations(lock, update, originalState, original, user, mode, updateState)
                }

                // Every later branch needs a target state; without one no transition can be
                // computed.
                if (updateState == null) {
                    logger.error("the update state is null ,con not create operation")
                    return AuResult.Failure(IllegalArgumentException("the update state is null ,con not create operation"))
                }
                // Schedule-only change, since PIN and user are equal here. From LOADED or DISABLED
                // the schedule is resent with the UPDATE command set, then an optional second
                // operation moves the entry from LOADED to the requested state.
                if (original.schedule != update.schedule) {
                    if (originalState == EntryCodeState.LOADED || originalState == EntryCodeState.DISABLED) {
                        val commands = ArrayDeque<CredentialCommandPair>(CredentialCommandPair.UPDATE.size)
                        commands.addAll(CredentialCommandPair.UPDATE)
                        logger.debug("original|update (|${update.slot}) was the same; creating operation")
                        logger.debug("commands are: ${Arrays.toString(commands.toTypedArray())}")
                        // Both allowed source states give true here (LOADED always syncs, DISABLED
                        // toward LOADED syncs), so the first operation always requests a sync.
                        val syncRequired = this.isLockSyncRequired(originalState, EntryCodeState.LOADED)
                        logger.debug("sync ${if (syncRequired) "" else "not"}required for ${update.slot}")
                        // The target is replaced by its completed form when asCompletedState
                        // returns one, so the follow-up is planned toward that state.
                        val completedState = EntryCodeState.asCompletedState(updateState)
                        if (completedState != null) {
                            updateState = completedState
                        }
                        // In practice always true, because isLockSyncRequired returns true for
                        // every transition whose source is LOADED.
                        val isLockSyncRequired = this.isLockSyncRequired(EntryCodeState.LOADED, updateState!!)
                        var otherActionCommands: ArrayDeque<CredentialCommandPair>?
                        try {
                            // createCommandPairs has no LOADED->LOADED entry and throws for other
                            // targets it does not list, so a throw here only means the schedule
                            // step is enough. Example: original LOADED and update LOADED with a
                            // new schedule give one UPDATE operation; a target that completes as
                            // DISABLED gives UPDATE followed by the DISABLE set.
                            otherActionCommands = createCommandPairs(EntryCodeState.LOADED, updateState)
                        } catch (ex: IllegalArgumentException) {
                            logger.info("this last step no need createCommandPairs")
                            otherActionCommands = null
                        }
                        // Capacity two: the schedule step plus the optional follow-up.
                        val operations = ArrayList<EntryCodeOperation>(2)
                        operations.add(
                            EntryCodeOperation(
                                commands,
                                update,
                                lock,
                                user,
                                syncRequired,
                                mode
                            )
                        )
                        if (otherActionCommands != null) {
                            logger.debug("sync ${if (isLockSyncRequired) "" else "not"}required for ${update.slot}")
                            operations.add(
                                EntryCodeOperation(
                                    otherActionCommands,
                                    update,
                                    lock,
                                    user,
                                    isLockSyncRequired,
                                    mode
                                )
                            )
                        }
                        return AuResult.Success(operations)
                    } else {
                        // From any other source state, such as UPDATING or DELETING, a schedule
                        // change falls back to delete-and-reload. A null original state has no
                        // DELETING transition there, so the result is a Failure.
                        return createUpdateOperations(lock, update, originalState, original, user, mode, updateState)
                    }
                }

                // An entry still in UPDATING is first committed to LOADED and then moved on,
                // giving two operations. createCommandPairs(UPDATING, x) returns a single
                // UPDATE/COMMIT pair for any x, so the first queue is that one pair. Both
                // operations here carry original as their target.
                if (originalState == EntryCodeState.UPDATING && updateState != EntryCodeState.LOADED) {
                    val operations = ArrayList<EntryCodeOperation>(2)
                    /**
                     * Go through LOADED first, then on to the update state
                     */
                    val isSyncRequired = isLockSyncRequired(originalState, EntryCodeState.LOADED)
                    operations.add(
                        EntryCodeOperation(
                            createCommandPairs(
                                originalState,
                                EntryCodeState.LOADED
                            ), original, lock, user, isSyncRequired, mode
                        )
                    )
                    // A LOADED source always yields true.
                    val otherActionSyncRequired = isLockSyncRequired(EntryCodeState.LOADED, updateState)
                    operations.add(
                        EntryCodeOperation(
                            createCommandPairs(
                                EntryCodeState.LOADED,
                                updateState
                            ), original, lock, user, otherActionSyncRequired, mode
                        )
                    )
                    logger.debug("created intermediate UPDATING->LOADED->$updateState transition")
                    return AuResult.Success(operations)
                }

                // The target is LOADED at this point, so one UPDATE/COMMIT pair completes the
                // pending update.
                if (originalState == EntryCodeState.UPDATING) {
                    logger.debug("updating to loaded")
                    return AuResult.Success(
                        listOf(
                            EntryCodeOperation(
                                createCommandPairs(originalState, updateState),
                                update,
                                lock,
                                user,
                                true,
                                mode
                            )
                        )
                    )
                }

                /**
                 * entry code states are all the same, so there is no need to perform any operation
                 */
                if (original == update && updateState == originalState && originalState == EntryCodeState.LOADED) {
                    // Equal credentials both in LOADED give an empty list, the only case where
                    // this method returns zero operations. Equal credentials in another state fall
                    // through to the single step below, where a same-state pair such as
                    // DISABLED->DISABLED has no table entry and yields Failure.
                    logger.debug("original is same as update, and statuses of entry codes are all loaded, return success directly")
                    return AuResult.Success(emptyList())
                }

                // one step to reach the update state
                return AuResult.Success(
                    listOf(
                        EntryCodeOperation(
                            createCommandPairs(originalState, updateState),
                            update,
                            lock,
                            user,
                            true,
                            mode
                        )
                    )
                )
            } catch (e: IllegalArgumentException) {
                // Only IllegalArgumentException is converted to Failure here.
                return AuResult.Failure(e)
            }
        }

        /**
         * Creates a single operation that moves the credential from its current state to the
         * completed form of that state.
         */
        @Size(max = 1)
        fun createSyncOperation(
            original: Credential,
            lock: Lock,
            user: EntryCodeUser?,
            mode: TransportMode
        ): AuResult<EntryCodeOperation> {
            val originalState = original.state
            // A state with no completed form cannot be synced; the method returns Failure without
            // building any commands.
            val finalState = EntryCodeState.asCompletedState(originalState)
            if (finalState == null) {
                val err = "the $originalState do not have the completedState"
                logger.error(err)
                return AuResult.Failure(IllegalArgumentException(err))
            }

            // updateState is called on the object returned by copy() rather than on original, and
            // the transition is computed from originalState, which was read before this call.
            val opUpdate = original.copy()
            opUpdate.updateState(finalState)
            // A source/final pair missing from createCommandPairs becomes Failure instead of an
            // exception.
            try {
                return AuResult.Success(
                    EntryCodeOperation(
                        createCommandPairs(originalState, finalState),
                        opUpdate,
                        lock,
                        user,
                        isLockSyncRequired(originalState, finalState),
                        mode
                    )
                )
            } catch (ex: IllegalArgumentException) {
                return AuResult.Failure(ex)
            }
        }

        /**
         * Sends a single "LOAD_EXISTING" command for the target credential.
         */
        @Size(max = 1)
        fun createUnityOperation(
            target: Credential,
            lock: Lock,
            mode: TransportMode
        ): AuResult<List<EntryCodeOperation>> {
            // A one-element deque holding LOAD_EXISTING/COMMIT; spreading a one-element array
            // through Collections.addAll has the same effect as a single add.
            val commands = ArrayDeque<CredentialCommandPair>(1).apply {
                Collections.addAll(
                    this,
                    *arrayOf<CredentialCommandPair>(
                        CredentialCommandPair(
                            StateCommand.LOAD_EXISTING, StateCommandAction.COMMIT
                        )
                    )
                )
            }
            logger.debug("creating LOAD_EXISTING operation for | ${target.slot}")
            // The user comes from target.user rather than from a parameter, a lock sync is always
            // requested, and this builder never returns Failure.
            return AuResult.Success(
                listOf(
                    EntryCodeOperation(
                        commands, target, lock, target.user, true, mode
                    )
                )
            )
        }

        /**
         * Builds the delete-then-reload plan used when an entry is not changed in place. Output
         * order: operations that remove the original entry, then a LOAD of update into a fresh
         * slot, then an optional step from LOADED to the completed update state. Example: original
         * LOADED with a new PIN and a target that completes as DISABLED gives three operations:
         * the DELETE set on original, the LOAD set on update, and the DISABLE set on update. From
         * UPDATING the removal takes two operations, giving three or four in total.
         */
        @Size(max = 4, min = 1)
        fun createUpdateOperations(
            lock: Lock,
            update: Credential,
            originalState: EntryCodeState?,
            original: Credential,
            user: EntryCodeUser?,
            mode: TransportMode,
            updateState: EntryCodeState?
        ): AuResult<List<EntryCodeOperation>> {
            try {
                // Starts as updateState and is replaced by its completed form when updateState is
                // non-null.
                var finalUpdate = updateState
                val requiredIntermediate: EntryCodeState = EntryCodeState.LOADED
                val tempLoadOnly: EntryCodeOperation? // temp -> load
                val tempDelete: EntryCodeOperation? // temp -> delete
                val deleteOriginal: EntryCodeOperation? // original -> delete
                var finishingCommands: ArrayDeque<CredentialCommandPair>? = null // finishing touch

                // A pending UPDATING entry is first committed to LOADED with one UPDATE/COMMIT
                // pair and then moved to DELETING with the DELETE set; both operations target
                // original.
                if (originalState == EntryCodeState.UPDATING) {
                    val commandsA = createCommandPairs(originalState, requiredIntermediate)
                    tempLoadOnly = EntryCodeOperation(
                        commandsA,
                        original,
                        lock,
                        user,
                        lockSyncRequired = true,
                        mode = mode
                    )
                    val commandsB = createCommandPairs(requiredIntermediate, EntryCodeState.DELETING)
                    tempDelete = EntryCodeOperation(
                        commandsB,
                        original,
                        lock,
                        user,
                        lockSyncRequired = true,
                        mode = mode
                    )
                    deleteOriginal = null
                } else {
                    // Any other source state goes straight to DELETING. A null originalState has
                    // no such transition in createCommandPairs, so it throws and the method
                    // returns Failure.
                    val commandsB = createCommandPairs(originalState, EntryCodeState.DELETING)
                    deleteOriginal = EntryCodeOperation(
                        commandsB,
                        original,
                        lock,
                        user,
                        lockSyncRequired = true,
                        mode = mode
                    )
                    tempDelete = null
                    tempLoadOnly = null
                }

                // The caller's update object is changed here: its slot becomes INIT_SLOT, and both
                // the load operation and the finishing operation hold this same object, so both
                // see that slot.
                update.slot = INIT_SLOT
                // A null source selects the fresh-load entry, so this is a copy of the shared LOAD
                // set.
                val commandsD = createCommandPairs(null, requiredIntermediate)
                val firstOp = EntryCodeOperation(commandsD, update, lock, user, lockSyncRequired = true, mode)

                val lockSyncRequired: Boolean
                if (updateState != null) {
                    if (updateState == EntryCodeState.DELETING) {
                        if (originalState == EntryCodeState.UPDATING) {
                            if (tempLoadOnly != null && tempDelete != null) {
                                arrayListOf(tempLoadOnly, tempDelete)
                            }
                        } else if (deleteOriginal != null) {
                            arrayListOf(deleteOriginal)
                        }
                    }

                    // If asCompletedState returns a state for updateState, the finishing step aims
                    // at it; otherwise it aims at updateState itself.
                    finalUpdate = EntryCodeState.asCompletedState(updateState) ?: updateState
                    // A LOADED source always gives true.
                    lockSyncRequired = isLockSyncRequired(requiredIntermediate, finalUpdate)

                    // There is no LOADED->LOADED entry, so a plain reload ends after firstOp; the
                    // exception only means no finishing step is added and finishingCommands stays
                    // null.
                    try {
                        finishingCommands = createCommandPairs(requiredIntermediate, finalUpdate)
                    } catch (e: IllegalArgumentException) {
                        logger.info("this last step no need createCommandPairs ")
                    }
                } else {
                    // Without a target state there is no finishing step, so this flag is not used.
                    lockSyncRequired = false
                }

                // Capacity three, though the UPDATING path can hold four.
                val commands = ArrayList<EntryCodeOperation>(3)

                // Removal steps are placed ahead of the fresh load, keeping the order: remove
                // original, load new, finish.
                if (originalState == EntryCodeState.UPDATING) {
                    tempLoadOnly?.let { commands.add(it) }
                    tempDelete?.let { commands.add(it) }
                } else {
                    deleteOriginal?.let { commands.add(it) }
                }

                commands.add(firstOp)

                if (finishingCommands != null) {
                    logger.debug("original|update PIN were different;\n creating three operations")
                    commands.add(
                        EntryCodeOperation(
                            finishingCommands,
                            update,
                            lock,
                            user,
                            lockSyncRequired,
                            mode
                        )
                    )
                } else {
                    logger.debug("original|update PIN were different;\n creating two operations")
                }
                return AuResult.Success(commands)
            } catch (ex: IllegalArgumentException) {
                logger.error("update operation exception $ex")
                return AuResult.Failure(ex)
            }
        }

        /**
         * Decides whether a transition should be followed by a lock sync. A null source (fresh
         * load) always syncs; LOADED, DISABLING, UPDATING and DELETING sources always sync;
         * CREATED and ENABLING sync only toward LOADED; DISABLED syncs toward LOADED, UPDATING or
         * ENABLING; any other source never syncs. Example: DISABLED->DELETING gives false, while
         * DISABLING->DELETING gives true.
         */
        @VisibleForTesting
        fun isLockSyncRequired(original: EntryCodeState?, update: EntryCodeState): Boolean {
            logger.debug("checking if lock sync required for: $original->$update")
            if (original == null) {
                return true
            }
            return when (original) {
                EntryCodeState.CREATED -> {
                    update == EntryCodeState.LOADED
                }

                EntryCodeState.LOADED,
                EntryCodeState.DISABLING,
                EntryCodeState.UPDATING,
                EntryCodeState.DELETING -> {
                    true
                }

                EntryCodeState.DISABLED -> {
                    when (update) {
                        EntryCodeState.LOADED,
                        EntryCodeState.UPDATING,
                        EntryCodeState.ENABLING -> true
                        else -> false
                    }
                }

                EntryCodeState.ENABLING -> {
                    update == EntryCodeState.LOADED
                }

                else -> {
                    /**
                     * any other state needs no sync
                     */
                    false
                }
            }
        }

        /**
         * @param original the original state to transition from (can be null - set for a new load op)
         * @param update the final state to transition to
         *
         * @return ArrayDeque<CredentialCommandPair> one or more commands to transition from the
         * given original state to the given final state
         *
         * @throws IllegalArgumentException if the given states do not have a valid transition.
         */
        @Size(min = 1, max = 3)
        @Throws(IllegalArgumentException::class)
        fun createCommandPairs(
            original: EntryCodeState?,
            update: EntryCodeState
        ): ArrayDeque<CredentialCommandPair> {
            logger.debug("creating command pairs for: $original->$update")
            // A null source is a fresh entry: CREATED or LOADED targets get the shared LOAD set,
            // DISABLING or DISABLED targets get the shared DISABLE set, and any other target
            // throws.
            if (original == null) {
                return when (update) {
                    EntryCodeState.CREATED,
                    EntryCodeState.LOADED -> {
                        ArrayDeque<CredentialCommandPair>(CredentialCommandPair.LOAD.size).apply {
                            addAll(CredentialCommandPair.LOAD)
                        }
                    }

                    EntryCodeState.DISABLING,
                    EntryCodeState.DISABLED -> {
                        ArrayDeque<CredentialCommandPair>(CredentialCommandPair.DISABLE.size).apply {
                            addAll(CredentialCommandPair.DISABLE)
                        }
                    }

                    else -> {
                        // trimMargin drops the blank first and last lines and the leading
                        // whitespace up to each '|', leaving one message line that names both
                        // states.
                        throw IllegalArgumentException(
                            """
                            |Error - got state: $original|$update, and that does not have a known transition
                    """.trimMargin()
                        )
                    }
                }
            }

            return when (original) {
                // From CREATED: a single LOAD/COMMIT pair reaches CREATED or LOADED, a single
                // DELETE/COMMIT pair is used for DISABLING, DISABLED and DELETING, and UPDATING or
                // ENABLING get the whole shared LOAD set.
                EntryCodeState.CREATED -> {
                    when (update) {
                        EntryCodeState.CREATED,
                        EntryCodeState.LOADED -> {
                            ArrayDeque<CredentialCommandPair>(1).apply {
                                add(
                                    CredentialCommandPair(
                                        StateCommand.LOAD,
                                        StateCommandAction.COMMIT
                                    )
                                )
                            }
                        }

                        EntryCodeState.DISABLING,
                        EntryCodeState.DISABLED,
                        EntryCodeState.DELETING -> {
                            ArrayDeque<CredentialCommandPair>(1).apply {
                                add(
                                    CredentialCommandPair(
                                        StateCommand.DELETE,
                                        StateCommandAction.COMMIT
                                    )
                                )
                            }
                        }

                        EntryCodeState.UPDATING,
                        EntryCodeState.ENABLING -> {
                            ArrayDeque<CredentialCommandPair>(CredentialCommandPair.LOAD.size).apply {
                                addAll(CredentialCommandPair.LOAD)
                            }
                        }
                        else -> {
                            throw IllegalArgumentException(
                                """
                                |Error - got state: $original|$update, and that does not have a known transition
                            """.trimMargin()
                            )
                        }
                    }
                }

                // From LOADED each listed target maps to a whole shared set (DISABLE, UPDATE or
                // DELETE). LOADED, CREATED and ENABLING targets throw, and createStandardOperation
                // and createUpdateOperations catch this to mean that no follow-up step is added.
                EntryCodeState.LOADED -> {
                    when (update) {
                        EntryCodeState.DISABLING,
                        EntryCodeState.DISABLED -> {
                            ArrayDeque<CredentialCommandPair>(CredentialCommandPair.DISABLE.size).apply {
                                this.addAll(CredentialCommandPair.DISABLE)
                            }
                        }

                        EntryCodeState.UPDATING -> {
                            ArrayDeque<CredentialCommandPair>(CredentialCommandPair.UPDATE.size).apply {
                                addAll(CredentialCommandPair.UPDATE)
                            }
                        }

                        EntryCodeState.DELETING -> {
                            ArrayDeque<CredentialCommandPair>(CredentialCommandPair.DELETE.size).apply {
                                addAll(
                                    CredentialCommandPair.DELETE
                                )
                            }
                        }

                        else -> {
                            throw IllegalArgumentException(
                                """
                                |Error - got state: $original|$update, and that does not have a known transition
                            """.trimMargin()
                            )
                        }
                    }
                }

                // From DISABLING: the LOAD set toward CREATED, LOADED or UPDATING; DELETE/COMMIT
                // when the target is DISABLING itself; DISABLE/COMMIT toward DISABLED; the ENABLE
                // set toward ENABLING; the DELETE set toward DELETING.
                EntryCodeState.DISABLING -> {
                    when (update) {
                        EntryCodeState.CREATED,
                        EntryCodeState.LOADED,
                        EntryCodeState.UPDATING -> {
                            ArrayDeque<CredentialCommandPair>(CredentialCommandPair.LOAD.size).apply {
                                addAll(CredentialCommandPair.LOAD)
                            }
                        }

                        EntryCodeState.DISABLING -> {
                            ArrayDeque<CredentialCommandPair>(1).apply {
                                add(
                                    CredentialCommandPair(
                                        StateCommand.DELETE,
                                        StateCommandAction.COMMIT
                                    )
                                )
                            }
                        }

                        EntryCodeState.DISABLED -> {
                            ArrayDeque<CredentialCommandPair>(1).apply {
                                add(
                                    CredentialCommandPair(
                                        StateCommand.DISABLE,
                                        StateCommandAction.COMMIT
                                    )
                                )
                            }
                        }

                        EntryCodeState.ENABLING -> {
                            ArrayDeque<CredentialCommandPair>(CredentialCommandPair.ENABLE.size).apply {
                                addAll(CredentialCommandPair.ENABLE)
                            }
                        }

                        EntryCodeState.DELETING -> {
                            ArrayDeque<CredentialCommandPair>(CredentialCommandPair.DELETE.size).apply {
                                addAll(CredentialCommandPair.DELETE)
                            }
                        }

                        else -> {
                            throw IllegalArgumentException(
                                """
                                |Error - got state: $original|$update, and that does not have a known transition
                            """.trimMargin()
                            )
                        }
                    }
                }

                // From DISABLED, every listed target other than DELETING (CREATED, LOADED,
                // UPDATING, ENABLING) is reached with the ENABLE set; DISABLED as a target throws.
                EntryCodeState.DISABLED -> {
                    when (update) {
                        EntryCodeState.CREATED,
                        EntryCodeState.LOADED,
                        EntryCodeState.UPDATING,
                        EntryCodeState.ENABLING -> {
                            ArrayDeque<CredentialCommandPair>(CredentialCommandPair.ENABLE.size).apply {
                                addAll(CredentialCommandPair.ENABLE)
                            }
                        }

                        EntryCodeState.DELETING -> {
                            ArrayDeque<CredentialCommandPair>(CredentialCommandPair.DELETE.size).apply {
                                addAll(
                                    CredentialCommandPair.DELETE
                                )
                            }
                        }

                        else -> {
                            throw IllegalArgumentException(
                                """
                                |Error - got state: $original|$update, and that does not have a known transition
                            """.trimMargin()
                            )
                        }
                    }
                }

                // The UPDATING source ignores update: any target gets one UPDATE/COMMIT pair, so
                // createStandardOperation and createUpdateOperations add a separate step from
                // LOADED when the goal is not LOADED.
                EntryCodeState.UPDATING -> {
                    ArrayDeque<CredentialCommandPair>(1).apply {
                        add(CredentialCommandPair(StateCommand.UPDATE, StateCommandAction.COMMIT))
                    }
                }

                // From ENABLING: ENABLE/COMMIT toward CREATED or LOADED, DELETE/COMMIT toward
                // DISABLING or DISABLED, and DISABLE/COMMIT toward DELETING; other targets throw.
                EntryCodeState.ENABLING -> {
                    when (update) {
                        EntryCodeState.CREATED,
                        EntryCodeState.LOADED -> {
                            ArrayDeque<CredentialCommandPair>(1).apply {
                                add(
                                    CredentialCommandPair(
                                        StateCommand.ENABLE,
                                        StateCommandAction.COMMIT
                                    )
                                )
                            }
                        }

                        EntryCodeState.DISABLING,
                        EntryCodeState.DISABLED -> {
                            ArrayDeque<CredentialCommandPair>(1).apply {
                                add(
                                    CredentialCommandPair(
                                        StateCommand.DELETE,
                                        StateCommandAction.COMMIT
                                    )
                                )
                            }
                        }

                        EntryCodeState.DELETING -> {
                            ArrayDeque<CredentialCommandPair>(1).apply {
                                add(
                                    CredentialCommandPair(
                                        StateCommand.DISABLE,
                                        StateCommandAction.COMMIT
                                    )
                                )
                            }
                        }

                        else -> {
                            throw IllegalArgumentException(
                                """
                                |Error - got state: $original|$update, and that does not have a known transition
                            """.trimMargin()
                            )
                        }
                    }
                }

                // From DELETING: the LOAD set toward CREATED, LOADED or UPDATING, DISABLE/COMMIT
                // toward DISABLING or DISABLED, and DELETE/COMMIT toward DELETING itself.
                EntryCodeState.DELETING -> {
                    when (update) {
                        EntryCodeState.CREATED,
                        EntryCodeState.LOADED,
                        EntryCodeState.UPDATING -> {
                            ArrayDeque<CredentialCommandPair>(CredentialCommandPair.LOAD.size).apply {
                                addAll(CredentialCommandPair.LOAD)
                            }
                        }

                        EntryCodeState.DISABLING,
                        EntryCodeState.DISABLED -> {
                            ArrayDeque<CredentialCommandPair>(1).apply {
                                add(
                                    CredentialCommandPair(
                                        StateCommand.DISABLE,
                                        StateCommandAction.COMMIT
                                    )
                                )
                            }
                        }

                        EntryCodeState.DELETING -> {
                            ArrayDeque<CredentialCommandPair>(1).apply {
                                add(
                                    CredentialCommandPair(
                                        StateCommand.DELETE,
                                        StateCommandAction.COMMIT
                                    )
                                )
                            }
                        }

                        else -> {
                            throw IllegalArgumentException(
                                """
                                |Error - got state: $original|$update, and that does not have a known transition
                            """.trimMargin()
                            )
                        }
                    }
                }

                else -> {
                    // Any source state not handled above has no table entry and throws for every
                    // target.
                    throw IllegalArgumentException(
                        """
                        |Error - got state: $original|$update, and that does not have a known transition
                    """.trimMargin()
                    )
                }
            }
        }
    }
}
