/*
 * Two values, ONLINE and OFFLINE, describing network connectivity.
 */
package com.quabevan.base.provider

enum class NetworkState {
    ONLINE,
    OFFLINE
}
