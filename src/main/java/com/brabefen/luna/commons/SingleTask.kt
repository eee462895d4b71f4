/*
 * Turns a Play services Task into an RxJava Single. Subscribing calls the Callable to start a new
 * Task. A TaskObserver, handed to the subscriber first as its Disposable, forwards the Task's
 * value or exception.
 */
package com.brabefen.luna.commons

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean

class SingleTask<T : Any>(val task: Callable<Task<T>>) : Single<T> () {
    override fun subscribeActual(observer: SingleObserver<in T>) {
        val taskObserver = TaskObserver<T>(observer)
        // The Callable runs at subscribe time, so each subscription starts its own Task.
        task.call()
            .addOnSuccessListener(taskObserver)
            .addOnFailureListener(taskObserver)
    }

    class TaskObserver<T : Any>(
        val observer: SingleObserver<in T>,
    ) : Disposable, OnFailureListener, OnSuccessListener<T> {
        val disposed = AtomicBoolean()

        init {
            // onSubscribe has to reach the observer before any result, so it is sent here, before
            // any listener is attached.
            observer.onSubscribe(this)
        }

        override fun onSuccess(it: T) {
            observer.onSuccess(it)
        }

        override fun onFailure(it: Exception) {
            observer.onError(it)
        }

        override fun dispose() {
            // compareAndSet leaves the flag true on repeated calls, and isDisposed reads that
            // flag.
            disposed.compareAndSet(false, true)
        }

        override fun isDisposed(): Boolean = disposed.get()
    }
}
