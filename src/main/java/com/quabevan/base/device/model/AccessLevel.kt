/*
 * Lists access levels, ordered by ordinal from most privileged (Admin) to least.
 */
package com.quabevan.base.device.model

enum class AccessLevel {
    Admin, Normal, Guest, Unknown
}
