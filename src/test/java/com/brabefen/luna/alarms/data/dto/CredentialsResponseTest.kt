/*
 * Exercises CredentialsResponse's access checks. A temporary schedule grants access only between
 * its start and end, and an always schedule grants it. Missing rules grant none. Roles and area
 * lists decide superuser, guest and all-area access.
 */
package com.brabefen.luna.alarms.data.dto

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Who may use an alarm's areas and when: the rules the alarm screens and the repository rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CredentialsResponseTest {

    /**
     * The same areas list fills both area arguments; only roles, rules and areas vary between
     * tests.
     */
    private fun credentials(roles: List<String>, rules: AlarmAccessSchedule?, areas: List<String> = emptyList()) =
        CredentialsResponse("user-1", "alarm-1", "cred-1", null, areas, areas, roles, rules)

    /**
     * Window from now plus startOffsetHours to now plus endOffsetHours in UTC, given both as a
     * DTSTART/DTEND rule and as separate ISO strings: (-1, 1) spans now, (-3, -1) ended an hour
     * ago and (1, 3) starts in an hour.
     */
    private fun temporary(startOffsetHours: Int, endOffsetHours: Int): AlarmAccessSchedule {
        val now = DateTime.now(DateTimeZone.UTC)
        val start = now.plusHours(startOffsetHours)
        val end = now.plusHours(endOffsetHours)
        return AlarmAccessSchedule("temporary", "DTSTART=$start;DTEND=$end", start.toString(), end.toString(), null, null)
    }

    @Test
    fun temporaryAccessHoldsOnlyInsideItsWindow() {
        assertTrue(credentials(listOf("user"), temporary(-1, 1)).canAccessSecurityAreasNow())
        assertFalse(credentials(listOf("user"), temporary(-3, -1)).canAccessSecurityAreasNow())
        assertFalse(credentials(listOf("user"), temporary(1, 3)).canAccessSecurityAreasNow())
    }

    @Test
    fun alwaysAccessHoldsAndMissingRulesGiveNone() {
        val always = AlarmAccessSchedule("always", null, null, null, null, null)
        assertTrue(credentials(listOf("user"), always).canAccessSecurityAreasNow())
        assertFalse(credentials(listOf("user"), null).canAccessSecurityAreasNow())
    }

    @Test
    fun ownerRoleMakesASuperuserAndNoAreasMeanAllAreas() {
        // Roles holding superuser with an empty area list give a superuser with every area; roles
        // without it and one area give a guest limited to that area.
        val owner = credentials(listOf("user", "superuser"), null)
        assertTrue(owner.isSuperuser)
        assertFalse(owner.isGuest())
        assertTrue(owner.hasAccessToAllSecurityAreas())
        val guest = credentials(listOf("user"), null, listOf("area-1"))
        assertTrue(guest.isGuest())
        assertFalse(guest.hasAccessToAllSecurityAreas())
    }
}
