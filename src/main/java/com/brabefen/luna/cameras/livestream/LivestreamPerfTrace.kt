/*
 * Records named, timestamped events for one camera's livestream while isDebug is true, and reports
 * the elapsed seconds per event and in total. forCamera hands out one shared instance per id.
 * start resets the list and adds a "start" event, onEvent appends to it, and toString and
 * printToLogcat format it. Every access to the event list locks on the list itself, so calls from
 * several threads do not interleave.
 */
package com.brabefen.luna.cameras.livestream

import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.internal.StabilityInferred

import com.brabefen.luna.model.intermediary.AppFeaturesModel

import java.time.Duration
import java.time.Instant
import java.util.Collections

import org.slf4j.LoggerFactory

@StabilityInferred(parameters = 0)
class LivestreamPerfTrace {

    private val events = mutableListOf<TraceEvent>()

    @VisibleForTesting
    var isDebug = AppFeaturesModel.isDebugModeEnabled()

    val totalTime: Float
        get() {
            synchronized(events) {
                if (events.isNotEmpty()) {
                    val start = events.first().instant
                    val end = events.last().instant
                    // Span between the first and last event: for example, 1500 ms becomes 1.5
                    // seconds. With a single event the result is 0.
                    val millis = Duration.between(start, end).toMillis()
                    return (millis.toFloat() / 1000)
                }
            }
            return 0.0F
        }

    fun onEvent(name: String) {
        if (isDebug) {
            synchronized(events) {
                events.add(TraceEvent(name))
            }
        }
    }

    fun printToLogcat() {
        if (isDebug) {
            logger.info(toString())
        }
    }

    fun start() {
        if (isDebug) {
            logger.info("Camera Live Streaming Performance measurements are enabled.")
            synchronized(events) {
                events.clear()
                events.add(TraceEvent("start"))
            }
        }
    }

    fun stop() {
        synchronized(events) {
            events.clear()
        }
    }

    override fun toString(): String {
        if (isDebug) {
            var result = ""
            synchronized(events) {
                result = events.firstOrNull()?.let { first ->
                    buildString {
                        val start = first.instant
                        var previous = start
                        appendLine("==========================")
                        events.forEach {
                            // deltaPrevious is the time since the prior event and deltaStart the
                            // time since the first event, so the first line shows 0.0 for both.
                            val deltaPrevious = (Duration.between(previous, it.instant).toMillis().toFloat() / 1000)
                            val deltaStart = (Duration.between(start, it.instant).toMillis().toFloat() / 1000)
                            previous = it.instant
                            appendLine(
                                "${it.name.padEnd(48, '.')} " +
                                        "Δ₋₁[${deltaPrevious}]".padEnd(16) + " " +
                                        "Δₜ[${deltaStart}]"
                            )
                        }
                        appendLine("^^^^^^^^^^^^^^^^^^^^^^^^^^")
                    }
                } ?: ""
            }
            return result
        }
        return ""
    }

    /**
     * The instant defaults to the moment of construction, so each event is stamped when onEvent or
     * start creates it.
     */
    class TraceEvent(val name: String, val instant: Instant = Instant.now())

    companion object {
        private val instances = Collections.synchronizedMap(mutableMapOf<String?, LivestreamPerfTrace>())
        private val logger = LoggerFactory.getLogger("LivestreamPerfTrace")

        fun forCamera(doorbellId: String?): LivestreamPerfTrace {
            // computeIfAbsent on the synchronized map runs under its lock, so concurrent callers
            // with the same id get the same instance; a null id shares a single entry.
            return instances.computeIfAbsent(doorbellId) {
                LivestreamPerfTrace()
            }
        }
    }
}
