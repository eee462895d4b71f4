/*
 * Builds User profiles from either a typed UserData record (fromData) or a raw Gson JsonObject
 * (fromJson, usersFromJson), then exposes display and identifier helpers. UserType turns server
 * role strings or their nicknames into a sealed set of types, with Managed as the fallback.
 * Picture URLs are read from imageInfo.original.url; any failure there is printed and leaves
 * userPicture null. getBestIdentifier returns the id if set, otherwise a prefixed phone, otherwise
 * a prefixed email.
 */
package com.quabevan.model

import com.quabevan.model.credentials.Credential
import com.quabevan.model.data.UserData
import com.quabevan.model.supporting.credentials.schedule.Rule
import com.quabevan.util.notNull
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException

import java.net.URL

class User {
    var firstName: String? = null
    var lastName: String? = null
    var userType: UserType? = null
    var userPicture: URL? = null
    var region: String? = null
    var phone: String? = null
    var email: String? = null
    var id: String? = null
    var ruleIDs: List<String>? = null
    var rules: List<Rule>? = null
    var entryCode: Credential? = null

    sealed class UserType(val value: String, val nicknames: Array<String>) {
        data object Owner: UserType("superuser", arrayOf("owner"))
        data object Resident: UserType("manager", arrayOf("resident"))
        data object Guest: UserType("user", arrayOf("guest"))
        data object Managed: UserType("", arrayOf())

        companion object {
            /**
             * Accepts either the server value or a nickname, so "owner" and "superuser" both give
             * Owner; null or any unrecognised string such as "admin" gives Managed.
             */
            fun valueOf(type: String?): UserType {
                return when (type) {
                    Owner.value, in Owner.nicknames -> Owner
                    Resident.value, in Resident.nicknames -> Resident
                    Guest.value, in Guest.nicknames -> Guest
                    else -> Managed
                }
            }
        }
    }

    /**
     * Null names are rendered as the literal text "null", so first "Ann" with a null last name
     * gives "Ann null".
     */
    fun fullName() = "$firstName $lastName"

    /**
     * The public form always adds the kind prefix to phone and email.
     */
    fun getBestIdentifier() : String? {
        return getBestIdentifier(true)
    }

    fun getUnverifiedUserJson(): JsonObject {
        val userJson = JsonObject()
        userJson.addProperty("firstName", this.firstName)
        userJson.addProperty("lastName", this.lastName)
        userJson.addProperty("phone", this.phone)
        return userJson
    }

    fun ownsLock(lock: Lock): Boolean {
        // Matching is by id only, so a user with a null id matches any lock user whose id is also
        // null.
        return lock.users?.find { it.id == this.id } != null
    }

    override fun toString(): String {
        return "User[${this.fullName()}::${this.id}]"
    }

    /**
     * The id is returned as is and never prefixed; with only phone "555" set and includePrefix
     * true the result is "phone:555".
     */
    private fun getBestIdentifier(includePrefix: Boolean): String? {
        this.id?.let {
            return it
        }
        this.phone?.let {
            return if (includePrefix) "$IDENTIFIER_PHONE:$it" else it
        }
        this.email?.let {
            return if (includePrefix) "$IDENTIFIER_EMAIL:$it" else it
        }
        return null
    }

    companion object Factory {
        private const val USER_TYPE = "UserType"
        private const val FIRST_NAME = "FirstName"
        private const val LAST_NAME = "LastName"
        private const val EMAIL = "Email"
        private const val PHONE = "PhoneNo"
        private const val IDENTIFIERS = "identifiers"
        private const val IDENTIFIER_PHONE = "phone"
        private const val IDENTIFIER_EMAIL = "email"
        private const val IMAGE_INFO = "imageInfo"
        private const val ORIGINAL = "original"
        private const val URL = "url"
        private const val RULES = "rules"

        fun fromData(userData: UserData) : User {
            val user = User()
            user.id = userData.UserID
            user.firstName = userData.FirstName
            user.lastName = userData.LastName
            // Only an object-shaped imageInfo is read; a missing original or url key throws, which
            // is caught so the rest of the user is still filled in.
            userData.imageInfo?.let { imageInfo ->
                if (imageInfo.isJsonObject) {
                    try {
                        user.userPicture =
                            URL((imageInfo as JsonObject).get(ORIGINAL).asJsonObject.get(URL).asString)
                    } catch (error: Exception) {
                        println(error.message)
                    }
                }
            }
            user.userType = UserType.valueOf(userData.UserType)
            user.email = userData.Email
            user.phone = userData.PhoneNo
            user.region = userData.region
            return user
        }

        fun fromJson(userJson: JsonObject): User {
            val user = User()
            // A missing UserType key passes null to valueOf, which gives Managed.
            user.userType = UserType.valueOf(userJson.get(USER_TYPE)?.asString)
            user.firstName = userJson.get(FIRST_NAME)?.asString
            user.lastName = userJson.get(LAST_NAME)?.asString
            if (userJson.notNull(IMAGE_INFO)) {
                try {
                    user.userPicture = URL(
                        userJson.get(IMAGE_INFO).asJsonObject.get(ORIGINAL).asJsonObject.get(URL).asString
                    )
                } catch (error: Exception) {
                    println(error.message)
                }
            }
            user.email = userJson.get(EMAIL)?.asString
            user.phone = userJson.get(PHONE)?.asString
            // Identifier entries are applied after Email and PhoneNo, so they override those
            // fields, and a later entry of the same kind overrides an earlier one.
            if (userJson.notNull(IDENTIFIERS)) {
                // Identifiers have the form "<kind>:<value>"
                userJson.get(IDENTIFIERS).asJsonArray.forEach {
                    // The first part is the kind and the last part is the value, so "phone:1:2"
                    // stores "2".
                    val identifier = it.asString.split(":")
                    if (identifier.first() == IDENTIFIER_PHONE) {
                        user.phone = identifier.last()
                    }

                    if (identifier.first() == IDENTIFIER_EMAIL) {
                        user.email = identifier.last()
                    }
                }
            }
            // mutableListOf creates an ArrayList, which the cast on the next line relies on; when
            // there is no rules key the list stays empty.
            user.ruleIDs = mutableListOf()
            userJson.get(RULES)?.asJsonArray?.forEach { (user.ruleIDs as ArrayList<String>).add(it.asString) }
            return user
        }

        fun usersFromJson(usersJson: JsonObject): List<User> {
            val users = mutableListOf<User>()
            // Each key becomes the user's id, because fromJson never sets id; every value must be
            // a JSON object, or asJsonObject throws.
            usersJson.keySet().forEach { key ->
                val user = User.fromJson(usersJson.get(key).asJsonObject)
                user.id = key
                users.add(user)
            }
            return users
        }
    }
}
