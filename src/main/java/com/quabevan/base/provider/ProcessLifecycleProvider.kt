package com.quabevan.base.provider

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

/** Follows the lifecycle of the whole app process (foreground or background). */
class ProcessLifecycleProvider @Inject constructor() {

    /** Emits the process lifecycle's current state and each later change. */
    fun observeProcessLifecycle(): Flow<Lifecycle.State> = callbackFlow {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        trySend(lifecycle.currentState)
        val observer = LifecycleEventObserver { _, event -> trySend(event.targetState) }
        lifecycle.addObserver(observer)
        awaitClose { lifecycle.removeObserver(observer) }
    }.flowOn(Dispatchers.Main.immediate).distinctUntilChanged()
}
