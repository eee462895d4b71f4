/*
 * Mutable holder for a lock's status snapshot; every property starts at false or null until set.
 */
package com.quabevan.model.data.lock

import com.quabevan.model.supporting.position.LockPosition
import org.joda.time.DateTime

class LockStatusDetails {

    var isLockStatusChanged: Boolean = false

    var status: LockPosition? = null

    var doorState: String? = null

    @Deprecated("Use 'statusDateTime' instead", ReplaceWith("statusDateTime", "org.joda.time.DateTime"), DeprecationLevel.WARNING)
    var dateTime: String? = null

    /**
     * Replaces the deprecated string dateTime field.
     */
    var statusDateTime: DateTime? = null

    var isValid: Boolean = false
}
