package com.brabefen.luna.ui.main.keychain

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.AppStart
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.database.DatabaseSyncService
import com.brabefen.luna.model.User
import com.brabefen.luna.model.livedata.Status
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.click
import com.brabefen.luna.texts
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.system.notifications.LunaMessagingService
import com.brabefen.luna.ui.main.eula.EulaActivity
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingsActivity
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.waitUntil
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The house list as the launcher opens it for a signed-in user after the first sync (#1, #16), and its EULA gate (#13). */
@RunWith(RobolectricTestRunner::class)
class KeychainActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @After
    fun tearDown() {
        // signedInAccount stores the user ID in LunaConfig; both are cleared so the next launch
        // does not find this session.
        User.setCurrentUser(null)
        LunaConfig.getConfig().currentUserID = null
    }

    @Test
    fun theLauncherShowsBothSyncedHousesAndOpensOne() {
        val houses = cloud.signedInAccount("Beach house", "City flat").houses
        val keychain = launchFromTheLauncher(KeychainActivity::class.java)
        // The houses show once the launcher's first sync has fetched them.
        waitUntil { AppStart.visibleText(keychain.window.decorView).containsAll(listOf("Beach house", "City flat")) }

        val list = keychain.findViewById<RecyclerView>(R.id.keychain_recycleview)
        // Only the rows the RecyclerView has laid out are searched, picking the one whose visible
        // text holds the name.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { "City flat" in AppStart.visibleText(it) }
        row.performClick()

        val opened = shadowOf(keychain).nextStartedActivity
        assertEquals(HouseActivity::class.java.name, opened.component!!.className)
        // The house screen is asked for by the cloud's ID for that house.
        assertEquals(houses.getValue("City flat"), opened.getStringExtra(LunaIntents.HOUSE_EXTRAS_KEY))
    }

    /**
     * An account whose cloud record has no region is asked for it on the house list; "set region" opens the region
     * list, the region picked there is the cloud's, and the next start asks no more. Two accounts pick two regions.
     */
    @Test
    fun anAccountWhoseCloudRecordHasNoRegionIsAskedForItAndKeepsTheRegionPicked() {
        // Two passes, each with its own account, country and the region code the cloud should then
        // hold.
        for ((email, country, code) in listOf(Triple("dana@example.com", "Sweden", "SE"), Triple("eli@example.com", "Germany", "DE"))) {
            val account = cloud.signedInAccount("Beach house", "City flat", email = email)
            // The account's cloud record is given a null region.
            account.put("users/me", """{"region":null}""")
            val keychain = launchFromTheLauncher(KeychainActivity::class.java)
            val title = keychain.getString(R.string.user_region_check_dialog_title)
            // True while the latest dialog is showing and holds the region prompt's title; reused
            // below to check that the next start shows none.
            val asked = { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { title in AppStart.visibleText(it.window!!.decorView) } == true }
            // The wait needs both the prompt and the synced list.
            waitUntil { asked() && AppStart.visibleText(keychain.window.decorView).containsAll(listOf("Beach house", "City flat")) }
            assertTrue(asked())
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
            // The positive button started UserSettingsActivity; building it from that intent shows
            // the region list as a dialog.
            Robolectric.buildActivity(UserSettingsActivity::class.java, shadowOf(keychain).nextStartedActivity).setup()
            val regions = ShadowDialog.getLatestDialog().window!!.decorView
            waitUntil { country in texts(regions) }
            // The country is clicked by its visible name once the list has loaded it.
            click(regions, country)

            // The pick is written to the cloud record as its code, for example SE for Sweden in
            // the first pass.
            waitUntil { cloud.get("users/${account.userId}").contains("\"region\":\"$code\"") }
            assertTrue(cloud.get("users/${account.userId}").contains("\"region\":\"$code\""))
            // The next start reads the account from the cloud again.
            User.setCurrentUser(null)
            // A record that now has a region leads to no prompt on this start.
            val again = launchFromTheLauncher(KeychainActivity::class.java)
            waitUntil { AppStart.visibleText(again.window.decorView).containsAll(listOf("Beach house", "City flat")) }
            assertTrue(!asked())
            // Cleared again before the next pass signs in its own account.
            User.setCurrentUser(null)
        }
    }

    @Test
    fun termsTheCloudSaysAreNotAcceptedAreShownAndTheAcceptanceReachesTheCloud() {
        val account = cloud.signedInAccount("Beach house")
        // The cloud record says the terms are not accepted.
        account.put("users/me", """{"eulaAccepted":false}""")
        val keychain = launchFromTheLauncher(KeychainActivity::class.java)

        var asked: Intent? = null
        // Each poll takes the next started activity until it is the EULA screen.
        waitUntil { asked = shadowOf(keychain).nextStartedActivity; asked?.component?.className == EulaActivity::class.java.name }
        assertEquals(EulaActivity::class.java.name, asked?.component?.className)
        val eula = Robolectric.buildActivity(EulaActivity::class.java, asked).setup().get()
        // The privacy checkbox is ticked before agreeing.
        eula.findViewById<CheckBox>(R.id.privacy_policy_check_box).isChecked = true
        eula.findViewById<Button>(R.id.eula_i_agree_button).performClick()
        assertTrue(eula.isFinishing)
        // The two activities are built separately, so the EULA screen's result code and intent are
        // handed to the house list as the result of its request.
        shadowOf(keychain).receiveResult(asked, shadowOf(eula).resultCode, shadowOf(eula).resultIntent)

        // The house list sends the acceptance on to the cloud record.
        waitUntil { cloud.get("users/${account.userId}").contains("\"eulaAccepted\":true") }
        assertTrue(cloud.get("users/${account.userId}").contains("\"eulaAccepted\":true"))
    }

    /** An alarm's notification opens its house once; back on the house list, the list reloads and stays. */
    @Test
    fun anAlarmNotificationOpensItsHouseOnceAndTheListStaysWhenReturnedTo() {
        val account = cloud.signedInAccount("Home", "Cabin")
        // The mock alarm hub is placed in the Home house.
        val hub = MockAlarmDevices.alarmHubDto.copy(houseId = account.houses.getValue("Home"))
        cloud.put("alarms/${hub.alarmId}", Gson().toJson(hub))
        // The credentials give the account's user a superuser role with always access on the
        // alarm.
        val credentials = """{"userID":"${account.userId}","roles":["superuser"],"rules":{"accessType":"always"}}"""
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "alarms/${hub.alarmId}/credentials")
            .post(credentials.toRequestBody("application/json".toMediaType())).build()).execute().close()
        val first = launchFromTheLauncher(KeychainActivity::class.java)
        waitUntil { AppStart.visibleText(first.window.decorView).containsAll(listOf("Home", "Cabin")) }

        // A version 2 push with status alarm_hub_online for the hub's house, naming the alarm in
        // its extra JSON.
        val push = RemoteMessage.Builder("app@fcm").addData("version", "2").addData("status", "alarm_hub_online")
            .addData("message", "The hub is online").addData("houseID", hub.houseId)
            .addData("extra", """{"alarmID":"${hub.alarmId}"}""").build()
        // The messaging service is handed the push directly.
        Robolectric.setupService(LunaMessagingService::class.java).onMessageReceived(push)
        val notifications = shadowOf(first.getSystemService(NotificationManager::class.java))
        // single() requires exactly one notification; savedIntent is the intent its PendingIntent
        // wraps, the one a tap would send.
        val tapped = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        val screen = Robolectric.buildActivity(KeychainActivity::class.java, tapped).setup()
        val keychain = screen.get()
        var opened: Intent? = null
        // The list opened from the notification starts the house screen.
        waitUntil { opened = shadowOf(keychain).nextStartedActivity; opened != null }
        assertEquals(HouseActivity::class.java.name, opened!!.component!!.className)
        assertEquals(hub.houseId, opened!!.getStringExtra(LunaIntents.HOUSE_EXTRAS_KEY))

        // Back from the house, the list reloads its houses.
        screen.pause().resume()
        // Resuming reloads the list; the wait holds until its LiveData reports SUCCESS.
        waitUntil { keychain.keychainViewModel.getKeychainLiveData().value?.status == Status.SUCCESS }
        shadowOf(Looper.getMainLooper()).idle()
        // No second house screen is started after the reload, so the notification's house opens
        // once.
        assertNull(shadowOf(keychain).nextStartedActivity)
    }
}

