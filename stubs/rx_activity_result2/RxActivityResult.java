/*
 * Stand-in for the RxActivityResult library (rx_activity_result2): it is not served by a registry.
 * Only what the app calls: on(activity or fragment).startIntent(intent) starts the Intent and emits
 * its result once, as a Result carrying the caller, the result code and the data. The result comes
 * back through the host activity's ActivityResultRegistry (the host must be a ComponentActivity).
 * Written in Java, as the library is, so that Kotlin callers see its types as platform types.
 */
package rx_activity_result2;

import android.app.Activity;
import android.content.Intent;
import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import io.reactivex.Observable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public final class RxActivityResult {
    private static final AtomicInteger keys = new AtomicInteger();

    private RxActivityResult() {
    }

    public static <T extends Activity> Builder<T> on(T activity) {
        return new Builder<>(activity, () -> activity);
    }

    public static <T extends Fragment> Builder<T> on(T fragment) {
        return new Builder<>(fragment, fragment::requireActivity);
    }

    public static class Builder<T> {
        private final T ui;
        private final Supplier<Activity> host;

        Builder(T ui, Supplier<Activity> host) {
            this.ui = ui;
            this.host = host;
        }

        public Observable<Result<T>> startIntent(Intent intent) {
            return Observable.create(emitter -> {
                ActivityResultRegistry registry = ((ComponentActivity) host.get()).getActivityResultRegistry();
                @SuppressWarnings("unchecked")
                ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
                launcher[0] = registry.register("rx_activity_result_" + keys.incrementAndGet(),
                        new ActivityResultContracts.StartActivityForResult(), result -> {
                            launcher[0].unregister();
                            emitter.onNext(new Result<>(ui, result.getResultCode(), result.getData()));
                            emitter.onComplete();
                        });
                emitter.setCancellable(() -> launcher[0].unregister());
                launcher[0].launch(intent);
            });
        }
    }
}
