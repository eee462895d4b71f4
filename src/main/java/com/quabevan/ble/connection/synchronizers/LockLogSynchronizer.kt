/*
 * Reads stored lock events over the connection and posts each event's payload to the remote
 * repository. The count command runs first, then the network and count checks, then the same event
 * command is sent once per counted event, with no index passed. A failed count or event reply is
 * dropped silently.
 */
package com.quabevan.ble.connection.synchronizers

import com.quabevan.BrabeFen
import com.quabevan.Log
import com.quabevan.ble.connection.Connection
import com.quabevan.ble.connection.supporting.Command
import com.quabevan.network.AuResult
import com.quabevan.util.network.BrabeFenNetworkManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject

class LockLogSynchronizer(lockConnection: Connection) {

    private val connection = lockConnection
    private val gson = Gson()


    /**
     * GetNumLockEvents
     * if fewer than 1 or no network - return
     *
     * loop start from 1
     *
     * GetLockEvent
     * on success post the event's payload to the server
     */
    suspend fun uploadLockEvents() {
        val numLockEventsResult = connection.send(Command.GetNumLockEvents)
        when (numLockEventsResult) {
            is AuResult.Success -> {
                // The cast throws if the reply value is not an Int.
                val numLockEvents = numLockEventsResult.value as Int
                Log.d("LockConnection", "uploadLockEvents:numLockEvents:$numLockEvents")
                // The network is checked only after the count is read, so the count command is
                // still sent when offline; the !! throws if no application context is set.
                BrabeFenNetworkManager(BrabeFen.applicationContext!!).let {
                    if (!it.activeNetworkDetails.canAcceptOutboundTraffic) {
                        Log.w(TAG, "Cannot reach the server, cannot upload logs")
                        return
                    }
                }
                // A count of zero or less ends here, before any event command is sent.
                if (numLockEvents < 1) {
                    return
                }

                // Runs numLockEvents times, e.g. a count of 3 gives i = 1, 2, 3; i is only logged,
                // never sent to the lock.
                for (i in 1..numLockEvents) {
                    Log.d("uploadLockEvents", "uploadLockEvents:sending:$i")
                    val lockEventResult = connection.send(Command.GetLockEvent)
                    when (lockEventResult) {
                        is AuResult.Success -> {
                            //send to server
                            val lockEvent = lockEventResult.value as JSONObject
                            Log.d("uploadLockEvents", "uploadLockEvents:payload:$lockEvent")
                            // The payload object is re-parsed from JSONObject text into a Gson
                            // JsonObject; getJSONObject throws if payload is missing or not an
                            // object, which ends the whole upload.
                            BrabeFen.remoteRepo.postLockEventData(connection.lock.id,
                                gson.fromJson(lockEvent.getJSONObject("payload").toString(), JsonObject::class.java)
                            )
                        }
                        is AuResult.Failure -> Unit
                    }
                }
            }
            is AuResult.Failure -> Unit
        }
    }

    companion object {
        val TAG: String = LockLogSynchronizer::class.java.simpleName
    }
}
