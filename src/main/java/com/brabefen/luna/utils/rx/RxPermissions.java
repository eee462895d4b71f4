/*
 * Requests one runtime permission as a Maybe<Boolean>. A permission already granted answers true
 * at once. Otherwise the hosting activity is found by unwrapping the context, and the rationale
 * Maybe is consulted when the system asks for an explanation. The request runs through a launcher
 * registered with the activity's result registry for that one call, whose callback also spots a
 * permanent refusal before emitting.
 */
package com.brabefen.luna.utils.rx;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.Maybe;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for one runtime permission and emits whether it is granted. When the system says to explain
 * first, the rationale (a dialog's answer) decides whether to ask; when the permission is refused for
 * good, onDeniedForever runs (it shows how to grant it in the settings). The request goes through the
 * screen's activity-result registry.
 */
public class RxPermissions {
    /**
     * Shared across instances so that every registration gets its own key and overlapping requests
     * do not collide in a registry.
     */
    private static final AtomicInteger keys = new AtomicInteger();

    private final Context context;
    private final Maybe<Boolean> rationale;
    private final Runnable onDeniedForever;

    public RxPermissions(Context context, Maybe<Boolean> rationale, Runnable onDeniedForever) {
        this.context = context;
        this.rationale = rationale;
        this.onDeniedForever = onDeniedForever;
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Maybe<Boolean> requestPermissions(String permission) {
        if (isGranted(context, permission)) {
            return Maybe.just(true);
        }
        final Activity activity = activityOf(context);
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // A rationale that answers false emits false without asking. One that completes empty
            // ends the whole request empty.
            return rationale.flatMap(goOn -> goOn ? request(activity, permission) : Maybe.just(false));
        }
        return request(activity, permission);
    }

    private Maybe<Boolean> request(Activity activity, String permission) {
        return Maybe.create(emitter -> {
            // A one-slot array so the result callback can reach the launcher that register
            // returns, and unregister it once the answer arrives.
            final ActivityResultLauncher<String>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                    "rx_permissions_" + keys.incrementAndGet(),
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        launcher[0].unregister();
                        // After a refusal, a false rationale check means the permission is treated
                        // as refused for good, so onDeniedForever runs before false is emitted.
                        if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                            onDeniedForever.run();
                        }
                        emitter.onSuccess(granted);
                    });
            launcher[0].launch(permission);
        });
    }

    private static Activity activityOf(Context context) {
        // Unwraps ContextWrapper layers until an Activity is reached. request then casts it to
        // ComponentActivity, so the host must be one.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
