/*
 * Waits on a PUBNUB-protocol data stream channel for the outcome of a remote credential sync or
 * removal on a lock, and turns that outcome into an AuResult. The class only supplies the channel
 * name and protocol to RxDataStreamMediator. The two companion suspend functions take the server's
 * SyncRequestResult and return at once on a null, zero or negative record count or a missing
 * channel ID. Otherwise they subscribe to the channel. A sync waits up to 180 seconds for the
 * first completion or failure message. A removal collects one status per record within 60 seconds
 * and succeeds only if every status is success.
 */
package com.brabefen.luna.model

import com.brabefen.luna.model.credential.SyncRequestResult
import com.brabefen.luna.network.dataStream.DataStreamChannel
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.utils.AuResult
import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Flowable
import kotlinx.coroutines.rx2.await
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Each instance names one stream, built per request from the server-supplied channel ID.
 */
class CredentialSyncDataChannel(private val channel: String) : DataStreamChannel {
    override fun getChannel(): String = channel

    override fun getProtocol(): DataStreamChannel.Protocol {
        return DataStreamChannel.Protocol.PUBNUB
    }

    override fun getProtocolURL(): String? {
        return null
    }

    companion object {

        private val LOG: Logger = LoggerFactory.getLogger(CredentialSyncDataChannel::class.java.simpleName)

        /**
         * Bounds the wait for the whole list of removal statuses in checkUserRemovalResult.
         */
        private const val DATA_STREAM_REMOVE_PIN_SYNC_TIME_OUT: Long = 60 // seconds
        /**
         * Bounds the wait for the single terminal message in checkSyncResult.
         */
        private const val DATA_STREAM_MEDIATOR_TIME_OUT: Long = 180 // seconds
        // JSON keys/values
        private const val MESSAGE = "message"
        private const val STATUS = "status"

        private const val STEP = "step"
        /**
         * Message values are compared after lowercasing, so "PinSyncComplete" also matches.
         */
        private const val PINSYNCCOMPLETE = "pinsynccomplete"
        private const val PINSYNCFAIL = "pinsyncfail"

        /**
         * Removal status values, compared after lowercasing. All three count toward the expected
         * total, but only success lets the removal succeed.
         */
        private const val ENTRY_CODE_REMOVAL_SUCCESS = "success"
        private const val ENTRY_CODE_REMOVAL_ERROR = "error"
        private const val ENTRY_CODE_REMOVAL_CONFLICT = "conflict"

        /**
         * Exposed method to listen for credentials added to locks
         */
        suspend fun checkSyncResult(
            dataStream: RxDataStreamMediator,
            syncRequestResult: SyncRequestResult
        ): AuResult<Unit> {
            // A null count is treated as a failed server query, so no channel is watched.
            val numRecords = syncRequestResult.numRecords ?: run {
                LOG.error("error, numRecords is null means server query sync data error")
                return AuResult.Failure(Error("We had a problem remotely updating credentials on your lock."))
            }
            // Zero records means there is nothing to wait for, so the result is success without
            // subscribing. A negative count falls through to the failure branch.
            return if (numRecords == 0) {
                // Just return.
                // This happens when may additional owner already synced.
                LOG.debug("success, server query no credential need sync, may other owner already synced")
                AuResult.Success(Unit)
            } else if (numRecords > 0) {
                //need sync , need to wait the channel to get finally result
                LOG.debug("success, Observable channel to get finally result")
                // Records need syncing but no channel was given, so there is nothing to listen on
                // and the sync is reported as failed.
                val channelID = syncRequestResult.channelID ?: run {
                    val result: AuResult<Unit> =
                        AuResult.Failure(Error("We had a problem remotely updating credentials on your lock."))
                    LOG.error("error, server query need sync, but not give channelID")
                    return result
                }
                // Any exception from the stream, the timeout or a failure message is caught and
                // returned as Failure rather than thrown.
                try {
                    // Keeps objects that have a message field, lowercases that field, and passes
                    // only pinsyncfail or pinsynccomplete. take(1) then completes the stream after
                    // the first one.
                    val outPutMessage: Flowable<String> = dataStream.getChannel(CredentialSyncDataChannel(channelID))
                        .filter { jsonObject: JsonObject -> jsonObject.has(MESSAGE) }
                        .map { jsonObject: JsonObject -> jsonObject[MESSAGE].asString.lowercase(Locale.getDefault()) }
                        .filter { message: String -> message == PINSYNCFAIL || message == PINSYNCCOMPLETE }
                        .take(1)
                    // Only the first result is taken; subsequent entries are ignored.
                    val channelResult = outPutMessage.singleOrError()
                        .timeout(DATA_STREAM_MEDIATOR_TIME_OUT, TimeUnit.SECONDS)
                        .flatMapCompletable { syncMessage: String? ->
                            if (syncMessage != PINSYNCCOMPLETE) {
                                // Any message other than pinsynccomplete becomes an error, which
                                // await rethrows into the catch below.
                                Completable.error(Exception("We had a problem remotely updating Entry Codes on your lock."))
                            } else {
                                val success = Completable.complete()
                                LOG.debug("success, the channel return finally success")
                                success
                            }
                        }

                    // Suspends until the chain finishes. If no matching message arrives within 180
                    // seconds, the timeout error is thrown into the catch. If the stream ends
                    // empty, singleOrError raises an error instead.
                    channelResult.await()
                    //Result : We got the success result and now we inform it next use case
                    AuResult.Success(Unit)
                } catch (e: Exception) {
                    LOG.error("error, " + e.message)
                    AuResult.Failure(e)
                }
            } else {
                LOG.error("error, numRecords < 0 ")
                AuResult.Failure(Error("We had a problem remotely updating credentials on your lock."))
            }
        }

        // check and observe device removal entry code result
        /**
         * Exposed method to listen removal of credentials from locks
         */
        suspend fun checkUserRemovalResult(
            dataStream: RxDataStreamMediator,
            syncRequestResult: SyncRequestResult
        ): AuResult<Unit> {
            // As in checkSyncResult, a null count means the server query failed.
            val numRecordsToDelete = syncRequestResult.numRecords ?: run {
                LOG.error("error, numRecordsToDelete is null means server query sync data error")
                return AuResult.Failure(Error("We had a problem remotely deleting credentials on your lock."))
            }
            // Zero records to delete is a success without subscribing.
            return if (numRecordsToDelete == 0) {
                // Just return.
                // This happens when may additional owner already synced.
                LOG.debug("success, server query no credential need sync, may other owner already synced")
                AuResult.Success(Unit)
            } else if (numRecordsToDelete > 0) { //need sync , need to wait the channel to get finally result
                LOG.debug("success, Observable channel to get finally result")

                // Without a channel ID the removal cannot be observed, so it is reported as
                // failed.
                val channel: String = syncRequestResult.channelID ?: run {
                    val result: AuResult<Unit> =
                        AuResult.Failure(Error("We had a problem remotely deleting credentials on your lock."))
                    LOG.error("error, channelID is not present")
                    return result
                }
                try {
                    //get all the lock from which we need delete entry code and wait
                    val outputStatus: Flowable<String> = dataStream.getChannel(CredentialSyncDataChannel(channel))
                        .filter { jsonObject: JsonObject -> jsonObject.has(STEP) && jsonObject.has(STATUS) }
                        .map { jsonObject: JsonObject -> jsonObject[STATUS].asString.lowercase(Locale.getDefault()) }
                        .filter { status: String ->
                            LOG.debug("Filtered json with status:- $status")
                            // Success, conflict and error all pass and count toward the take
                            // limit. Any other status is dropped and does not count.
                            when (status) {
                                ENTRY_CODE_REMOVAL_SUCCESS -> {
                                    LOG.debug("Success state received:- $status")
                                    true
                                }

                                ENTRY_CODE_REMOVAL_CONFLICT,
                                ENTRY_CODE_REMOVAL_ERROR -> {
                                    LOG.debug("Success state  not received:- $status")
                                    true
                                }

                                else -> {
                                    false
                                }
                            }
                        }
                        .take(numRecordsToDelete.toLong())

                    // toList emits only once take has completed. With numRecordsToDelete = 3 it
                    // waits for three counted statuses, and if fewer arrive within 60 seconds the
                    // timeout fails the call.
                    val channelResult = outputStatus.toList()
                        .timeout(DATA_STREAM_REMOVE_PIN_SYNC_TIME_OUT, TimeUnit.SECONDS)
                        .flatMapCompletable { removalStatuses: List<String?> ->
                            if (removalStatuses.any { it != ENTRY_CODE_REMOVAL_SUCCESS }) {
                                // A single conflict or error anywhere in the list fails the whole
                                // removal. For example, [success, conflict, success] fails.
                                val exception =
                                    Exception("We had a problem remotely deleting all Entry Codes on your lock.")
                                LOG.debug("Unsuccessful to remove all entry codes on all locks")
                                Completable.error(exception)
                            } else {
                                val success = Completable.complete()
                                LOG.debug("Success removing all entry codes.")
                                success
                            }
                        }
                    // Rethrows an error from the chain into the catch, so the caller always gets
                    // an AuResult instead of an exception.
                    channelResult.await()
                    //Result : We got for all the locks success result and now we inform it next use case
                    AuResult.Success(Unit)
                } catch (e: Exception) {
                    LOG.error("error, " + e.message)
                    AuResult.Failure(e)
                }
            } else {
                // A negative count is treated as an invalid server response and reported as a
                // failure.
                LOG.error("error, numRecordsToDelete < 0 ")
                AuResult.Failure(Error("We had a problem remotely deleting credentials on your lock."))
            }
        }
    }
}
