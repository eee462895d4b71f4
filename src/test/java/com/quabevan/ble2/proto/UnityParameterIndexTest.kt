package com.quabevan.ble2.proto

import org.junit.Assert.assertEquals
import org.junit.Test

/** A reply from the lock names its parameters by key byte: each key must lead back to its own parameter. */
class UnityParameterIndexTest {

    @Test
    fun everyKeyByteReadsBackAsItsOwnParameter() {
        for (index in UnityParameterIndex.entries) {
            assertEquals(index, UnityParameterIndex.fromIndex(index.lockCommKey))
        }
    }
}
