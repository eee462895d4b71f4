package com.brabefen.luna.commons.libextensions

/** A value that may be absent, for streams that cannot carry null. */
class Opt<T> private constructor(private val value: T?) {

    val isPresent: Boolean get() = value != null

    fun get(): T = value ?: throw NoSuchElementException("No value present")

    override fun toString(): String = if (value != null) "Opt[$value]" else "Opt.empty"

    companion object {
        @JvmStatic
        fun <T> of(value: T): Opt<T> = Opt(requireNotNull(value))

        @JvmStatic
        fun <T> empty(): Opt<T> = Opt(null)
    }
}
