/*
 * Checks how AccessRequestStatus maps a raw status string to its StatusType. Exact lowercase
 * strings map to their type, while a different case or null gives UNKNOWN, and a status built from
 * "pending" equals the shared STATUS_PENDING constant.
 */
package com.brabefen.luna.orchestra.util.model.impl

import com.brabefen.luna.orchestra.util.model.impl.AccessRequestStatus.StatusType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The status text of an access request, as the server sends it, read into its type. */
@RunWith(RobolectricTestRunner::class)
class AccessRequestStatusTest {

    @Test
    fun statusTextIsReadExactlyAndAnythingElseIsUnknown() {
        assertEquals(StatusType.GRANTED, AccessRequestStatus("granted").statusType)
        assertEquals(StatusType.ENDED, AccessRequestStatus("ended").statusType)
        assertEquals(StatusType.UNKNOWN, AccessRequestStatus("Granted").statusType)
        assertEquals(StatusType.UNKNOWN, AccessRequestStatus(null).statusType)
        // Equality with the constant means a status built from the server's string can be compared
        // with ==.
        assertEquals(AccessRequestStatus.STATUS_PENDING, AccessRequestStatus("pending"))
    }
}
