package com.brabefen.luna.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brabefen.luna.system.lock.LockUsageMetrics

/** Keeps the usage metrics of the lock's screen across configuration changes: one record per lock shown. */
class LockUsageMetricViewModel : ViewModel() {

    private val usageMetrics = MutableLiveData<LockUsageMetrics>()

    fun getUsageMetricsLiveData(): LiveData<LockUsageMetrics> = usageMetrics

    /** Starts the record of a visit of [lock]'s screen. */
    fun init(lock: Lock) {
        usageMetrics.value = LockUsageMetrics(lock)
    }
}
