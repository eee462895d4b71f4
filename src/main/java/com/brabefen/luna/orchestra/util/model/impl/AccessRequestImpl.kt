/*
 * Holds one access request as Gson reads it from JSON, each property filled from the key named in
 * its @SerializedName, and is marked @Parcelize so the class can be written to and read from a
 * Parcel. Only the request id, access id and status are non-null; the other fields may be missing
 * in the payload and can be reassigned later.
 */
package com.brabefen.luna.orchestra.util.model.impl

import com.brabefen.luna.orchestra.util.model.intf.AccessCredential
import com.brabefen.luna.orchestra.util.model.intf.AccessRequest
import com.brabefen.luna.orchestra.util.model.intf.ServiceProvider
import com.brabefen.luna.orchestra.util.model.intf.TimeWindow
import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

import org.joda.time.DateTime

@Parcelize
class AccessRequestImpl(
    @SerializedName("_id")
    private val requestId: String,

    @SerializedName("status")
    override var status: AccessRequestStatus,

    @SerializedName("accessID")
    override val accessId: String,

    @SerializedName("customerID")
    override var customerId: String?,

    @SerializedName("accessTimeWindow")
    override var accessTimeWindow: TimeWindow?,

    @SerializedName("validUntil")
    override var validUntil: DateTime?,

    @SerializedName("service")
    override var serviceProvider: ServiceProvider?,

    @SerializedName("createdAt")
    override var createdAt: DateTime?,

    @SerializedName("updatedAt")
    override var updatedAt: DateTime?,

    @SerializedName("expireAt")
    override var expireAt: DateTime?,

    @SerializedName("lockID")
    override var lockId: String?,

    @SerializedName("lockLocation")
    override var lockLocation: String?,

    @SerializedName("credentials")
    override var credentials: List<AccessCredential>?

    ) : AccessRequest {

    /**
     * Exposes the private requestId, filled from the "_id" key, as the interface's read-only id,
     * so callers cannot see or change the backing field.
     */
    override val id: String get() = requestId
}
