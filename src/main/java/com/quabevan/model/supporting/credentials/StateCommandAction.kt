package com.quabevan.model.supporting.credentials

enum class StateCommandAction(val value: String) {
    INTENT("intent"),
    COMMIT("commit");

    companion object {

        /**
         * associateBy keeps the last entry when two values collide, so values must stay unique.
         */
        private val sMap by lazy { StateCommandAction.values().associateBy(StateCommandAction::value) }

        /**
         * Returns the StateCommandAction enum entry from the input String or returns the default,
         * StateCommandAction.INTENT
         *
         * @param stateCommandActionStr the String representation of the StateCommandAction
         * @return the StateCommandAction enum entry from the input String or returns the default,
         * StateCommandAction.INTENT
         */
        fun fromString(stateCommandActionStr: String): StateCommandAction {
            // Unrecognised input yields INTENT, never an exception.
            return sMap[stateCommandActionStr] ?: INTENT
        }
    }
}
