package com.brabefen.luna.dot.nfc

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import androidx.core.content.IntentCompat
import com.brabefen.luna.dot.model.DotContent
import com.brabefen.luna.dot.model.toDotContent
import java.time.Instant

/**
 * The phone's NFC reader as the Dot screens use it: whether there is one and it is on, foreground
 * dispatch of tapped tags to the screen shown, and the Dot a tag's link names.
 */
class NfcHelper(private val context: Context) {

    private val nfcAdapter: NfcAdapter?
        get() = NfcAdapter.getDefaultAdapter(context)

    fun isNfcSupported(): Boolean = nfcAdapter != null

    fun isNfcEnabled(): Boolean = nfcAdapter?.isEnabled == true

    /** Sends every tag tapped while [activity] is resumed to its onNewIntent. */
    fun enableForegroundDispatch(activity: Activity) {
        val adapter = nfcAdapter ?: return
        val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE)
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null)
    }

    fun disableForegroundDispatch(activity: Activity) {
        nfcAdapter?.disableForegroundDispatch(activity)
    }

    /** The Dot of a tag's link (its first NDEF record, else the intent's data); null for any other tag. */
    fun getDotContentFromOsIntent(intent: Intent): DotContent? {
        val messages = IntentCompat.getParcelableArrayExtra(intent, NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
        val uri: Uri? = (messages?.firstOrNull() as? NdefMessage)?.records?.firstOrNull()?.toUri() ?: intent.data
        return uri?.toDotContent(Instant.now())
    }
}
