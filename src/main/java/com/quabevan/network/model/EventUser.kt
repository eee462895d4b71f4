/*
 * Holds one user's ID, first and last name, and thumbnail, all nullable.
 */
package com.quabevan.network.model

data class EventUser(val UserID: String?,
                     val FirstName: String?,
                     val LastName: String?,
                     val thumbnail: String?)
