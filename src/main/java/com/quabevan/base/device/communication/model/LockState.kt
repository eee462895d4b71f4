/*
 * Lists the lock states a lock can report and maps each accepted spelling onto one entry. Each
 * SerializedName gives a primary name plus alternates, such as lowercase or kAugLockState-prefixed
 * forms. Gson decodes JSON through the nested deserializer, with Unknown as its fallback. The
 * companion decode sends plain strings through that same deserializer.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.gson.SafeEnumDeserializer
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JsonAdapter(LockState.Deserializer::class)
enum class LockState(internal val isNonFatalError: Boolean = false) {
    @SerializedName(value = "Unknown", alternate = ["unknown"])
    Unknown,

    @SerializedName(value = "Init", alternate = ["init", "kAugLockState_Init"])
    Init,

    @SerializedName(value = "Calibrating", alternate = ["calibrating", "kAugLockState_Calibrating"])
    Calibrating,

    @SerializedName(value = "Unlocking", alternate = ["unlocking", "kAugLockState_Unlocking"])
    Unlocking,

    @SerializedName(value = "Unlocked", alternate = ["unlocked", "kAugLockState_Unlocked"])
    Unlocked,

    @SerializedName(value = "Locking", alternate = ["locking", "kAugLockState_Locking"])
    Locking,

    @SerializedName(value = "Locked", alternate = ["locked", "kAugLockState_Locked"])
    Locked,

    @SerializedName(value = "UnknownStaticPosition", alternate = ["kAugLockState_UnknownStaticPosition"])
    UnknownStaticPosition,

    @SerializedName(value = "Unlatching", alternate = ["unlatching", "kAugLockState_Unlatching"])
    Unlatching,

    @SerializedName(value = "Unlatched", alternate = ["unlatched", "kAugLockState_Unlatched"])
    Unlatched,

    @SerializedName(value = "Integrated_Other_System", alternate = ["kAugLockState_Integrated_Other_System"])
    IntegratedOtherSystem,

    /**
     * The primary name SecureMode differs from the entry name Secure, and the lowercase alternate
     * is secure.
     */
    @SerializedName(value = "SecureMode", alternate = ["secure", "kAugLockState_SecureMode"])
    Secure,

    /**
     * The primary names of this entry and NotHanded are phrases containing spaces rather than
     * identifiers.
     */
    @SerializedName(value = "Master code not set", alternate = ["kAugLockState_NoMasterCode"])
    NoMasterCode(true),

    @SerializedName(value = "Lock not handed", alternate = ["kAugLockState_NotHanded"])
    NotHanded,

    @SerializedName(value = "shabbatmode", alternate = ["kAugLockState_ShabbatMode"])
    ShabbatMode;

    internal companion object {
        /**
         * Uses the JSON deserializer object, so string and JSON decoding share one set of names
         * and one fallback.
         */
        fun decode(value: String): LockState = Deserializer.decode(value)
    }

    internal object Deserializer : SafeEnumDeserializer<LockState>(Unknown)
}
