package com.brabefen.luna.utils.rx

import io.reactivex.Flowable
import io.reactivex.FlowableConverter
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate

/** Ends a stream at its first item that meets [condition]; a stream that ends first is an error. */
class FlowableToSingle<T : Any>(private val condition: Predicate<T>) : FlowableConverter<T, Single<T>>, Function<Flowable<T>, Single<T>> {
    override fun apply(upstream: Flowable<T>): Single<T> = upstream.filter(condition).firstOrError()
}
