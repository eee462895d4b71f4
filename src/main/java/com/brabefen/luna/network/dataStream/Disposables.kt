package com.brabefen.luna.network.dataStream

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** `disposables += d` adds d to the composite. */
internal operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    add(disposable)
}
