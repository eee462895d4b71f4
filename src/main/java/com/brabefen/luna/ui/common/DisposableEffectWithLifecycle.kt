package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Runs the given callbacks on the lifecycle events of the screen's owner, for as long as the caller stays
 * in composition; an event with no callback of its own goes to onOnLifecycleEvent. The latest callbacks are
 * used, so callers may pass new lambdas on each recomposition. A change of key1 or key2 starts the observing
 * afresh; onDispose (or onRelease) runs when it ends.
 */
@Composable
fun DisposableEffectWithLifecycle(
    onCreate: (() -> Unit)? = null,
    onStart: (() -> Unit)? = null,
    onResume: (() -> Unit)? = null,
    onPause: (() -> Unit)? = null,
    onStop: (() -> Unit)? = null,
    onDestroy: (() -> Unit)? = null,
    key1: Any? = null,
    key2: Any? = null,
    onOnLifecycleEvent: (LifecycleOwner, Lifecycle.Event) -> Unit = { _, _ -> },
    onDispose: () -> Unit = {},
    onResumed: (() -> Unit)? = null,
    onDestroyed: (() -> Unit)? = null,
    onRelease: (() -> Unit)? = null,
    // The palm registration's Bluetooth permission check, run as the page resumes.
    onBluetoothInit: (() -> Unit)? = null,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val handlers by rememberUpdatedState(
        mapOf(
            Lifecycle.Event.ON_CREATE to onCreate,
            Lifecycle.Event.ON_START to onStart,
            Lifecycle.Event.ON_RESUME to (onResume ?: onResumed ?: onBluetoothInit),
            Lifecycle.Event.ON_PAUSE to onPause,
            Lifecycle.Event.ON_STOP to onStop,
            Lifecycle.Event.ON_DESTROY to (onDestroy ?: onDestroyed),
        )
    )
    val currentOnEvent by rememberUpdatedState(onOnLifecycleEvent)
    val currentOnDispose by rememberUpdatedState(onRelease ?: onDispose)
    DisposableEffect(lifecycleOwner, key1, key2) {
        val observer = LifecycleEventObserver { owner, event ->
            handlers[event]?.invoke() ?: currentOnEvent(owner, event)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            currentOnDispose()
        }
    }
}