/** An account on the cloud stand-in with its houses (each with a lock it owns) by name. */
internal class CloudAccount(val userId: String, val token: String, val houses: Map<String, String>, private val cloud: CloudApiRule) {
    /** Puts a document of this account on the stand-in, as the cloud would hold it. */
    fun put(path: String, json: String) {
        // Every request carries the account's token header.
        val request = Request.Builder().url(cloud.baseUrl() + path).header("x-access-token", token)
            .put(json.toRequestBody("application/json".toMediaType()))
        // The response is closed unread; its status is not checked.
        OkHttpClient().newCall(request.build()).execute().close()
    }
}

/**
 * A new account on the stand-in, with a house of each of [houseNames] holding a lock it owns, whose session an
 * earlier sign-in left stored on this phone (nothing else: the launcher's first sync fetches the rest).
 */
internal fun CloudApiRule.signedInAccount(vararg houseNames: String, email: String = "dana@example.com"): CloudAccount {
    val http = OkHttpClient()
    // Posts JSON, adding the token header when one is given; the caller closes the response.
    fun post(path: String, json: String, token: String? = null) = Request.Builder().url(baseUrl() + path)
        .post(json.toRequestBody("application/json".toMediaType()))
        .apply { token?.let { header("x-access-token", it) } }
        .build().let { http.newCall(it).execute() }
    // The new user's token comes back in a header and its ID in the body.
    val (token, userId) = post("users", """{"email":"$email","firstName":"Dana","password":"pw","region":"US"}""").use {
        it.header("x-access-token")!! to JsonParser.parseString(it.body!!.string()).asJsonObject.get("userId").asString
    }
    // For each house name at index i, a house is created and then a lock L$i in it with serial
    // S$i, owned by the user as superuser; two names give locks L0 and L1.
    val houses = houseNames.withIndex().associate { (i, name) ->
        val houseId = post("houses", """{"HouseName":"$name"}""", token).use {
            JsonParser.parseString(it.body!!.string()).asJsonObject.get("HouseID").asString
        }
        post("locks", """{"LockID":"L$i","LockName":"Front $i","HouseID":"$houseId","SerialNumber":"S$i","users":{"$userId":{"UserType":"superuser"}}}""", token).close()
        name to houseId
    }
    // The session goes into LunaConfig; the user record itself is left for the launcher's sync.
    LunaConfig.getConfig().apply { currentUserID = userId; accessToken = token }
    return CloudAccount(userId, token, houses, this)
}

