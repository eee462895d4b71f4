package com.quabevan.ble2

/**
 * A lock's answer to a [LockAction] sent over BLE: [result] is the bolt state the lock reports
 * once done, or "FAILED" with the reason in [errorString].
 */
class LockActionResult(val result: String?, val errorString: String? = null) {

    /** Receives the lock's answer to one action. */
    fun interface ResultCallback {
        fun onLockActionResult(lockAction: LockAction, lockResult: LockActionResult)
    }

    companion object {
        const val FAILED = "FAILED"
    }
}
