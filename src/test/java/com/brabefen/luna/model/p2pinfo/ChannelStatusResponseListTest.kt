package com.brabefen.luna.model.p2pinfo

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

/** A camera's channel status list, as the SDK answers it: a JSON array read and written by the list's serializer. */
class ChannelStatusResponseListTest {

    @Test
    fun aJsonArrayReadsBackAndWritesOutItsEntries() {
        val text = """[{"status":"1","appConnectNum":"2","maxConnectNum":"4"}]"""
        val list = Json.decodeFromString(ChannelStatusResponseList.serializer(), text)
        assertEquals(listOf(ChannelStatusResponse("1", "2", "4")), list.toList())
        assertEquals(text, Json.encodeToString(ChannelStatusResponseList.serializer(), list))
    }
}
