/*
 * Maps the lock's parameter key bytes and lock-side parameter names to enum constants. Lookups go
 * through two maps that are built lazily from all constants on first use. Any unknown byte or name
 * yields UNDEFINED, which is also what key 0 yields.
 */
package com.quabevan.ble2.proto

import java.util.Collections
import java.util.EnumSet

/**
 * Enum representing the parameter indices available in the unity protocol
 *
 *  name: Represents what enum I am
 *  parameterName: Represents the name that the lock refers to the parameter
 *  lockCommKey: Represents the key byte that the lock uses for the parameter
 */
enum class UnityParameterIndex(val parameterName: String, val lockCommKey: Byte) {
    UNDEFINED("UNITY_PARAM_UNDEFINED", 0),
    VOLUME("AUDIO_VOLUME", 1),
    LANGUAGE("PARAM_LANGUAGE", 5),
    SHUTDOWN_TIMER("PARAM_SHUTDOWN_TIME", 7),
    WRONG_CODE("PARAM_WRONG_CODE_LIMIT", 4),
    OPERATING_MODE("PARAM_OPERATING_MODE",0x08),
    INDICATOR_LIGHT("PARAM_INSIDE_LED",13),
    ONE_TOUCH_LOCK("ENABLE_KEY_ONE_TOUCH",11),
    DELIVERY_MODE("UNITY_PARAM_DELIVERY_BOX",0x20),
    LOW_BATTERY_UNLOCK("UNITY_PARAM_LOW_BATTERY_UNLOCK",31),
    BLOCKING_USERCODE_IN_SECURE("UNITY_PARAM_BLOCKING_USERCODE_IN_SECURE", 30),
    OLD_KEYTAG("UNITY_PARAM_OLD_KEYTAG", 29),
    HANDING_LOCK("UNITY_PARAM_HAND_LOCK",0x22),
    RELOCK("UNITY_PARAM_RELOCK", 0x02),
    LIGHT("UNITY_PARAM_LIGHT", 0x24),
    RINGTONE("UNITY_PARAM_RINGTONE", 0x25),
    DOORBELL_VOLUME("UNITY_PARAM_DOORBELL_VOLUME", 0x21);

    /**
     * Reports lockCommKey under the label lockCommIndex.
     */
    override fun toString(): String {
        return "{name=$name, parameterName=$parameterName, lockCommIndex=$lockCommKey}"
    }


    companion object {
        private val BYTE_TO_INDEX_MAP: Map<Byte, UnityParameterIndex> by lazy {
            values().associateBy { it.lockCommKey }
        }

        private val PARAMETER_NAME_TO_INDEX_MAP: Map<String, UnityParameterIndex> by lazy {
            values().associateBy { it.parameterName }
        }

        /**
         * As in any EnumSet, duplicate arguments collapse into one entry and iteration follows
         * declaration order. The result is never null despite its nullable type.
         */
        fun fromArray(vararg arr: UnityParameterIndex) : Set<UnityParameterIndex>? {

            return EnumSet.noneOf(UnityParameterIndex::class.java).apply {
                Collections.addAll(this, *arr)
            }
        }

        /**
         * For example, 0x08 gives OPERATING_MODE, while 3 matches no key and gives UNDEFINED.
         */
        fun fromIndex(idx: Byte): UnityParameterIndex{
            return BYTE_TO_INDEX_MAP[idx] ?: UNDEFINED
        }

        /**
         * Matches parameterName exactly, not the enum name: "AUDIO_VOLUME" gives VOLUME, but
         * "VOLUME" gives UNDEFINED.
         */
        fun fromParameterName(parameterName: String): UnityParameterIndex{
            return PARAMETER_NAME_TO_INDEX_MAP[parameterName] ?: UNDEFINED
        }

    }
}
