/*
 * Compares access levels by ordinal, where a lower ordinal means more privilege.
 */
@file:JvmName("AccessLevelKt")

package com.quabevan.base.device.model

/**
 * A null level never qualifies; Normal.isAtLeast(Guest) is true because 1 <= 2.
 */
fun AccessLevel?.isAtLeast(accessLevel: AccessLevel) = (this != null) && this.ordinal <= accessLevel.ordinal

fun Iterable<AccessLevel>.mostPrivilegedOrNull(): AccessLevel? = minOrNull()