/**
 * Starts the manifest's launcher activity as Android does (or the screen a finished one started, [from]) and follows
 * the screens it opens (the host runs the first sync's service when a screen starts it) until one of [type] shows.
 */
internal fun <T : Activity> launchFromTheLauncher(type: Class<T>, from: Intent? = null): T {
    val app = ApplicationProvider.getApplicationContext<Luna>()
    val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    // Without from, the intent targets the package's launcher activity; single() fails unless
    // there is exactly one.
    var intent = from ?: main.setClassName(app, app.packageManager.queryIntentActivities(main, 0).single().activityInfo.name)
    while (true) {
        // Each intent names its activity class, which is built and taken to resumed.
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        // The loop ends once the built activity is of the requested type.
        if (type.isInstance(activity)) return type.cast(activity)!!
        var next: Intent? = null
        // Each poll runs a started DatabaseSyncService in place (any other started service is
        // popped and dropped) and looks for the next screen from the activity, or else from the
        // application.
        waitUntil(1000, 20) {
            shadowOf(app).nextStartedService?.takeIf { it.component?.className == DatabaseSyncService::class.java.name }
                ?.let { Robolectric.buildService(DatabaseSyncService::class.java, it).create().startCommand(0, 1) }
            next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            next != null
        }
        // If no screen was started within the wait, the walk ends with an AssertionError naming
        // the stuck activity.
        intent = next ?: throw AssertionError("${activity.javaClass.name} opened no screen")
    }
}
