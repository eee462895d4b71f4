/*
 * Holds one access credential in the form it arrives as JSON, with Gson mapping each key to its
 * field through SerializedName, and exposes it read-only through the AccessCredential getters. It
 * is also Parcelable: writeToParcel emits the fields in a fixed sequence, and the Parcel
 * constructor, reached through CREATOR, reads them back in that same sequence. Timestamps pass
 * through readDateTime and writeDateTime with an ISO date-time formatter, and the time window
 * travels as a nested Parcelable.
 */
package com.brabefen.luna.orchestra.util.model.impl

import android.os.Parcel
import android.os.Parcelable
import com.brabefen.luna.orchestra.util.model.intf.AccessCredential
import com.brabefen.luna.orchestra.util.model.intf.TimeWindow
import com.google.gson.annotations.SerializedName
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * The no-argument constructor leaves every field null; fields are then filled by assignment, by
 * Gson or by the Parcel constructor.
 */
class AccessCredentialImpl() : AccessCredential {

    @SerializedName("_id")
    var mId: String? = null

    @SerializedName("status")
    var mStatus: String? = null

    @SerializedName("credentialID")
    var mCredentialId: String? = null

    @SerializedName("accessID")
    var mAccessId: String? = null

    @SerializedName("serviceAgentID")
    var mServiceAgentId: String? = null

    @SerializedName("publicKey")
    var mPublicKey: String? = null

    @SerializedName("grantToken")
    var mGrantToken: String? = null

    @SerializedName("serviceProviderID")
    var mServiceProviderId: String? = null

    /**
     * Passed to writeParcelable, so TimeWindow is a Parcelable type, and its class name is stored
     * in the parcel along with its data.
     */
    @SerializedName("accessTimeWindow")
    var mAccessTimeWindow: TimeWindow? = null

    @SerializedName("pinTransactionID")
    var mPinTransactionId: String? = null

    @SerializedName("accessDescription")
    var mAccessDescription: String? = null

    @SerializedName("createdAt")
    var mCreatedAt: DateTime? = null

    @SerializedName("updatedAt")
    var mUpdatedAt: DateTime? = null

    @SerializedName("lockPinID")
    var mLockPinId: String? = null


    constructor(parcel: Parcel) : this() {
        // Reads must mirror writeToParcel exactly: the same fields, in the same order, with the
        // same formatter for dates. A new field must go at the same position in both methods, or
        // every later value shifts onto the wrong field.
        val formatter = ISODateTimeFormat.dateTime()

        mId = parcel.readString()
        mStatus = parcel.readString()
        mCredentialId = parcel.readString()
        mAccessId = parcel.readString()
        mServiceAgentId = parcel.readString()
        mPublicKey = parcel.readString()
        mGrantToken = parcel.readString()
        mServiceProviderId = parcel.readString()
        // TimeWindow's class loader resolves the concrete class name that writeParcelable stored.
        mAccessTimeWindow = parcel.readParcelable(TimeWindow::class.java.classLoader)
        mPinTransactionId = parcel.readString()
        mAccessDescription = parcel.readString()
        // Both dates use the same ISO formatter as writeToParcel, so they round-trip through the
        // readDateTime and writeDateTime pair.
        mCreatedAt = parcel.readDateTime(formatter)
        mUpdatedAt = parcel.readDateTime(formatter)
        mLockPinId = parcel.readString()

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val formatter = ISODateTimeFormat.dateTime()

        parcel.writeString(mId)
        parcel.writeString(mStatus)
        parcel.writeString(mCredentialId)
        parcel.writeString(mAccessId)
        parcel.writeString(mServiceAgentId)
        parcel.writeString(mPublicKey)
        parcel.writeString(mGrantToken)
        parcel.writeString(mServiceProviderId)
        // flags are forwarded so the nested object is written with the same context as this one.
        parcel.writeParcelable(mAccessTimeWindow, flags)
        parcel.writeString(mPinTransactionId)
        parcel.writeString(mAccessDescription)
        parcel.writeDateTime(mCreatedAt, formatter)
        parcel.writeDateTime(mUpdatedAt, formatter)
        parcel.writeString(mLockPinId)
    }

    /**
     * Returns 0 because the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Parcelable framework finds it as the class's creator field; it
     * delegates to the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<AccessCredentialImpl> {
        override fun createFromParcel(parcel: Parcel): AccessCredentialImpl {
            return AccessCredentialImpl(parcel)
        }

        /**
         * Array slots start as null until the framework fills them.
         */
        override fun newArray(size: Int): Array<AccessCredentialImpl?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Each getter returns its stored value as is; any of them may be null when the JSON or the
     * parcel lacked that value.
     */
    override fun getId(): String? {
        return mId
    }

    override fun getStatus(): String? {
        return mStatus
    }

    override fun getCredentialId(): String? {
        return mCredentialId
    }

    override fun getAccessId(): String? {
        return mAccessId
    }

    override fun getServiceAgentId(): String? {
        return mServiceAgentId
    }

    override fun getPublicKey(): String? {
        return mPublicKey
    }

    override fun getGrantToken(): String? {
        return mGrantToken
    }

    override fun getServiceProviderId(): String? {
        return mServiceProviderId
    }

    override fun getAccessTimeWindow(): TimeWindow? {
        return mAccessTimeWindow
    }

    override fun getPinTransactionId(): String? {
        return mPinTransactionId
    }

    override fun getAccessDescription(): String? {
        return mAccessDescription
    }

    override fun getCreatedAt(): DateTime? {
        return mCreatedAt
    }

    override fun getUpdatedAt(): DateTime? {
        return mUpdatedAt
    }

    override fun getLockPinId(): String? {
        return mLockPinId
    }

}
