/*
 * Declares the parcelable shape of an access request; id, status and accessId are its only
 * non-null members, so code reading any other field, including credentials, must handle null.
 */
package com.brabefen.luna.orchestra.util.model.intf

import android.os.Parcelable
import com.brabefen.luna.orchestra.util.model.impl.AccessRequestStatus
import org.joda.time.DateTime

/**
 * A service's request for access to one of the user's locks.
 */
interface AccessRequest : Parcelable {
    val id: String
    val status: AccessRequestStatus
    val accessId: String
    val customerId: String?
    val accessTimeWindow: TimeWindow?
    val validUntil: DateTime?
    val serviceProvider: ServiceProvider?
    val createdAt: DateTime?
    val updatedAt: DateTime?
    val expireAt: DateTime?
    val lockId: String?
    val lockLocation: String?
    val credentials: List<AccessCredential>?
}
