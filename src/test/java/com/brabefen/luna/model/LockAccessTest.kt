/*
 * Builds one lock from cloud-style JSON with a superuser, a user, a credentials-only user, one
 * phone invitation and two rules. It then checks how Lock sorts those people, which rules each one
 * gets, and what survives a round trip through LockData.
 */
package com.brabefen.luna.model

import com.brabefen.luna.model.intermediary.LockData
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** How the lock info splits the lock's people by access and hands each its rules, as the sync stores them. */
class LockAccessTest {

    /**
     * u2's rules name r1 and the invitation names r2, so each rule belongs to one person; u1's
     * rule list is empty.
     */
    private val lock = Lock(
        JsonParser.parseString(
            """{"LockID":"L1","HouseID":"H1",
            "ruleHash":{"r1":{"accessType":"temporary","startTime":"2026-01-01T10:00:00Z","duration":3600000},
                        "r2":{"accessType":"temporary","startTime":"2026-02-01T10:00:00Z","duration":60000}},
            "users":{"u1":{"UserType":"superuser","rules":[]},
                     "u2":{"UserType":"user","identifiers":["email:two@example.com"],"rules":["r1"]},
                     "u3":{"UserType":"credentialsOnly"}},
            "invitations":[{"identifier":"phone:+15550100","rule":"r2","Type":"user"}]}"""
        ).asJsonObject
    )

    @Test
    fun peopleAreSplitByAccessWithTheirOwnRules() {
        assertEquals(listOf("u1"), lock.owners.map { it.userID })
        assertEquals(listOf("u2"), lock.guests.map { it.userID })
        assertEquals(listOf("u3"), lock.allCredentialsOnlyUsers.blockingGet().map { it.userID })
        val invited = lock.invitedOwnersAndGuests.single()
        assertEquals("+15550100", invited.phoneNumber)
        // allUsers counts the three entries keyed under users; the invitation is expected not to
        // be among them.
        assertEquals(3, lock.allUsers.size)

        assertEquals(listOf("r1"), lock.getRulesForUser(User("u2")).map { it.identifier })
        assertEquals(listOf("r2"), lock.getRulesForUser(invited).map { it.identifier })
        assertTrue(lock.getRulesForUser(User("u1")).isEmpty())
        assertEquals(setOf("r1", "r2"), lock.ruleIDs.toSet())
    }

    @Test
    fun theStoredRowKeepsWhoOwnsTheLock() {
        // The lock is rebuilt from its stored row, so these assertions cover what LockData keeps:
        // the owner ids and the house id.
        val stored = Lock(LockData(lock))
        assertEquals(listOf("u1"), stored.ownerIDs)
        assertTrue(stored.hasOwner(User("u1")))
        assertEquals("H1", stored.houseID)
    }
}
