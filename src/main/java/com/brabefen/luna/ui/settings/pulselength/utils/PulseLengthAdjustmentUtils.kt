package com.brabefen.luna.ui.settings.pulselength.utils

import com.brabefen.luna.model.Lock

/** The relay outputs of a lock's relay module, and what each one does. */
object PulseLengthAdjustmentUtils {

    /** The relay pulses when the lock unlocks. */
    const val RELAY_BEHAVIOUR_UNLOCK_PULSE = 1

    /** The relay pulses when the lock locks. */
    const val RELAY_BEHAVIOUR_LOCK_PULSE = 2

    /** The ids (from 0) of the lock's relays; a module that does not say how many has one. */
    fun getRelayIds(lock: Lock): List<Int> {
        val count = lock.capabilities?.hostHardwareLockInfo?.numberOfRelays ?: -1
        return (0 until count.coerceAtLeast(1)).toList()
    }

    /** A lone relay pulses on unlock; with several, they go in pairs: unlock, then lock. */
    fun getRelayBehaviourType(relayId: Int, count: Int): Int =
        if (count > 1 && relayId % 2 == 1) RELAY_BEHAVIOUR_LOCK_PULSE else RELAY_BEHAVIOUR_UNLOCK_PULSE
}
