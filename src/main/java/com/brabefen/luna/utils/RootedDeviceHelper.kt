package com.brabefen.luna.utils

import android.content.Context
import io.reactivex.Single

/** Checks whether the phone is rooted and reports it. */
interface RootedDeviceHelper {
    fun checkRootedDevice(context: Context)

    fun checkRootedDeviceRx(context: Context): Single<Unit>
}
