/*
 * Describes a credential record and the two value sets it uses: credential kinds, each holding the
 * wire string that names it, and lifecycle states. A kind leaves as its typeStr through the
 * Retrofit converter and the Gson serializer. It returns through fromString, which maps any
 * unknown string to Other, so new kinds never fail to parse. States use lowercase JSON names and
 * also accept uppercase. The State companion turns a command and its intent or commit phase into
 * the state to show.
 */
package com.quabevan.model.credentials

import com.quabevan.Log
import com.quabevan.model.supporting.credentials.StateCommand
import com.quabevan.model.supporting.credentials.StateCommandAction
import com.quabevan.model.supporting.credentials.schedule.AccessSchedule
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import kotlin.annotation.AnnotationRetention
import org.joda.time.DateTime
import retrofit2.Converter

interface Credential {
    val id: String
    val type: Type?
    val slot: Int
    val pin: String?
    val lockId: String
    val state: State?
    val createdAt: DateTime?
    val updatedAt: DateTime?
    val loadedDate: DateTime?
    val accessSchedule: AccessSchedule
    val userId: String
    val firstName: String
    val lastName: String
    val unverified: Boolean
    val hasRFID2FACode: Boolean

    sealed class Type(val typeStr: String) {
        override fun toString(): String {
            // Prints the simple class name and wire string, e.g. Rfid prints "Rfid(rf)".
            return "${javaClass.simpleName}($typeStr)"
        }

        object Fingerprint : Type("finger")
        object Rfid : Type("rf")
        object Pin : Type("pin")
        object Face : Type("face")
        object Palm : Type("palm")
        object InsideDoorPin : Type("inside_door_pin")
        object AssociatedPin : Type("associated_pin")
        object RfidHid : Type("rfid_hid")

        /**
         * To be used for unsupported or newer credential types not accounted for by the SDK
         */
        class Other(typeStr: String) : Type(typeStr)

        /**
         * Lets Retrofit write a Type as its wire string alone.
         */
        class CredentialTypeStringConverter : Converter<Type, String> {
            override fun convert(value: Type): String {
                return value.typeStr
            }
        }

        class CredentialTypeJsonSerializer : JsonDeserializer<Type>, JsonSerializer<Type> {
            override fun deserialize(
                json: JsonElement,
                typeOfT: java.lang.reflect.Type,
                context: JsonDeserializationContext
            ): Type {
                // Reads the element as a JSON string, and fromString matches it, so an
                // unrecognised value becomes Other instead of an error.
                val deserializedValue = json.asString
                return fromString(deserializedValue)
            }

            override fun serialize(
                src: Type,
                typeOfSrc: java.lang.reflect.Type,
                context: JsonSerializationContext
            ): JsonElement {
                // Writes only the wire string, so a known kind reads back as the same object and
                // an unknown one as an Other with the same string.
                return JsonPrimitive(src.typeStr)
            }
        }

        companion object {
            private val TAG = Type::class.java.simpleName

            /**
             * A source-only marker showing that the parameter should be a credential type string;
             * nothing checks this at runtime.
             */
            @Retention(AnnotationRetention.SOURCE)
            annotation class CredentialTypeString
            /**
             * Creates an instance of a credential type from a [CredentialTypeString]
             */
            fun fromString(@CredentialTypeString credentialTypeStr: String): Type {
                // These strings must match the typeStr of each object above. Matching is
                // case-sensitive: "palm" gives Palm, while "Palm" gives Other("Palm").
                val type = when (credentialTypeStr) {
                    "finger" -> Fingerprint
                    "rf" -> Rfid
                    "pin" -> Pin
                    "face" -> Face
                    "palm" -> Palm
                    "inside_door_pin" -> InsideDoorPin
                    "associated_pin" -> AssociatedPin
                    "rfid_hid" -> RfidHid
                    else -> Other(credentialTypeStr)
                }
                Log.d(TAG, "fromString: $type")
                return type
            }
        }
    }

    enum class State {
        /**
         * Gson writes the lowercase value, and alternate also accepts uppercase on read, so both
         * "loaded" and "LOADED" parse to LOADED.
         */
        @SerializedName(alternate = ["CREATED"], value = "created")
        CREATED,

        @SerializedName(alternate = ["LOADED"], value = "loaded")
        LOADED,

        @SerializedName(alternate = ["DELETING"], value = "deleting")
        DELETING,

        @SerializedName(alternate = ["DISABLING"], value = "disabling")
        DISABLING,

        @SerializedName(alternate = ["DISABLED"], value = "disabled")
        DISABLED,

        @SerializedName(alternate = ["UPDATING"], value = "updating")
        UPDATING,

        @SerializedName(alternate = ["ENABLING"], value = "enabling")
        ENABLING;

        companion object {
            /**
             * Determines the completed-state given any state (ie: maps LOADED, or UPDATING to LOADED; and DISABLING to DISABLED, etc)
             *
             * @param original Original [State] that may be any value
             */
            fun asCompletedState(original: State): State {
                // The when covers every constant with no else, so adding a state breaks
                // compilation until it is mapped here. DELETING has no settled counterpart and
                // stays as it is.
                return when (original) {
                    LOADED, UPDATING, ENABLING, CREATED -> LOADED
                    DISABLING, DISABLED -> DISABLED
                    DELETING -> DELETING
                }
            }

            /**
             * Returns a new State instance from a [StateCommand]
             *
             * @param command Command to use on the current state to mutate
             */
            fun fromStateCommand(command: StateCommand, intention: StateCommandAction): State? {
                // INTENT gives the state while a command is pending, and COMMIT gives the state
                // after it completes; e.g. DISABLE gives DISABLING, then DISABLED. Null means
                // there is no state to set: NO_OP in both phases, and DELETE or LOAD_EXISTING on
                // commit.
                return when (intention) {
                    StateCommandAction.INTENT -> when (command) {
                        StateCommand.LOAD -> return CREATED
                        StateCommand.DELETE -> return DELETING
                        // LOAD_EXISTING has no in-progress state, so its intent is already LOADED.
                        StateCommand.LOAD_EXISTING -> return LOADED
                        StateCommand.UPDATE -> return UPDATING
                        StateCommand.DISABLE -> return DISABLING
                        StateCommand.ENABLE -> return ENABLING
                        StateCommand.NO_OP -> null
                    }
                    StateCommandAction.COMMIT -> when (command) {
                        StateCommand.LOAD -> return LOADED
                        StateCommand.DELETE -> null
                        StateCommand.LOAD_EXISTING -> null
                        StateCommand.UPDATE -> return LOADED
                        StateCommand.DISABLE -> return DISABLED
                        StateCommand.ENABLE -> return LOADED
                        StateCommand.NO_OP -> return null
                    }
                }
            }
        }
    }
}
