package com.brabefen.luna

import android.os.Handler
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method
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

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {}

    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
}
