/*
 * Checks whether the device looks rooted, using two separate detectors, and reports a positive
 * result to analytics. Nothing is returned, and the Rx variant wraps the same check in a Single
 * that emits Unit.
 */
package com.brabefen.luna.utils

import android.content.Context

import androidx.annotation.WorkerThread

import com.brabefen.luna.analytics.FireAnalytics
import com.google.firebase.crashlytics.internal.common.CommonUtils
import com.scottyab.rootbeer.RootBeer

import io.reactivex.Single

import javax.inject.Inject

import kotlinx.coroutines.rx2.rxSingle

class GlobalRootedDevice @Inject constructor() :RootedDeviceHelper{
    override fun checkRootedDevice(context: Context) {
        val rootBeer     = RootBeer(context)
        val isRootedOld  = rootBeer.isRooted

        // Either detector alone is enough to report the device.
        if (isRootedOld || CommonUtils.isRooted()) {

            FireAnalytics.trackRootedDevice("2025.3.0", "examplebrand")
        }

    }


    @WorkerThread
    override fun checkRootedDeviceRx(context: Context): Single<Unit>
             = rxSingle {  checkRootedDevice(context) }

}
