package com.brabefen.luna.system.lock

import com.afollestad.materialdialogs.DialogAction
import com.brabefen.ble2.LockAction
import com.brabefen.luna.analytics.MobileMetrics
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * One visit of the lock's screen, for the metrics service: how long the lock took to report its
 * state, the connection dialogs shown and how the user answered them, the force-unlock prompt, the
 * repair flow, and how the user left. Valid from its making until it is sent ([invalidate]).
 */
class LockUsageMetrics(lock: Lock) {

    private val lockId: String? = lock.getID()
    private val startedAt = System.currentTimeMillis()
    private var valid = true
    private var firstStatus: LockStatus? = null
    private var firstStatusAfterMs: Long? = null
    private var exitMethod: String? = null
    private var navigatedAway = false
    private val shownDialogs = JsonArray()
    private val dialogResponses = JsonObject()
    private var shownForceUnlockPopup = false
    private var forceUnlockAction: LockAction? = null
    private var forceUnlockDismissed = false
    private var usedRepairFlow = false

    fun isValid(): Boolean = valid

    fun invalidate() {
        valid = false
    }

    /** The first state the lock reports during the visit, and how long it took. */
    fun gotStatus(status: LockStatus) {
        if (firstStatus == null && status != LockStatus.UNKNOWN) {
            firstStatus = status
            firstStatusAfterMs = System.currentTimeMillis() - startedAt
        }
    }

    fun setExitMethod(exitMethod: String) {
        this.exitMethod = exitMethod
    }

    fun userNavigatedAway() {
        navigatedAway = true
    }

    fun setShownBleDialog(dialog: String) {
        shownDialogs.add(dialog)
    }

    fun setBLEDialogResponse(dialog: String, response: DialogAction?) {
        dialogResponses.addProperty(dialog, response?.name)
    }

    fun setShownForceUnlockPopup() {
        shownForceUnlockPopup = true
    }

    /** What the user chose in the force-unlock prompt: the action taken, or dismissed without one. */
    fun setForceUnlockPopupUserAction(action: LockAction?, dismissed: Boolean) {
        forceUnlockAction = action
        forceUnlockDismissed = dismissed
    }

    fun setHasUsedRepairFlow() {
        usedRepairFlow = true
    }

    fun getJson(): JsonObject = MobileMetrics().json().apply {
        addProperty("event", "lockUsage")
        addProperty("lockId", lockId)
        addProperty("durationMs", System.currentTimeMillis() - startedAt)
        addProperty("firstStatus", firstStatus?.name)
        firstStatusAfterMs?.let { addProperty("firstStatusAfterMs", it) }
        addProperty("exitMethod", exitMethod)
        addProperty("navigatedAway", navigatedAway)
        add("shownDialogs", shownDialogs.deepCopy())
        add("dialogResponses", dialogResponses.deepCopy())
        addProperty("shownForceUnlockPopup", shownForceUnlockPopup)
        addProperty("forceUnlockAction", forceUnlockAction?.name)
        addProperty("forceUnlockDismissed", forceUnlockDismissed)
        addProperty("usedRepairFlow", usedRepairFlow)
    }
}
