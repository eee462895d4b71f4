/*
 * Errors the window actuator dashboard can fail with. Because the class is sealed, a when over
 * them can be exhaustive. Four are singleton objects with fixed messages; NoAccessException alone
 * carries data, and its text is also its message.
 */
package com.brabefen.luna.windowactuators.model.dashboard

sealed class WADashboardException(message: String? = null) : Exception(message) {
    object LoadWAErrorException : WADashboardException("load window actuators error")
    object WindowNoHubException : WADashboardException("window actuator system has no hub")
    object WindowControlNoConnectionException : WADashboardException("window control has no connection")
    object OperateWindowControlException : WADashboardException("operate window control error")
    /** nextRuleText tells the user when their access starts again. */
    class NoAccessException(val nextRuleText: String) : WADashboardException(nextRuleText)
}
