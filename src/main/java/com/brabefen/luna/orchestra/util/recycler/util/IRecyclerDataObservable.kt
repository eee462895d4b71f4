package com.brabefen.luna.orchestra.util.recycler.util

import androidx.lifecycle.LiveData

/** A view model that hands a recycler list its rows. */
interface IRecyclerDataObservable<T> {
    fun getRecyclerDataObservable(): LiveData<T>
}
