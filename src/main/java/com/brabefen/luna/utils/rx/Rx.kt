package com.brabefen.luna.utils.rx

import android.view.View
import android.widget.SeekBar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.AutoDisposeConverter
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Predicate

/** Rx helpers for views and lifecycles. */
object Rx {

    /** Passes each true value. */
    @JvmField
    val IDENTITY_PREDICATE: Predicate<Boolean> = Predicate { it }

    /** Disposes the stream on the owner's matching lifecycle event. */
    @JvmStatic
    fun <T> autoDispose(owner: LifecycleOwner): AutoDisposeConverter<T> =
        AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner))

    /** Disposes the stream when the owner reaches [untilEvent]. */
    @JvmStatic
    fun <T> autoDispose(owner: LifecycleOwner, untilEvent: Lifecycle.Event): AutoDisposeConverter<T> =
        AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner, untilEvent))

    /** Emits true for each click on [view]; the listener goes when the stream is disposed. */
    @JvmStatic
    fun clickRx(view: View): Observable<Boolean> = Observable.create { emitter ->
        view.setOnClickListener { emitter.onNext(true) }
        emitter.setCancellable { view.setOnClickListener(null) }
    }

    /** Emits true for the first click on [view]. */
    @JvmStatic
    fun clickRxSingle(view: View): Single<Boolean> = clickRx(view).firstOrError()

    /** Progress changes ([SeekBarEvent.TYPE_PROGRESS]) and the end of a drag ([SeekBarEvent.TYPE_STOP]). */
    @JvmStatic
    fun seekBarRx(seekBar: SeekBar): Observable<SeekBarEvent> = Observable.create { emitter ->
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                emitter.onNext(SeekBarEvent(progress, SeekBarEvent.TYPE_PROGRESS))
            }

            override fun onStartTrackingTouch(bar: SeekBar) = Unit

            override fun onStopTrackingTouch(bar: SeekBar) {
                emitter.onNext(SeekBarEvent(bar.progress, SeekBarEvent.TYPE_STOP))
            }
        })
        emitter.setCancellable { seekBar.setOnSeekBarChangeListener(null) }
    }

    data class SeekBarEvent(val progress: Int, val type: Int) {
        companion object {
            const val TYPE_PROGRESS = 0
            const val TYPE_STOP = 1
        }
    }
}
