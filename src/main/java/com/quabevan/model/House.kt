/*
 * Builds House objects from a HouseData record or a Gson JsonObject, and finds a member by id.
 * fromData fills id, name, picture, locks and users where present, while fromJson fills only id
 * and name.
 */
package com.quabevan.model

import androidx.core.text.HtmlCompat
import com.quabevan.model.data.HouseData
import com.google.gson.JsonObject
import java.net.URL

@Suppress("unused")
class House {
    var id: String? = null
    var housePicture: URL? = null
    var locks: List<Lock>? = null
    var name: String? = null
    var users: List<User>? = null

    override fun toString() : String {
        return "House[$name::$id]"
    }

    companion object Factory {
        private const val HOUSE_ID = "houseID"
        private const val HOUSE_NAME = "houseName"

        @Suppress("unused")
        private const val URL = "url"

        internal fun fromData(houseData: HouseData): House {
            val house = House()

            house.id = houseData.HouseID

            // HTML entities in the stored name are decoded, so "Tom &amp; Ann" becomes "Tom &
            // Ann".
            houseData.HouseName?.let {
                house.name = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
            }

            houseData.imageInfo?.let {
                house.housePicture = URL(it.get(URL).asString)
            }

            houseData.locks?.let { house.locks = houseData.getLockArray() }
            houseData.users?.let {  house.users = User.usersFromJson(it) }

            return house
        }

        fun fromJson(houseJson: JsonObject): House {
            val house = House()
            house.id = houseJson[HOUSE_ID]?.asString
            // A missing name becomes an empty string here, unlike fromData, where the name stays
            // null.
            house.name =
                    HtmlCompat.fromHtml(houseJson[HOUSE_NAME]?.asString ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY).toString() // convert the HTML string into text as needed

            return house
        }
    }

    /**
     * Returns null only when users is null; otherwise first throws NoSuchElementException if no
     * user has the id.
     */
    fun user(userID: String): User? {
        return users?.first { it.id == userID }
    }
}
