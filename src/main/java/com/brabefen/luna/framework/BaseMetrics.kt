package com.brabefen.luna.framework

import com.google.gson.JsonObject

/** A metric sent through the work submitter, as the JSON object the metrics service takes. */
interface BaseMetrics {
    fun json(): JsonObject
}
