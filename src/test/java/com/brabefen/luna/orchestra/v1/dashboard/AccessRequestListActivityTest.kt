/*
 * Exercises the access-request flow end to end on the CloudApiRule server under Robolectric. Most
 * tests sign up a user through HttpURLConnection calls, store the returned token in LunaConfig and
 * set User.currentUser. They then drive AccessRequestListActivity, AccessRequestDetailActivity or
 * OrchestraEnrollmentActivity by clicking text found in their semantics trees. Activities a click
 * starts are built from the intent Robolectric recorded, and results are read back from the
 * server. tearDown restores the earlier current user and deletes any database rows a test saved.
 * The last test calls groupByStatus with no server or UI.
 */
package com.brabefen.luna.orchestra.v1.dashboard

import android.app.NotificationManager
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.Role
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.BridgeData
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.nodes
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestImpl
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestStatus
import com.brabefen.luna.orchestra.v1.enrollment.OrchestraEnrollmentActivity
import com.brabefen.luna.orchestra.v1.request.AccessRequestDetailActivity
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.system.notifications.LunaMessagingService
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.waitFramesUntil
import com.brabefen.luna.waitUntil
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.raizlabs.android.dbflow.structure.BaseModel
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sections.AccessSection

/** A service provider's access request, pushed to the app: the push opens the list, the list the request, which is denied there. */
@RunWith(RobolectricTestRunner::class)
class AccessRequestListActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * JUnit builds a new instance for each test, so this holds the user in place before that test
     * changed it.
     */
    private val userBefore = User.currentUser()
    /**
     * Database rows a test saves; tearDown deletes them so later tests don't see its house, lock
     * or bridge.
     */
    private val saved = mutableListOf<BaseModel>()

    @After
    fun tearDown() {
        User.setCurrentUser(userBefore)
        // Each row is deleted through its own delete().
        saved.forEach { it.delete() }
    }

    /**
     * The default token is read from LunaConfig at each call, so calls made after sign-up carry
     * it; sign-up passes null to send none. Any status other than 200 fails the test before the
     * body is read.
     */
    private fun call(method: String, path: String, body: String? = null, token: String? = LunaConfig.getConfig().accessToken): HttpURLConnection {
        val connection = URL(cloud.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("x-access-token", it) }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray encodes the body as UTF-8; writing to outputStream sends the
            // request body.
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        assertEquals(200, connection.responseCode)
        return connection
    }

    /**
     * Reads the whole body and parses it as a JSON object; a body that is not an object throws.
     */
    private fun read(connection: HttpURLConnection): JsonObject =
        JsonParser.parseString(connection.inputStream.bufferedReader().readText()).asJsonObject

    /**
     * Collects the text of every semantics node under root into one flat list, so callers can test
     * for a label with in.
     */
    private fun texts(root: View): List<String> =
        nodes(root).flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }

    /**
     * Matches text ignoring case, which lets the dialog's capitalised button be clicked by its
     * resource string. It then climbs to the nearest ancestor with a click action.
     */
    private fun click(root: View, text: String) {
        var node: SemanticsNode? = nodes(root).first { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text.equals(text, ignoreCase = true) }
        }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }

    @Test
    fun aPushedRequestIsListedAndDenyingItEndsIt() {
        app.initToLevel(1)
        // The sign-up's token header is stored, so every later call carries it.
        LunaConfig.getConfig().accessToken = call("POST", "users", """{"email":"owner@example.com","password":"pw"}""", null)
            .getHeaderField("x-access-token")
        // Opting in to Orchestra is what separates this user from the enrolment test below.
        val me = read(call("PUT", "users/me", """{"optedInToOrchestra":true}"""))
        User.setCurrentUser(User(me.get("UserID").asString))
        // Creates a request for the provider and keeps its accessID to check the stored status at
        // the end.
        val accessId = read(call("POST", "orchestra/accessrequests", """{"service":{"providerLabel":"Dog walkers"}}""")).get("accessID").asString

        // The data a push would carry. The service must turn it into exactly one notification, or
        // single throws.
        val push = RemoteMessage.Builder("app@fcm").addData("version", "3").addData("type", "orchestra").addData("message", "Dog walkers ask for access").build()
        Robolectric.setupService(LunaMessagingService::class.java).onMessageReceived(push)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The list is opened with the intent saved in the notification's PendingIntent, the one
        // tapping the notification would start.
        val list = Robolectric.buildActivity(AccessRequestListActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        waitUntil { "Dog walkers" in texts(list.window.decorView) }
        click(list.window.decorView, "Dog walkers")

        // nextStartedActivity removes the intent the list started when the row was clicked.
        // Building an activity from it is what opens the detail page.
        val detail = Robolectric.buildActivity(AccessRequestDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val deny = detail.getString(R.string.deny_access_button)
        waitUntil { deny in texts(detail.window.decorView) }
        click(detail.window.decorView, deny)
        val confirm = detail.getString(R.string.deny_access_label)
        // The dialog shows its buttons in capitals.
        waitUntil { ShadowDialog.getLatestDialog()?.let { confirm.uppercase() in texts(it.window!!.decorView) } == true }
        click(ShadowDialog.getLatestDialog().window!!.decorView, confirm)
        // The detail page finishes once the deny has gone through.
        waitUntil { detail.isFinishing }

        // The proof is on the server: the stored status must equal STATUS_DENIED's string.
        assertEquals(AccessRequestStatus.STATUS_DENIED.statusString, read(call("GET", "orchestra/accessrequests/$accessId")).get("status").asString)
        assertTrue(detail.isFinishing)
        list.finish()
    }

    /** A request answered elsewhere while its page shows: the page's deny is refused, and its error page shows. */
    @Test
    fun aDenyTheCloudRefusesShowsTheDenyErrorPage() {
        app.initToLevel(1)
        LunaConfig.getConfig().accessToken = call("POST", "users", """{"email":"owner2@example.com","password":"pw"}""", null)
            .getHeaderField("x-access-token")
        val me = read(call("PUT", "users/me", """{"optedInToOrchestra":true}"""))
        User.setCurrentUser(User(me.get("UserID").asString))
        // A second request, so the list shows two rows and the click has to pick Cleaners by name.
        call("POST", "orchestra/accessrequests", """{"service":{"providerLabel":"Dog walkers"}}""")
        val accessId = read(call("POST", "orchestra/accessrequests", """{"service":{"providerLabel":"Cleaners"}}""")).get("accessID").asString

        val list = Robolectric.buildActivity(AccessRequestListActivity::class.java, AccessRequestListActivity.newIntent(app)).setup().get()
        waitUntil { "Cleaners" in texts(list.window.decorView) && "Dog walkers" in texts(list.window.decorView) }
        click(list.window.decorView, "Cleaners")
        val detail = Robolectric.buildActivity(AccessRequestDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val deny = detail.getString(R.string.deny_access_button)
        waitUntil { deny in texts(detail.window.decorView) }
        // Refuses the request on the server after the page has loaded it, so the page's own deny
        // targets a request that was already answered.
        call("PUT", "orchestra/accessrequests/$accessId", """{"granted":false}""")
        click(detail.window.decorView, deny)
        val confirm = detail.getString(R.string.deny_access_label)
        waitUntil { ShadowDialog.getLatestDialog()?.let { confirm.uppercase() in texts(it.window!!.decorView) } == true }
        click(ShadowDialog.getLatestDialog().window!!.decorView, confirm)

        val error = detail.getString(R.string.ihs_access_request_detail_error_deny)
        // The test passes once the page shows the deny error string.
        waitFramesUntil { error in texts(detail.window.decorView) }
        assertTrue(error in texts(detail.window.decorView))
        list.finish()
    }

    @Test
    fun aUserNotEnrolledWhoOwnsALockOnABridgeIsOfferedTheSubscription() {
        app.initToLevel(1)
        LunaConfig.getConfig().accessToken = call("POST", "users", """{"email":"new@example.com","password":"pw"}""", null)
            .getHeaderField("x-access-token")
        // Unlike the other tests, this user never opts in to Orchestra.
        val me = User(read(call("GET", "users/me")).get("UserID").asString)
        User.setCurrentUser(me)
        // The house and lock as the database sync stores them.
        saved += HouseData(House("house-e", "Home")).also { it.save() }
        // The lock is in house-e and is owned by the current user.
        saved += LockData(Lock("L-e").apply { setHouseID("house-e"); addUser(me, Role.OWNER) }).also { it.save() }
        // The bridge lists L-e, so the owned lock sits on a bridge.
        saved += BridgeData(Bridge("bridge-e", "B-e").apply { lockIds = listOf("L-e") }).also { it.save() }

        val list = Robolectric.buildActivity(AccessRequestListActivity::class.java, AccessRequestListActivity.newIntent(app)).setup().get()
        // The list starts the next page by itself. The wait ends as soon as any activity is
        // started, and the assertion below checks that it is the enrolment page.
        waitUntil { shadowOf(list).peekNextStartedActivity() != null }
        val enrolment = shadowOf(list).nextStartedActivity
        assertEquals(OrchestraEnrollmentActivity::class.java.name, enrolment.component!!.className)
        val page = Robolectric.buildActivity(OrchestraEnrollmentActivity::class.java, enrolment).setup().get()
        val next = page.getString(R.string.sr_button_continue)
        waitUntil { next in texts(page.window.decorView) }
        // Continue leads to the step that offers the subscription.
        click(page.window.decorView, next)

        val subscribe = page.getString(R.string.ihs_subscribe_title)
        waitFramesUntil { subscribe in texts(page.window.decorView) }
        assertTrue(subscribe in texts(page.window.decorView))
        list.finish()
    }

    /** Of the owner's two locks synced from the cloud, the one on a bridge is the door a request offers, and approving grants it. */
    @Test
    fun aRequestIsApprovedWithTheLockOnABridge() {
        // Registers bridge B-ar1 holding L-ar1 and marks it online; L-ar2 is given no bridge.
        cloud.post("bridges", """{"mfgBridgeID":"B-ar1","lockID":"L-ar1","model":"CORONADO"}""")
        cloud.post("bridges/online", """{"serial":"B-ar1","networkSSID":"Home"}""")
        syncLocksFromCloud(cloud, "ar@example.com", """{"LockID":"L-ar1","LockName":"Front"}""", """{"LockID":"L-ar2","LockName":"Back"}""")
        val accessId = read(call("POST", "orchestra/accessrequests", """{"service":{"providerLabel":"Dog walkers"}}""")).get("accessID").asString

        // Opens the detail page directly by id, without the list.
        val detail = Robolectric.buildActivity(AccessRequestDetailActivity::class.java, AccessRequestDetailActivity.newIntent(app, accessId)).setup().get()
        val model = detail.getViewModel()
        // Blocks until the model's initial load has finished, so locks is filled before it is
        // read.
        runBlocking { model.inited.await() }
        // Of the two synced locks, only L-ar1, the one on B-ar1, is offered.
        assertEquals(listOf("L-ar1"), model.locks.map { it.id })
        // The approval runs through the model itself, not through a click, and must return
        // AuResult.Success.
        assertTrue(runBlocking { model.approveRequest() } is AuResult.Success)
        val request = read(call("GET", "orchestra/accessrequests/$accessId"))
        // The server must record the request as granted and tie it to L-ar1.
        assertEquals(listOf("granted", "L-ar1"), listOf(request["status"].asString, request["lockID"].asString))
        detail.finish()
    }

    @Test
    fun grantedRequestsAreActiveAndAnsweredOrEndedOnesPast() {
        // Each request uses its status string as its id and user id, so the grouped ids name the
        // statuses directly.
        fun request(status: String) = AccessRequestImpl(status, AccessRequestStatus(status), status, null, null, null, null, null, null, null, null, null, null)
        // Five statuses go in. The expected map has three sections: pending alone, granted as
        // active, and denied, expired and revoked as past, in their input order.
        val sections = groupByStatus(listOf("pending", "granted", "denied", "expired", "revoked").map(::request))
            .mapValues { (_, requests) -> requests.map { it.id } }
        assertEquals(mapOf(AccessSection.Pending to listOf("pending"), AccessSection.Active to listOf("granted"),
            AccessSection.Past to listOf("denied", "expired", "revoked")), sections)
    }
}
