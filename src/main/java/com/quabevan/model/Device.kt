/*
 * Declares an empty open base type with no state or behavior.
 */
package com.quabevan.model

@Suppress("unused")
open class Device()
