/*
 * Builds the shared Gson instance, whose Boolean values go through SafeBooleanDeserializer.
 */
package com.quabevan.base.gson

import com.google.gson.GsonBuilder

val defaultGson = createDefaultGsonBuilder().create()

fun createDefaultGsonBuilder(): GsonBuilder = GsonBuilder()
        .registerTypeAdapter(Boolean::class.java, SafeBooleanDeserializer())
