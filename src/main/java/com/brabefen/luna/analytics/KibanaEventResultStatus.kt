package com.brabefen.luna.analytics

/** How a flow reported to the metrics service ended; [status] is the value sent. */
enum class KibanaEventResultStatus(val status: String) {
    SUCCESS("success"),
    INSTRUCTION("instruction"),
    FAILURE("failure")
}
