package com.quabevan.model.supporting.credentials

enum class StateCommand(val value: String) {
    NO_OP("no_op"),
    LOAD("load"),
    ENABLE("enable"),
    DISABLE("disable"),
    UPDATE("update"),
    DELETE("delete"),
    LOAD_EXISTING("load_existing");

    companion object {

        /**
         * Built on first use. It maps each wire value to its entry, so values must stay unique.
         */
        private val sMap by lazy { StateCommand.values().map { it.value to it }.toMap() }

        /**
         * Returns the StateCommand enum entry from the input String or returns the default,
         * StateCommand.NO_OP
         *
         * @param stateCommandStr the String representation of the StateCommand
         * @return the StateCommand enum entry from the input String or returns the default,
         * StateCommand.NO_OP
         */
        fun fromString(stateCommandStr: String): StateCommand {
            // Unknown or differently-cased strings fall back to NO_OP rather than throwing.
            return sMap[stateCommandStr] ?: NO_OP
        }
    }
}
