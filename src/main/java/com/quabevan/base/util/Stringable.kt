package com.quabevan.base.util

/** A type that states its own readable form for logs: each implementor writes its toString. */
interface Stringable {
    override fun toString(): String
}
