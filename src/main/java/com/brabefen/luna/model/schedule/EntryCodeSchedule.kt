package com.brabefen.luna.model.schedule

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import com.quabevan.model.supporting.credentials.schedule.AbstractSchedule
import org.joda.time.DateTimeZone
import java.lang.reflect.Type
import java.util.TimeZone

/**
 * The schedule of an entry code or other credential: a [rule], or none for always. Sent to the cloud and
 * read back in the form the app sends rules in ([CloudForm]).
 */
@JsonAdapter(EntryCodeSchedule.CloudForm::class)
class EntryCodeSchedule @JvmOverloads constructor(val rule: Rule? = null) {

    /** The rule moved to [timeZone] (the lock's), or null for always. */
    fun toRule(timeZone: DateTimeZone): Rule? = rule?.let {
        when (it.type) {
            Rule.Type.RECURRING -> Rule.create(it.startTime, it.endTime, it.recurrenceDays, timeZone)
            Rule.Type.TEMPORARY -> Rule.create(it.startTime, it.endTime, timeZone)
            Rule.Type.ALWAYS -> it
        }.also { moved -> moved.setIdentifier(it.identifier) }
    }

    /** As above, for a zone given as a [TimeZone] (a lock's). */
    fun toRule(timeZone: TimeZone): Rule? = toRule(DateTimeZone.forTimeZone(timeZone))

    override fun toString(): String = "EntryCodeSchedule[$rule]"

    /** The schedule in the cloud's form ([CloudForm]); the API client sends a user's rules in it too. */
    fun cloudForm(): JsonObject = JsonObject().apply {
        addProperty("scheduleType", (rule?.type ?: Rule.Type.ALWAYS).name.lowercase())
        if (rule != null && rule.type != Rule.Type.ALWAYS) {
            addProperty("startTime", rule.startTime.toString())
            addProperty("duration", rule.endTime.millis - rule.startTime.millis)
            addProperty("timeZone", rule.timezone.id)
            if (rule.type == Rule.Type.RECURRING) {
                addProperty("recurrence", AbstractSchedule.extractRRuleFromRFC5545String(rule.getRFC5545String(rule.timezone)))
            }
        }
    }

    /**
     * The schedule as the cloud keeps it: its type ("always", "temporary", "recurring") and, for a rule with
     * times, the ISO start, the duration in milliseconds, the zone's id and a recurring rule's RRULE line;
     * read back through [Rule.parse] in that zone.
     */
    class CloudForm : JsonSerializer<EntryCodeSchedule>, JsonDeserializer<EntryCodeSchedule> {
        override fun serialize(src: EntryCodeSchedule, type: Type, context: JsonSerializationContext): JsonElement =
            src.cloudForm()

        override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): EntryCodeSchedule {
            val form = json.asJsonObject
            fun text(name: String) = form.get(name)?.takeUnless { it.isJsonNull }?.asString
            val zone = text("timeZone")?.let { DateTimeZone.forID(it) } ?: DateTimeZone.UTC
            val response = RuleResponse(null, text("scheduleType").orEmpty(), text("startTime"),
                form.get("duration")?.takeUnless { it.isJsonNull }?.asLong ?: 0L, null, text("recurrence"), null)
            return EntryCodeSchedule(Rule.parse(response, zone, "EntryCodeSchedule"))
        }
    }

    companion object {
        /** Callers that name the argument `schedule`. */
        operator fun invoke(schedule: Rule?): EntryCodeSchedule = EntryCodeSchedule(rule = schedule)
    }
}
