package com.brabefen.luna.constants

import com.google.gson.Gson

/** The app's shared Gson: the same instance as the library code's. */
object GsonSingleton {
    @JvmStatic
    fun get(): Gson = com.quabevan.util.gson.GsonSingleton.get()
}
