package com.brabefen.luna.model.entrycode

import com.quabevan.model.supporting.credentials.StateCommand
import com.quabevan.model.supporting.credentials.StateCommandAction

/** State of an entry code (PIN) on a lock: settled states and the operations in flight. */
enum class EntryCodeState {
    NONE,
    CREATED,
    LOADED,
    UPDATING,
    ENABLING,
    DISABLING,
    DISABLED,
    DELETING;

    companion object {
        /**
         * The settled state an operation in flight ends in (UPDATING, ENABLING, CREATED -> LOADED;
         * DISABLING -> DISABLED); null where none is left (DELETING, NONE) or no state is given.
         */
        @JvmStatic
        fun asCompletedState(original: EntryCodeState?): EntryCodeState? = when (original) {
            LOADED, UPDATING, ENABLING, CREATED -> LOADED
            DISABLING, DISABLED -> DISABLED
            DELETING, NONE, null -> null
        }

        /** The state a code holds while [command] is in flight (INTENT) or once it is done (COMMIT); null for none. */
        @JvmStatic
        fun fromStateCommand(command: StateCommand, intention: StateCommandAction): EntryCodeState? = when (intention) {
            StateCommandAction.INTENT -> when (command) {
                StateCommand.LOAD -> CREATED
                StateCommand.DELETE -> DELETING
                StateCommand.LOAD_EXISTING -> LOADED
                StateCommand.UPDATE -> UPDATING
                StateCommand.DISABLE -> DISABLING
                StateCommand.ENABLE -> ENABLING
                StateCommand.NO_OP -> null
            }
            StateCommandAction.COMMIT -> when (command) {
                StateCommand.LOAD, StateCommand.UPDATE, StateCommand.ENABLE -> LOADED
                StateCommand.DISABLE -> DISABLED
                StateCommand.DELETE, StateCommand.LOAD_EXISTING, StateCommand.NO_OP -> null
            }
        }
    }
}
