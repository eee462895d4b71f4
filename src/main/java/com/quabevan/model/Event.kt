/*
 * Builds Event objects either from an EventData record or directly from a Gson JsonObject. Both
 * paths fill the same fields and hand the nested user object to userFromEventJson. The keys read
 * by fromJson and by the user parser are the private constants in the Factory companion.
 */
package com.quabevan.model

import com.quabevan.model.data.EventData
import com.quabevan.util.notNull
import com.google.gson.JsonObject
import java.net.URL

@Suppress("MemberVisibilityCanBePrivate", "unused")
class Event {

    var action: String? = null
    var deviceID: String? = null
    var deviceType: String? = null
    var id: String? = null
    var timestamp: Long? = null
    var user: User? = null
    var title: String? = null

    companion object Factory {
        private const val USER = "user"
        private const val TITLE = "title"
        private const val TIMESTAMP = "timestamp"
        private const val ACTION = "action"
        private const val USER_ID = "userID"
        private const val FIRST_NAME = "firstname"
        private const val LAST_NAME = "lastname"
        private const val THUMBNAIL = "thumbnail"
        private const val ID = "id"
        private const val DEVICE_TYPE = "deviceType"
        private const val DEVICE_ID = "deviceID"

        /**
         * An absent id or name key leaves that User field null. The thumbnail becomes a URL only
         * after the notNull check, and a malformed string there makes the URL constructor throw
         * MalformedURLException.
         */
        private fun userFromEventJson(json: JsonObject): User {
            val user = User()
            user.id = json[USER_ID]?.asString
            user.firstName = json[FIRST_NAME]?.asString
            user.lastName = json[LAST_NAME]?.asString
            if (json.notNull(THUMBNAIL)) {
                user.userPicture = URL(json[THUMBNAIL]?.asString)
            }
            return user
        }

        internal fun fromData(eventData: EventData): Event {
            val event = Event()

            event.id = eventData.id
            event.timestamp = eventData.timestamp
            event.action = eventData.action
            event.deviceID = eventData.deviceID
            event.deviceType = eventData.deviceType

            // A missing user leaves event.user null rather than holding an empty User.
            eventData.user?.let {
                event.user = userFromEventJson(it)
            }

            event.title = eventData.title

            return event
        }

        /**
         * Any absent key leaves its field null; the user is parsed only when the notNull check
         * passes.
         */
        fun fromJson(eventJson: JsonObject): Event {
            val event = Event()

            event.id = eventJson[ID]?.asString
            event.timestamp = eventJson[TIMESTAMP]?.asLong
            event.action = eventJson[ACTION]?.asString
            event.deviceID = eventJson[DEVICE_ID]?.asString
            event.deviceType = eventJson[DEVICE_TYPE]?.asString

            if (eventJson.notNull(USER)) { event.user = userFromEventJson(eventJson[USER].asJsonObject) }

            event.title = eventJson[TITLE]?.asString

            return event
        }
    }
}
