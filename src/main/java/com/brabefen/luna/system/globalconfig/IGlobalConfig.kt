package com.brabefen.luna.system.globalconfig

/** The shared global configuration: the API root the apps talk to. */
interface IGlobalConfig {
    val api: String
}
