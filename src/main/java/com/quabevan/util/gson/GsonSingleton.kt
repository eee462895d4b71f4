package com.quabevan.util.gson

import com.google.gson.Gson

/** The one Gson the library code shares. */
object GsonSingleton {
    @JvmStatic
    val gson: Gson = Gson()

    @JvmStatic
    fun get(): Gson = gson
}
