/*
 * Each entry pairs an action with the string sent for it. Names and keys differ, so
 * ACTION_TYPE_LOCK_REBOOT_LOCK sends rebootLock and ACTION_TYPE_GROUP_OPEN sends groupOpen.
 */
package com.brabefen.luna.windowactuators.model

/** Action keys sent to the cloud with an operation request. */
enum class WAActionType(val key: String) {
    ACTION_TYPE_RESET("reset"),
    ACTION_TYPE_SEARCH("search"),
    ACTION_TYPE_ASSOCIATE("associate"),
    ACTION_TYPE_OPEN("open"),
    ACTION_TYPE_CLOSE("close"),
    ACTION_TYPE_HALF("half"),
    ACTION_TYPE_VENT("vent"),
    /**
     * Open, close, half and vent each have a plain key and a group key.
     */
    ACTION_TYPE_GROUP_OPEN("groupOpen"),
    ACTION_TYPE_GROUP_CLOSE("groupClose"),
    ACTION_TYPE_GROUP_HALF("groupHalf"),
    ACTION_TYPE_GROUP_VENT("groupVent"),
    /**
     * Lock keys carry no lock prefix, so ACTION_TYPE_LOCK_STATUS sends just status.
     */
    ACTION_TYPE_LOCK_STATUS("status"),
    ACTION_TYPE_LOCK_LOCK("lock"),
    ACTION_TYPE_LOCK_UNLOCK("unlock"),
    ACTION_TYPE_LOCK_UNLATCH("unlatch"),
    ACTION_TYPE_LOCK_SECURE("secure"),
    ACTION_TYPE_LOCK_CALIBRATE("calibrate"),
    ACTION_TYPE_LOCK_DISABLE_HOMEKIT("disableHomeKit"),
    ACTION_TYPE_LOCK_REBOOT_LOCK("rebootLock"),
    ACTION_TYPE_LOCK_TELEMETRY("telemetry")
}
