package com.brabefen.luna.utils.libextensions

import android.os.Handler
import android.os.Looper
import com.squareup.otto.Bus
import com.squareup.otto.ThreadEnforcer

/**
 * The app's event bus. Events may be posted from any thread; they reach their subscribers on the
 * main thread, where screens register.
 */
class LunaBus private constructor() : Bus(ThreadEnforcer.ANY, "luna") {

    private val main = Handler(Looper.getMainLooper())

    override fun post(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event)
        } else {
            main.post { super.post(event) }
        }
    }

    companion object {
        @JvmField
        val instance = LunaBus()

        @JvmStatic
        fun getInstance(): LunaBus = instance
    }
}
