/*
 * Sync status is either Idle or Running on one SyncSubject, and is sealed so it can be matched
 * exhaustively.
 */
package com.quabevan.base.device.communication.sync.model

import com.quabevan.base.util.Stringable

sealed class SyncState : Stringable {
    data object Idle : SyncState()
    data class Running(val subject: SyncSubject) : SyncState()
}
