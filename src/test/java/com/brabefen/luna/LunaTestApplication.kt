package com.brabefen.luna

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.LifecycleDispatcher
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.ContinuationInterceptor

/**
 * The app as the tests run it (robolectric.properties): Luna, with one repair before each test.
 *
 * Compose keeps one UI dispatcher per JVM (AndroidUiDispatcher.Main: the main thread's recomposers and the
 * global snapshot manager run on it), marked "scheduled" while its callback waits on the main looper.
 * Robolectric empties the looper at each test's end, so a dispatch still pending then is never run and the
 * dispatcher waits for it forever: in every later test, screens draw once and never recompose. Before each test
 * such stale work of the last test's screens is dropped (running it would restart their animations in this
 * test), and the global snapshot manager's, which every screen needs, is posted again.
 *
 * After each test the screens of the activities still open are disposed: an animation left running (a progress
 * spinner) would otherwise keep asking for frames, and the next test's looper would draw them without end.
 *
 * Android makes the manifest's content providers (the start-up one, which starts the process lifecycle) before the
 * app's onCreate; Robolectric makes them only when asked. Each test's app makes them here, as a new process: the
 * start-up library and the process lifecycle, kept in statics of the one JVM, begin again.
 */
class LunaTestApplication : Luna(), TestLifecycleApplication {

    override fun beforeTest(method: Method) {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val handler = field(dispatcher, "handler").get(dispatcher) as Handler
        val callback = field(dispatcher, "dispatchCallback").get(dispatcher) as Runnable
        synchronized(field(dispatcher, "lock").get(dispatcher)!!) {
            val scheduled = field(dispatcher, "scheduledTrampolineDispatch")
            if (!scheduled.getBoolean(dispatcher) || handler.hasCallbacks(callback)) return
            @Suppress("UNCHECKED_CAST")
            val tasks = field(dispatcher, "toRunTrampolined").get(dispatcher) as MutableList<Runnable>
            tasks.retainAll { "GlobalSnapshotManager" in it.toString() }
            (field(dispatcher, "toRunOnFrame").get(dispatcher) as MutableList<*>).clear()
            field(dispatcher, "scheduledFrameDispatch").setBoolean(dispatcher, false)
            scheduled.setBoolean(dispatcher, tasks.isNotEmpty())
            if (tasks.isNotEmpty()) handler.post(callback)
        }
    }

    private val openActivities = LinkedHashSet<Activity>()

    override fun onCreate() {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        (LifecycleDispatcher::class.java.getDeclaredField("initialized").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        val process = ProcessLifecycleOwner.get()
        listOf("startedCounter", "resumedCounter").forEach { field(process, it).setInt(process, 0) }
        listOf("pauseSent", "stopSent").forEach { field(process, it).setBoolean(process, true) }
        // With the PubNub keys unset, the served client refuses a subscribe and ends the JVM at the next disconnect
        // (Endpoint.silentCancel's System.exit): a test that sets none gets keys and a loopback origin that no one
        // serves, so its channels fail as unreachable. Tests with the stand-in set their own.
        mapOf(com.brabefen.luna.dagger.DataStreamModule.PUBNUB_PUBLISH_KEY_PROPERTY to "pub-test",
            com.brabefen.luna.dagger.DataStreamModule.PUBNUB_SUBSCRIBE_KEY_PROPERTY to "sub-test",
            com.brabefen.luna.dagger.DataStreamModule.PUBNUB_ORIGIN_PROPERTY to "127.0.0.1:9")
            .forEach { (key, value) -> if (System.getProperty(key) == null) System.setProperty(key, value) }
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it)
        }
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { openActivities += activity }
            override fun onActivityDestroyed(activity: Activity) { openActivities -= activity }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        openActivities.forEach { activity -> activity.window?.peekDecorView()?.let(::disposeCompositions) }
        openActivities.clear()
        // RxPubnub's channel holders are JVM-wide (a process keeps them): the next test's app would find a channel
        // this test asked for and never subscribe its own client to it.
        val holders = Class.forName("com.brabefen.luna.network.dataStream.RxPubnub").getDeclaredField("holders")
        (holders.apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The video lock's MQTT client and its repository's config flag are JVM-wide too: the next test's app would
        // find the client (and the manager that made it) bound to this test's app, its activities and broker, and never
        // fetch its own parameters.
        val xmClient = Class.forName("com.xm.xm_mqtt.MqttClient").getDeclaredField("instance").apply { isAccessible = true }
        (xmClient.get(null) as com.xm.xm_mqtt.MqttClient?)?.disconnect(0)
        xmClient.set(null, null)
        Class.forName("com.xm.xm_mqtt.XmMqttManager").getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        com.brabefen.luna.ui.videostreaming.XmVideoStreamingRepository.configReady = false
    }

    private fun disposeCompositions(view: View) {
        if (view is AbstractComposeView) view.disposeComposition()
        if (view is ViewGroup) (0 until view.childCount).forEach { disposeCompositions(view.getChildAt(it)) }
    }

    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
}
