/*
 * Registers a Gson adapter that reads EventsWrapper objects from JSON, keeping the nextPage string
 * and reading each events element through StoryOrEventTypeAdapter; writing emits nothing.
 */
package com.quabevan.network.model

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class EventsWrapperTypeAdapterFactory : TypeAdapterFactory {
    /**
     * Returning null for other types lets Gson fall back to its other factories; each call builds
     * a new adapter.
     */
    override fun <T> create(gson: Gson?, type: TypeToken<T>): TypeAdapter<T>? =
            when (type.rawType) {
                EventsWrapper::class.java -> {
                    EventsWrapperTypeAdapter(StoryOrEventTypeAdapter()) as TypeAdapter<T>
                }
                else -> null
            }

    class EventsWrapperTypeAdapter(private val storyOrEventTypeAdapter: StoryOrEventTypeAdapter) : TypeAdapter<EventsWrapper>() {
        override fun write(out: JsonWriter, value: EventsWrapper) {
            // Only deserialization is supported; nothing is written.
        }

        /**
         * Keys may come in any order, and unknown keys are skipped, so extra fields in the JSON do
         * not break parsing.
         */
        override fun read(jsonReader: JsonReader): EventsWrapper {
            var end: String? = null
            jsonReader.beginObject()
            var events: List<Event>? = null
            while (jsonReader.hasNext()) {
                when (jsonReader.nextName()) {
                    "nextPage" -> end = jsonReader.nextString()
                    "events" -> {
                        jsonReader.beginArray()
                        // events stays null when the key is absent, but becomes an empty list for
                        // an empty array.
                        events = if (jsonReader.hasNext()) {
                            val readEvents: MutableList<Event> = mutableListOf()
                            while (jsonReader.hasNext()) {
                                readEvents.add(storyOrEventTypeAdapter.read(jsonReader))
                            }
                            readEvents
                        } else {
                            emptyList()
                        }
                        // endArray must close the array opened by beginArray before the loop reads
                        // the next key.
                        jsonReader.endArray()
                    }
                    else -> jsonReader.skipValue()
                }
            }
            jsonReader.endObject()

            // The nextPage string becomes endStr, from which endParameter later extracts the end
            // query value.
            return EventsWrapper(end, events)
        }
    }
}
