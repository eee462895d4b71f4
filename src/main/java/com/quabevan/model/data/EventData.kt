/*
 * Plain holder for one event record; user stays raw Gson JSON and may be null.
 */
package com.quabevan.model.data

import com.google.gson.JsonObject

internal class EventData(
    val id: String,
    val timestamp: Long,
    val action: String,
    val deviceID: String,
    val deviceType: String,
    val user: JsonObject?,
    val title: String
)
