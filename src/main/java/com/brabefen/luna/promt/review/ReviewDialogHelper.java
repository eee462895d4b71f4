/*
 * Runs the per-device review flow, which asks for an Amazon review or for email feedback about a
 * lock, doorbell, bridge or keypad. showDeviceReviewDialog picks a device-name string and shows a
 * rate-us dialog with a do-not-ask checkbox scoped to the device type. handleDeviceReviewChoice
 * maps the answer to the Amazon review dialog, the email feedback dialog or an empty stream. Those
 * second dialogs report to handleAmazonReviewChoice and handleDeviceFeedbackChoice, and Closed
 * callbacks cover streams that end without a button action. The per-device-type ask flag in Prefs
 * is shared state: it is read when the first answer arrives, carried into the Amazon dialog and
 * restored from that snapshot on cancel or close.
 */
package com.brabefen.luna.promt.review;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.brabefen.luna.R;
import com.brabefen.luna.analytics.ReviewAnalytics;
import com.brabefen.luna.commons.model.AAEDeviceType;
import com.brabefen.luna.constants.Prefs;
import com.brabefen.luna.model.AAEDevice;
import com.brabefen.luna.model.deviceResourceModel.DistributorModel;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.rx.rxmaterialdialog.RxMaterialDialogBuilder;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.StackingBehavior;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to handle prompt review dialogs for devices.
 */
public class ReviewDialogHelper {

    public static final Logger logger = LoggerFactory.getLogger(ReviewDialogHelper.class);

    /**
     * Inverted like the app-level checkbox: checking "do not ask again" stores false for this
     * device type only.
     */
    public static void onDeviceFeedbackCheckChanged(AAEDeviceType deviceType, CompoundButton buttonView, boolean isChecked) {
        Prefs.setAskForDeviceFeedback(deviceType, !isChecked);
    }

    /**
     * Handles the user response to the device review request.
     *
     * @param context      the context from which this method is called
     * @param actionResult the prompt response
     * @return {@link Observable} instance
     */
    public static ObservableSource handleDeviceReviewChoice(final AAEDeviceType deviceType, AAEDevice aaeDevice, Context context,
                                                            DistributorModel distributor, int androidLuxMiniString,
                                                            Pair actionResult) throws Exception {
        // Stamped before branching, so every button on the first device dialog counts as a rating
        // request.
        Prefs.setLastRatingRequestDate();

        // The checkbox listener writes Prefs as soon as the box is toggled, so this snapshot
        // includes any toggle made before the button press; it is passed on to the Amazon dialog
        // to be restored later.
        boolean hasRequestedFeedback = Prefs.shouldAskForDeviceFeedback(deviceType);

        // Switching on a null enum throws NullPointerException, so actionResult.second must be a
        // DialogAction.
        switch ((DialogAction) actionResult.second) {
            case POSITIVE:
                ReviewAnalytics.feedbackRequestedAmazon(aaeDevice, "Positive");
                // The Amazon dialog may come back empty when distributor fields are missing, in
                // which case the positive answer ends here.
                return buildAmazonReviewDialog(context, deviceType, aaeDevice, distributor, hasRequestedFeedback);
            case NEGATIVE:
                ReviewAnalytics.feedbackRequestedAmazon(aaeDevice, "Negative");
                // The resource id chosen in showDeviceReviewDialog is resolved to text here so
                // that the feedback email can name the device.
                return buildDeviceFeedbackDialog(context, aaeDevice, context.getString(androidLuxMiniString));
            case NEUTRAL:
                ReviewAnalytics.feedbackRequestedAmazon(aaeDevice, "Close");
                // The neutral button is logged as a close and stops further prompts for this
                // device type.
                Prefs.setAskForDeviceFeedback(deviceType, false);
                return Observable.empty();
        }

        // Reached only for a DialogAction value not handled by the switch.
        return Observable.empty();
    }

    /**
     * Fallback when the first device dialog completes without a button action; it writes the flag
     * back unchanged.
     */
    public static void onDeviceReviewPromptClosed(AAEDevice aaeDevice, AAEDeviceType deviceType, Observer observer) {
        ReviewAnalytics.feedbackRequestedAmazon(aaeDevice, "PromptClose");
        Prefs.setAskForDeviceFeedback(deviceType, Prefs.shouldAskForDeviceFeedback(deviceType));
    }

