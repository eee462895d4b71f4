package com.brabefen.luna.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.system.lock.LockUsageMetrics

/** Holds the usage record of the lock screen's current visit; [init] opens it for the shown lock. */
class LockUsageMetricViewModel : ViewModel() {

    private val usageMetrics = MutableLiveData<LockUsageMetrics>()

    fun getUsageMetricsLiveData(): LiveData<LockUsageMetrics> = usageMetrics

    fun init(lock: Lock) {
        usageMetrics.value = LockUsageMetrics(lock)
    }
}
