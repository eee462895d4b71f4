/*
 * Declares suspend lookups for the current user, locks, users, houses and house events, and leaves
 * each fetch to a subclass.
 */
package com.quabevan.data

import com.quabevan.model.Event
import com.quabevan.model.House
import com.quabevan.model.Lock
import com.quabevan.model.User
import com.quabevan.network.AuResult

/** Repo which is responsible for abstracting data network layer. */
abstract class DataRepo {

    /**
     * Nullable result, whereas house must return a House or throw.
     */
    abstract suspend fun currentUser(): User?

    abstract suspend fun locks(): List<Lock>?

    abstract suspend fun lock(id: String): AuResult<Lock>

    abstract suspend fun user(id: String): User?

    abstract suspend fun houses(): List<House>?

    abstract suspend fun house(id: String): House

    /**
     * Takes only a house ID with no page token, unlike ActivityFeedRepo.houseActivities.
     */
    abstract suspend fun houseActivities(houseID: String): List<Event>
}
