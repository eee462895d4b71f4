/*
 * Waits for an SMS delivered through the Play services SMS Retriever API and pulls a six-digit
 * code out of it. observeSmsReceiver starts the retriever client first and registers a broadcast
 * receiver only after that completes. The receiver's lifetime is tied to the returned Single, so
 * ending the subscription unregisters it. handleSmsIntent turns a retrieved-SMS broadcast into a
 * success or an error on the emitter it is given.
 */
package com.brabefen.luna.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.VisibleForTesting;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.disposables.Disposables;

import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingSMSRetriever {

    public static final Logger logger = LoggerFactory.getLogger(IncomingSMSRetriever.class);

    /**
     * Matches six digits in a row anywhere in the text, and find() takes the first such run, so
     * for "code 1234567" the result is "123456".
     */
    public static final Pattern smsCodePattern = Pattern.compile("\\d{6}");

    @Inject
    public IncomingSMSRetriever() {
    }

    /**
     * Adapts the Play services success listener: the Void result is ignored and the Completable
     * simply completes.
     */
    @SuppressWarnings("unused")
    public static void completeOnSuccess(CompletableEmitter emitter, Void __) {
        emitter.onComplete();
    }

    public static void startRetrieverClient(final Context context, CompletableEmitter emitter) throws Exception {
        // Starts the SMS Retriever API; completes once it is listening, errors if it could not start.
        SmsRetriever.getClient(context)
                .startSmsRetriever()
                .addOnSuccessListener(unused -> completeOnSuccess(emitter, unused))
                .addOnFailureListener(emitter::onError);
    }

    public static void unregisterSmsReceiver(final Context context, BroadcastReceiver smsReceiver) throws Exception {
        context.unregisterReceiver(smsReceiver);
    }

    @VisibleForTesting
    public Completable startSmsRetriever(final Context context) {
        // Completable.create defers the work, so the retriever client starts only on subscription,
        // and again for each subscriber.
        return Completable.create(emitter -> startRetrieverClient(context, emitter));
    }

    @VisibleForTesting
    public void handleSmsIntent(Intent intent, SingleEmitter<String> emitter) {

        // Broadcasts with any other action are ignored and leave the emitter untouched.
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            final Bundle extras = intent.getExtras();
            final Status status = (Status) extras.getParcelable(SmsRetriever.EXTRA_STATUS);

            // Status codes not listed below fall to the empty default and are ignored.
            switch (status.getStatusCode()) {

                case CommonStatusCodes.SUCCESS:
                    final var message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    logger.info("found message");
                    // A null message, or one with no six-digit run, emits nothing, so the Single
                    // stays pending and a later broadcast can still deliver a code.
                    if (message == null) {
                        break;
                    }
                    final var codeMatcher = smsCodePattern.matcher(message);
                    if (codeMatcher.find()) {
                        logger.info("message has a code!");
                        emitter.onSuccess(codeMatcher.group());
                    }
                    break;
                case CommonStatusCodes.DEVELOPER_ERROR:
                case CommonStatusCodes.ERROR:
                case CommonStatusCodes.TIMEOUT:
                    // These statuses are logged and fail the Single.
                    logger.error("Error while waiting for SMS Retreiver API: {}", CommonStatusCodes.getStatusCodeString(status.getStatusCode()));
                    emitter.onError(new ApiException(status));
                    break;
                default:
            }
        }
    }

    public final void registerSmsReceiver(final Context context, SingleEmitter emitter) throws Exception {
        final var smsReceiver = new SmsReceiver(this, emitter);

        final IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        int listeningToBroadcastFlag = ContextCompat.RECEIVER_NOT_EXPORTED;
        ContextCompat.registerReceiver(
                context,
                smsReceiver,
                intentFilter,
                listeningToBroadcastFlag
        );

        // RxJava disposes this resource after success, after error or on disposal, so the receiver
        // is removed in every case and never outlives the subscription.
        emitter.setDisposable(Disposables.fromAction(() -> unregisterSmsReceiver(context, smsReceiver)));
    }

    public Single<String> observeSmsReceiver(final Context context) {
        // andThen subscribes to the Single only after the Completable completes, so the receiver
        // exists only once the retriever has started. If starting fails, that error reaches the
        // subscriber and no receiver is registered.
        return startSmsRetriever(context).andThen(Single.create(emitter -> this.registerSmsReceiver(context, emitter)));
    }
}
