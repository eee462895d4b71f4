/*
 * Treats both Owner and Resident types as owner-level users.
 */
@file:JvmName("UserKt")

package com.quabevan.model

fun User.UserType.isOwner(): Boolean {
    return (this is User.UserType.Owner) || (this is User.UserType.Resident)
}
