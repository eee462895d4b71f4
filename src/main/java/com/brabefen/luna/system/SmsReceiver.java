/*
 * Forwards each received broadcast intent to the retriever, together with the emitter given at
 * construction, so the retriever decides how the intent completes that subscription. The receiver
 * keeps no other state.
 */
package com.brabefen.luna.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.reactivex.SingleEmitter;

/** Hands each SMS-retrieved broadcast to the retriever, for the subscription that registered it. */
public class SmsReceiver extends BroadcastReceiver {

    private final IncomingSMSRetriever retriever;
    private final SingleEmitter<String> emitter;

    @SuppressWarnings("unchecked")
    public SmsReceiver(IncomingSMSRetriever retriever, SingleEmitter emitter) {
        this.retriever = retriever;
        this.emitter = emitter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        retriever.handleSmsIntent(intent, emitter);
    }
}
