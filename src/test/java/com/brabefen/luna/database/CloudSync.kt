package com.brabefen.luna.database

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.startup.FirstTimeSetupActivity
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Signs a new user up on the cloud stand-in with a house holding [locks] (each lock's info JSON, which gets the
 * house and the user as its owner), signs the app in and runs the app's first database sync, as after a sign-in.
 * Returns the house id.
 */
internal fun syncLocksFromCloud(cloud: CloudApiRule, email: String, vararg locks: String): String {
    val http = OkHttpClient()
    fun post(path: String, json: String, token: String? = null): JsonObject {
        val request = Request.Builder().url(cloud.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType()))
        token?.let { request.header("x-access-token", it) }
        return http.newCall(request.build()).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }
    val account = post("users", """{"email":"$email","firstName":"Ana","password":"pw"}""")
    val token = account["accessToken"].asString
    val userId = account["userId"].asString
    val houseId = post("houses", """{"HouseName":"Home"}""", token)["HouseID"].asString
    for (lock in locks) {
        val json = JsonParser.parseString(lock).asJsonObject
        json.addProperty("HouseID", houseId)
        json.add("users", JsonParser.parseString("""{"$userId":{"UserType":"superuser"}}"""))
        post("locks", json.toString(), token)
    }
    // The locks' capabilities: what the test put there, else none.
    if (cloud.get("devices/capabilities").contains("Not found")) cloud.put("devices/capabilities", """{"lock":{}}""")
    LunaConfig.getConfig().accessToken = token
    LunaConfig.getConfig().currentUserID = userId
    User.setCurrentUser(User(userId))

    // The first sync after a sign-in runs under the first-time setup screen, which the launcher opens.
    Luna.getApp().initToLevel(2)
    val app = ApplicationProvider.getApplicationContext<Application>()
    val setup = Robolectric.buildActivity(FirstTimeSetupActivity::class.java, FirstTimeSetupActivity.createIntent(app)).setup().get()
    ShadowLooper.idleMainLooper()
    Robolectric.buildService(DatabaseSyncService::class.java, shadowOf(app).nextStartedService!!).create().startCommand(0, 1)
    waitUntil(300, 50) { shadowOf(setup).nextStartedActivity != null }
    return houseId
}
