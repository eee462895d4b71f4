package com.brabefen.luna.system.lock

import com.afollestad.materialdialogs.DialogAction
import com.brabefen.ble2.LockAction
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * What happened during one visit of a lock's screen, reported once when the user leaves it: the
 * statuses the lock showed, the connection prompts shown and how they were answered, the
 * force-unlock prompt, whether the repair flow was used, and how the screen was left. Once
 * [invalidate]d (after it was reported) it records nothing more.
 */
class LockUsageMetrics(lock: Lock) {

    private val lockId: String? = lock.getID()
    private val serial: String? = lock.getSerial()
    private val startedAt = System.currentTimeMillis()

    private val statuses = JsonArray()
    private val dialogsShown = JsonArray()
    private val dialogResponses = JsonObject()
    private var firstStatusAfterMillis: Long? = null
    private var forceUnlockPopupShown = false
    private var forceUnlockPopupAction: String? = null
    private var usedRepairFlow = false
    private var navigatedAway = false
    private var exitMethod: String? = null

    /** False once reported: the visit's record is closed. */
    var isValid: Boolean = true
        private set

    fun gotStatus(status: LockStatus?) {
        if (!isValid || status == null) return
        if (firstStatusAfterMillis == null) firstStatusAfterMillis = System.currentTimeMillis() - startedAt
        statuses.add(status.name)
    }

    fun setShownBleDialog(dialogName: String) {
        if (isValid) dialogsShown.add(dialogName)
    }

    fun setBLEDialogResponse(dialogName: String, response: DialogAction?) {
        if (isValid) dialogResponses.addProperty(dialogName, response?.name ?: "DISMISSED")
    }

    fun setShownForceUnlockPopup() {
        if (isValid) forceUnlockPopupShown = true
    }

    /** [action] the user chose in the force-unlock prompt, or none when [cancelled]. */
    fun setForceUnlockPopupUserAction(action: LockAction?, cancelled: Boolean) {
        if (isValid) forceUnlockPopupAction = if (cancelled) "Cancelled" else action?.name
    }

    fun setHasUsedRepairFlow() {
        if (isValid) usedRepairFlow = true
    }

    fun userNavigatedAway() {
        if (isValid) navigatedAway = true
    }

    fun setExitMethod(method: String) {
        if (isValid) exitMethod = method
    }

    fun invalidate() {
        isValid = false
    }

    /** The visit's record as the metrics service takes it. */
    fun getJson(): JsonObject = JsonObject().apply {
        addProperty("event", "LockScreenUsage")
        addProperty("lockId", lockId)
        addProperty("serial", serial)
        addProperty("durationMillis", System.currentTimeMillis() - startedAt)
        firstStatusAfterMillis?.let { addProperty("firstStatusAfterMillis", it) }
        add("statuses", statuses.deepCopy())
        add("dialogsShown", dialogsShown.deepCopy())
        add("dialogResponses", dialogResponses.deepCopy())
        addProperty("forceUnlockPopupShown", forceUnlockPopupShown)
        forceUnlockPopupAction?.let { addProperty("forceUnlockPopupAction", it) }
        addProperty("usedRepairFlow", usedRepairFlow)
        addProperty("navigatedAway", navigatedAway)
        exitMethod?.let { addProperty("exitMethod", it) }
    }
}