    public static void handleDeviceFeedbackChoice(AAEDevice aaeDevice, Context context, String deviceName, Pair actionResult) throws Exception {
        // Only POSITIVE acts; cancel falls out of the switch with nothing recorded.
        switch ((DialogAction) actionResult.second) {
            case POSITIVE:
                ReviewAnalytics.feedbackEmailStartedAmazon(aaeDevice);
                final Intent emailIntent = BrabeFenUtils.createIntentForEmail(context,
                        context.getString(R.string.title_android_feedback_email, deviceName),
                        context.getString(R.string.content_lunamini_feedback_email, String.format("\ndoorlinkVersion: %s\nPhone: %s-%s\nAndroid Version: %s", "2025.3.0", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE)), true
                );
                // resolveActivity guards startActivity against a missing email app, which would
                // otherwise throw ActivityNotFoundException.
                if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(emailIntent);
                } else {
                    logger.error("the user doesn't have an email client?!");
                }
                break;
        }
    }

    /**
     * Fallback when the feedback dialog completes without a button action; it only records
     * analytics.
     */
    public static void onDeviceFeedbackPromptClosed(AAEDevice aaeDevice, Observer observer) {
        ReviewAnalytics.feedbackEmailStartedAmazon(aaeDevice, "PromptClose");
    }

    /**
     * Handles the user response to the Amazon review prompt.
     *
     * @param context                the context
     * @param deviceType             the device type
     * @param aaeDevice              the device
     * @param distributor            the distributor for this account
     * @param shouldAskforFeedback   whether the app should ask for feedback
     * @param actionResult           the prompt response
     * @throws Exception
     */
    public static void handleAmazonReviewChoice(AAEDevice aaeDevice, AAEDeviceType deviceType, DistributorModel distributor,
                                                Context context, boolean shouldAskforFeedback, Pair actionResult) throws Exception {
        // POSITIVE opens the store page, and NEGATIVE restores the flag from the first-dialog
        // snapshot; other actions change nothing.
        switch ((DialogAction) actionResult.second) {
            case POSITIVE:
                ReviewAnalytics.reviewStartedAmazon(aaeDevice);
                // Asking stops for this device type once the user agrees to review, even if no app
                // can open the store link.
                Prefs.setAskForDeviceFeedback(deviceType, false);
                // buildAmazonReviewDialog only builds this dialog when getStoreURL is non-null, so
                // the parse input is present.
                final Uri uri = Uri.parse(distributor.getStoreURL());
                final Intent goToAmazonIntent = new Intent(Intent.ACTION_VIEW, uri);
                if (goToAmazonIntent.resolveActivity(context.getPackageManager()) != null) {
                    final int duration = Toast.LENGTH_SHORT;
                    // The toast names the distributor account and is shown just before the app
                    // hands off to the store.
                    Toast toast = Toast.makeText(context, context.getString(R.string.toast_text_launch_amazon, distributor.getAccountName()), duration);
                    toast.show();
                    context.startActivity(goToAmazonIntent);
                } else {
                    logger.error("Error launching amazon entirely!");
                }
                break;
            case NEGATIVE:
                Prefs.setAskForDeviceFeedback(deviceType, shouldAskforFeedback);
                break;
        }
    }

    /**
     * A dismissed Amazon dialog restores the snapshot flag taken when the first dialog was
     * answered, the same as tapping cancel.
     */
    public static void onAmazonReviewPromptClosed(AAEDevice aaeDevice, AAEDeviceType deviceType, boolean shouldAskforFeedback, Observer observer) {
        ReviewAnalytics.reviewStartedAmazon(aaeDevice, "PromptClose");
        Prefs.setAskForDeviceFeedback(deviceType, shouldAskforFeedback);
    }

    /**
     * Displays a prompt to the user asking for a full review.
     *
     * @param context     the context
     * @param deviceType the device type
     * @param aaeDevice      the device
     * @param distributor the distributor for this account
     */
    public static void showDeviceReviewDialog(final Context context, final AAEDeviceType deviceType, @Nullable AAEDevice aaeDevice,
                                              @NonNull DistributorModel distributor) {
        // Holds a string resource id, not text; it is resolved for the first dialog and again for
        // the feedback email.
        int androidLuxMiniString;

        // Only four device types are supported, and any other type throws before a dialog is
        // shown.
        switch (deviceType) {
            case LOCK:
                androidLuxMiniString = R.string.action_t_lock;
                break;
            case DOORBELL:
                androidLuxMiniString = R.string.action_t_doorbell;
                break;
            case BRIDGE:
                androidLuxMiniString = R.string.action_t_bridge;
                break;
            case KEYPAD:
                androidLuxMiniString = R.string.action_t_keypad;
                break;
            default:
                throw new IllegalArgumentException("I have no idea what's happening here.");
        }

        // Subscribes at once, so the dialog appears immediately; the lambdas capture deviceType,
        // aaeDevice, distributor and the resolved string id for the later steps.
        new RxMaterialDialogBuilder(context)
                .title(com.brabefen.luna.commonsui.R.string.title_rate_us)
                .content(context.getString(R.string.content_device_amazon_review,
                        context.getString(androidLuxMiniString)))
                .positiveText(R.string.action_positive_feedback_amazon)
                .neutralText(R.string.action_neutral_feedback_amazon)
                .negativeText(R.string.action_negative_feedback)
                .stackingBehavior(StackingBehavior.ALWAYS)
                .checkBoxPrompt
                        (context.getResources().getString(R.string.action_do_not_ask_again_checkbox),
                                false, (buttonView, isChecked) -> ReviewDialogHelper.onDeviceFeedbackCheckChanged(deviceType, buttonView, isChecked))
                .observeButtonAction()
                .flatMap(actionResult -> handleDeviceReviewChoice(deviceType, aaeDevice, context, distributor, androidLuxMiniString, actionResult))
                .switchIfEmpty(observer -> onDeviceReviewPromptClosed(aaeDevice, deviceType, observer))
                .subscribe(BrabeFenAPIClient.getDefaultObserver());
    }

    /**
     * Builds a prompt asking for feedback via email.
     */
    public static Observable<?> buildDeviceFeedbackDialog(Context context, AAEDevice aaeDevice, String deviceName) {
        // Returns an unsubscribed stream; the flatMap in showDeviceReviewDialog subscribes to it
        // and so shows the dialog.
        return new RxMaterialDialogBuilder(context)
                .title(R.string.action_feedback_android_email)
                .content(context.getString(R.string.content_feedback_android_email, deviceName))
                .positiveText(R.string.action_t_proceed_feedback_android)
                .negativeText(R.string.action_cancel)
                .observeButtonAction()
                .doOnNext(actionResult -> handleDeviceFeedbackChoice(aaeDevice, context, deviceName, actionResult))
                .switchIfEmpty(observer -> onDeviceFeedbackPromptClosed(aaeDevice, observer));
    }

    /**
     * Builds a prompt asking the user to leave an Amazon review. If the distributor has missing fields, the
     * prompt will not be displayed.
     */
    public static Observable<?> buildAmazonReviewDialog(Context context, AAEDeviceType deviceType, AAEDevice aaeDevice,
                                                        DistributorModel distributor, boolean shouldAskforFeedback) {
        // All of account name, product name and store URL must be non-null, because the title, the
        // content and the store link each use one of them.
        if (!(distributor.getAccountName() == null || distributor.getProductName() == null || distributor.getStoreURL() == null)) {
            return new RxMaterialDialogBuilder(context)
                    .title(context.getString(R.string.title_ask_for_amazon_review, distributor.getAccountName()))
                    .content(context.getString(R.string.message_ask_for_amazon_review, distributor.getProductName()))
                    .positiveText(R.string.action_open_amazon)
                    .negativeText(R.string.action_cancel_amazon_review)
                    .observeButtonAction()
                    .doOnNext(actionResult -> handleAmazonReviewChoice(aaeDevice, deviceType, distributor, context,
                            shouldAskforFeedback, actionResult))
                    .switchIfEmpty(observer -> onAmazonReviewPromptClosed(aaeDevice, deviceType, shouldAskforFeedback, observer));
        } else {
            logger.error("distributor is missing field");
        }
        // Reached when a field is missing; the empty stream means no second dialog and no flag
        // change for the positive answer.
        return Observable.empty();
    }
}
