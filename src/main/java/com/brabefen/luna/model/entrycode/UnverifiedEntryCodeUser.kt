/*
 * Copies the first name, last name and phone of an EntryCodeUser or a User into this data class,
 * whose fields all allow null. Both from overloads are @JvmStatic, so Java can call them on the
 * class.
 */
package com.brabefen.luna.model.entrycode

import com.brabefen.luna.model.User

data class UnverifiedEntryCodeUser (
    val firstName: String?,
    val lastName: String?,
    val phone: String?
) {
    companion object {
        @JvmStatic
        fun from(user: EntryCodeUser): UnverifiedEntryCodeUser {
            return UnverifiedEntryCodeUser(
                firstName = user.firstName,
                lastName = user.lastName,
                phone = user.phone
            )
        }

        @JvmStatic
        fun from(user: User): UnverifiedEntryCodeUser {
            // The User type names this field phoneNumber, while EntryCodeUser names it phone.
            return UnverifiedEntryCodeUser(
                firstName = user.firstName,
                lastName = user.lastName,
                phone = user.phoneNumber
            )
        }
    }
}
