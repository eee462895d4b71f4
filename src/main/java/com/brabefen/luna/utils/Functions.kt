package com.brabefen.luna.utils

/** Does nothing; the body of an action that has nothing to do. */
fun unit() = Unit

/** The constant of [T] named exactly [name], or null when there is none. */
inline fun <reified T : Enum<T>> enumValueOrNull(name: String): T? = enumValues<T>().firstOrNull { it.name == name }
