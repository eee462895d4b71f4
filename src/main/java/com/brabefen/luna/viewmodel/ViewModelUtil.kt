package com.brabefen.luna.viewmodel

import android.os.Looper
import androidx.lifecycle.MutableLiveData

/** LiveData helpers for view models whose results arrive on any thread. */
object ViewModelUtil {

    /** Sets [value] on [liveData] at once on the main thread; from any other thread it is posted there. */
    @JvmStatic
    fun <T> setValue(liveData: MutableLiveData<T>, value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            liveData.value = value
        } else {
            liveData.postValue(value)
        }
    }
}
