/*
 * Checks AccessRequestUtil's expiry and status text for requests built by a local request()
 * helper. The helper passes null for every field other than id, status, user id, time window and
 * validUntil. Times are relative to DateTime.now(), so the two-hour and one-day margins keep each
 * case clearly on one side of now while the test runs.
 */
package com.brabefen.luna.orchestra.util

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestImpl
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestStatus
import com.brabefen.luna.orchestra.util.model.impl.TimeWindowImpl
import com.brabefen.luna.orchestra.util.model.intf.TimeWindow
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** When an access request tells its expiry (only while it waits for an answer and has not expired), and the status it shows. */
@RunWith(RobolectricTestRunner::class)
class AccessRequestUtilTest {

    /**
     * The ids are fixed; only status, validUntil and the optional window vary between cases.
     */
    private fun request(status: AccessRequestStatus, validUntil: DateTime?, window: TimeWindow? = null) =
        AccessRequestImpl("r1", status, "a1", null, window, validUntil, null, null, null, null, null, null, null)

    @Test
    fun onlyAPendingRequestNotYetExpiredTellsItsExpiry() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val inTwoHours = DateTime.now().plusHours(2)
        // Of the four cases, only the first, pending and valid for two more hours, gets text. An
        // expiry in the past, a granted status, or no validUntil each give null.
        assertNotNull(AccessRequestUtil.getAccessRequestExpiryText(context, request(AccessRequestStatus.STATUS_PENDING, inTwoHours)))
        assertNull(AccessRequestUtil.getAccessRequestExpiryText(context, request(AccessRequestStatus.STATUS_PENDING, DateTime.now().minusHours(2))))
        assertNull(AccessRequestUtil.getAccessRequestExpiryText(context, request(AccessRequestStatus.STATUS_GRANTED, inTwoHours)))
        assertNull(AccessRequestUtil.getAccessRequestExpiryText(context, request(AccessRequestStatus.STATUS_PENDING, null)))
    }

    @Test
    fun aGrantedRequestWhoseWindowHasPassedIsShownAsEnded() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The window started two days ago and ended one day ago, so now is past its end.
        val window = TimeWindowImpl().apply { mStart = DateTime.now().minusDays(2); mEnd = DateTime.now().minusDays(1) }
        // No validUntil is set, so only the granted status and the past window decide the text,
        // and it must read as ended.
        assertEquals(context.getString(R.string.aa_access_butler_ar_status_ended),
            AccessRequestUtil.getAccessRequestStatusText(context, request(AccessRequestStatus.STATUS_GRANTED, null, window)))
    }
}
