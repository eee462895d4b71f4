/*
 * Stand-in for the RxActivityResult library (rx_activity_result2): it is not served by a registry.
 * Only what the app calls: on(activity or fragment).startIntent(intent) starts the Intent and emits
 * its result once, as a Result carrying the caller, the result code and the data. The result comes
 * back through the host activity's ActivityResultRegistry (the host must be a ComponentActivity).
 */
package rx_activity_result2

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import java.util.concurrent.atomic.AtomicInteger

class Result<T>(private val targetUI: T, private val resultCode: Int, private val data: Intent?) {
    fun targetUI(): T = targetUI
    fun resultCode(): Int = resultCode
    fun data(): Intent? = data
}

object RxActivityResult {
    private val keys = AtomicInteger()

    @JvmStatic
    fun <T : Activity> on(activity: T): Builder<T> = Builder(activity) { activity }

    @JvmStatic
    fun <T : Fragment> on(fragment: T): Builder<T> = Builder(fragment) { fragment.requireActivity() }

    class Builder<T> internal constructor(private val ui: T, private val host: () -> Activity) {
        fun startIntent(intent: Intent): Observable<Result<T>> = Observable.create { emitter ->
            val registry = (host() as ComponentActivity).activityResultRegistry
            lateinit var launcher: ActivityResultLauncher<Intent>
            launcher = registry.register("rx_activity_result_" + keys.incrementAndGet(),
                ActivityResultContracts.StartActivityForResult()) { result ->
                launcher.unregister()
                emitter.onNext(Result(ui, result.resultCode, result.data))
                emitter.onComplete()
            }
            emitter.setCancellable { launcher.unregister() }
            launcher.launch(intent)
        }
    }
}
