package com.brabefen.luna.utils

/** Flags that hold for the running session only; a new start of the app clears them. */
object CurrentSession {

    enum class Flag {
        /** The user chose to be asked for their region later: not again this session. */
        USER_REGION_DIALOG_SHOW_LATER,
    }

    private val flags = mutableMapOf<Flag, Boolean>()

    /** The flag's value; false while it was never set this session. */
    @JvmStatic
    fun getFlag(flag: Flag): Boolean = synchronized(flags) { flags[flag] ?: false }

    @JvmStatic
    fun setFlag(flag: Flag, value: Boolean) {
        synchronized(flags) { flags[flag] = value }
    }
}
