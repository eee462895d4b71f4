/*
 * Holds a bridge as read-only constructor properties: identifiers, model and firmware,
 * hyper-bridge support, its lock connections, status, token and creation and update times. Every
 * property is nullable, so missing values stay null.
 */
package com.quabevan.model

import com.quabevan.model.data.bridge.BridgeLockConnection
import com.quabevan.model.data.bridge.BridgeStatus
import org.joda.time.DateTime

class Bridge(val id: String?,
             val mfgBridgeId: String?,
             val deviceModel: String?,
             val isOperative: Boolean?,
             val firmwareVersion: String?,
             val supportsHyperBridge: Boolean?,
             val locks: List<BridgeLockConnection>?,
             val status: BridgeStatus?,
             val appId: String?,
             val wifiMacAddress: String?,
             val bridgeAuthenticationToken: String?,
             val createdAt: DateTime?,
             val updatedAt: DateTime?)
