/*
 * Holds one lock, user and pair of rules so that a rule replacement can be started later just by
 * invoking the object.
 */
package com.brabefen.luna.ui.settings.accessManagement

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.CoroutineScope

class SaveCredentialsLambda(
	private val manager: AccessSaveManager,
	private val lock: Lock,
	private val user: User,
	private val toRemove: Rule?,
	private val toUpdate: Rule?
) {
	/**
	 * Passes the saved values straight to replaceAccessRule and returns its result. The scope
	 * argument is not used.
	 */
	suspend operator fun invoke(scope: CoroutineScope): AuResult<Unit> {
		return manager.replaceAccessRule(lock, user, toRemove, toUpdate)
	}
}
