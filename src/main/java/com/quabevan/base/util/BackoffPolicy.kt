package com.quabevan.base.util

/** How the wait between retries grows, see [backOffDelay]. */
enum class BackoffPolicy {
    BINARY_EXPONENTIAL,
    FULL_JITTER,
    EQUAL_JITTER,
}
