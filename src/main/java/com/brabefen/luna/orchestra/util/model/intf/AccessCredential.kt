/*
 * Declares the read-only, parcelable view of a credential handed out for a granted request; every
 * getter may return null, times are Joda DateTimes and the access window is a TimeWindow.
 */
package com.brabefen.luna.orchestra.util.model.intf

import android.os.Parcelable
import org.joda.time.DateTime

/**
 * A credential handed out for a granted access request.
 */
interface AccessCredential : Parcelable {
    fun getId(): String?
    fun getStatus(): String?
    fun getCredentialId(): String?
    fun getAccessId(): String?
    fun getServiceAgentId(): String?
    fun getPublicKey(): String?
    fun getGrantToken(): String?
    fun getServiceProviderId(): String?
    fun getAccessTimeWindow(): TimeWindow?
    fun getPinTransactionId(): String?
    fun getAccessDescription(): String?
    fun getCreatedAt(): DateTime?
    fun getUpdatedAt(): DateTime?
    fun getLockPinId(): String?
}
