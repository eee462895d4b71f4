package com.brabefen.luna.model.capability

/** A protocol a lock's Bluetooth chip speaks with the host lock it is fitted to, as the cloud names it. */
enum class SupportedHostLockProtocol {
    GNP,
    N,
    S,
}
