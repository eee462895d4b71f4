package com.quabevan.model.data

import com.google.gson.JsonElement

// Data class to hold user information
data class UserData(
    val UserID: String?,
    val UserType: String?,
    val FirstName: String?,
    val LastName: String?,
    val Email: String?,
    val PhoneNo: String?,
    val imageInfo: JsonElement?,
    val rules: List<String>?,
    val region: String?
)
