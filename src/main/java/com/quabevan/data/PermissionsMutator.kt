/*
 * Wraps the REST client's calls for adding, removing and retyping users on a lock and for creating
 * and removing rules, and rebuilds each lock user's rule list from the lock's rule map. Only the
 * add and remove calls switch to Dispatchers.IO; the other client calls run in the caller's
 * context. mapRulesToLockUsers changes the given lock's users in place and returns that same lock.
 */
package com.quabevan.data

import com.quabevan.Log
import com.quabevan.model.Lock
import com.quabevan.model.User
import com.quabevan.model.supporting.credentials.schedule.Rule
import com.quabevan.network.BrabeFenRESTClient
import com.quabevan.network.AuResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maps rules to users on a lock
 *
 * Adding and removing users from a lock.
 */
class PermissionsMutator(val client: BrabeFenRESTClient) {

    /**
     * Remove a user from a lock.
     */
    suspend fun removeUserFromLock(user: User, lock: Lock): AuResult<Boolean> = withContext(Dispatchers.IO) {
        // The client's result is passed back unchanged, with only the dispatcher switched around
        // the call.
        client.removeUserFromLock(user, lock)
    }

    /**
     * Add a user to a lock.
     */
    suspend fun addUserToLock(user: User, lock: Lock): AuResult<Boolean> = withContext(Dispatchers.IO) {
        client.addUserToLock(user, lock)
    }

    /**
     * Change a user's type on a lock.
     */
    suspend fun changeUserPermissionsForLock(lock: Lock, otherUser: User, type: User.UserType): AuResult<Boolean> {
        return client.changeUserAccessTypeForLock(lock, otherUser, type)
    }

    /**
     * Map rules to the users in lock.users.
     */
    fun mapRulesToLockUsers(lock: Lock): Lock {

        Log.d("PermissionsMutator", "Mapping rules to lock users for $lock.")
        // A lock with null users is returned untouched.
        lock.users?.iterator()?.forEach { user ->

            Log.d("PermissionsMutator", "Retrieving ${user.ruleIDs?.size ?: 0} rules for $user.")
            // A fresh list is set before filling, so mapping twice does not duplicate rules, and a
            // user with null ruleIDs ends with an empty list.
            user.rules = arrayListOf()
            user.ruleIDs?.iterator()?.forEach { ruleID ->
                val rule = lock.ruleHash[ruleID]
                // IDs missing from ruleHash are skipped, so with ruleIDs [a, b] and only a in
                // ruleHash the user gets rules [a].
                rule?.let {
                    // The rule comes straight from ruleHash, so users sharing a rule ID share this
                    // one stamped instance.
                    it.id = ruleID
                    Log.d("PermissionsMutator", "Adding $it to $user rules.")
                    (user.rules as ArrayList<Rule>).add(it)
                }
            }
        }

        Log.d("PermissionsMutator", "Successfully mapped rules to lock users for $lock.")
        return lock
    }

    suspend fun removeUserFromRule(rule: Rule, user: User): AuResult<Boolean> {
        return client.removeUserFromRule(rule, user)
    }

    suspend fun createRuleForLockUser(lock: Lock, user: User, rule: Rule): AuResult<String> {
        // If the body cannot be built the client is never called and a Failure is returned
        // instead.
        val jsonBody = rule.toBody(user.fullName()) ?: return AuResult.Failure(Error("Unable to create json body for rule"))
        return client.createRuleForLockUser(lock, user, jsonBody)
    }
}
