package com.brabefen.luna.model.upgrade

/** What the server asks of this app version: nothing, a required upgrade or a recommended one. */
enum class UpgradeType {
    OK,
    UPGRADE,
    RECOMMEND,
}
