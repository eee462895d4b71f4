/*
 * The four SLF4J log levels from DEBUG to ERROR.
 */
package com.brabefen.luna.utils

@Suppress("Unused")
enum class Slf4jLogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
