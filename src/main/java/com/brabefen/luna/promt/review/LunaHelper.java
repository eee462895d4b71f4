/*
 * Decides when to ask the user to rate the app and runs the resulting chain of dialogs. The two
 * should-show checks combine a feature flag, base-class readiness, install and
 * first-lock-operation ages, and success counters from Prefs against remote-config or fixed
 * thresholds. showLunaReviewDialogRequest shows the first dialog and passes its button result
 * through flatMap into handleRatingChoice. That method may return a second dialog whose result
 * goes to handleReviewChoice or handleFeedbackChoice. When a dialog stream completes without a
 * button action, switchIfEmpty runs the matching Closed callback, and the Prefs ask-for-feedback
 * flag is the state shared across all these steps.
 */
package com.brabefen.luna.promt.review;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.CompoundButton;

import androidx.core.util.Pair;

import com.brabefen.luna.Luna;
import com.brabefen.luna.R;
import com.brabefen.luna.analytics.ReviewAnalytics;
import com.brabefen.luna.brandproxy.RemoteConfigDelegate;
import com.brabefen.luna.commons.model.AAEDeviceType;
import com.brabefen.luna.constants.Prefs;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.ui.common.UpgradeVersionHelper;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.rx.rxmaterialdialog.RxMaterialDialogBuilder;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.StackingBehavior;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;

import javax.inject.Inject;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to help with review and feedback requests.
 */
public class LunaHelper extends BasePromptHelper {

    public static final Logger logger = LoggerFactory.getLogger(LunaHelper.class);

    /**
     * The remote config passed to the base class is read later as remoteConfig for the in-app
     * review thresholds.
     */
    @Inject
    public LunaHelper(final RemoteConfigDelegate remoteConfig) {
        super(remoteConfig);
    }

    /**
     * Listener for the "do not ask again" checkbox, so the flag is inverted: checking the box
     * stores false and stops further classic prompts, while unchecking stores true again.
     */
    public static void onFeedbackCheckChanged(CompoundButton buttonView, boolean isChecked) {
        Prefs.setAskForLunaFeedback(!isChecked);
    }

    /**
     * Handles the user response from the rating prompt.
     *
     * @param context      the context from which this method is called
     * @param actionResult the dialog action result
     */
    public static void handleReviewChoice(Context context, Pair actionResult)
            throws Exception {
        // Read on entry, after any checkbox toggle made in the first dialog has already been
        // written, so the NEUTRAL branch can store it back as it stands.
        final boolean hasRequestedFeedback = Prefs.shouldAskForLunaFeedback();

        Object action = actionResult.second;
        // Pair is raw, so second is an Object; DialogAction is an enum, so comparing by identity
        // is enough.
        if (action == DialogAction.POSITIVE) {
            ReviewAnalytics.reviewStartedPlayStore("ProceededToReview");
            new UpgradeVersionHelper().showAppStore(context);
        } else if (action == DialogAction.NEUTRAL) {
            // "Not yet" leaves asking as it was, including a do-not-ask choice made with the
            // checkbox.
            Prefs.setAskForLunaFeedback(hasRequestedFeedback);
        } else if (action == DialogAction.NEGATIVE) {
            // "No thanks" turns off the classic Luna prompt, so shouldShowLunaReviewDialog returns
            // false from then on.
            Prefs.setAskForLunaFeedback(false);
        }
    }

    /**
     * Runs as the fallback source when the positive-review dialog completes without a button
     * action; it records the close and writes the current flag back unchanged.
     */
    public static void onReviewPromptClosed(Observer observer) {
        ReviewAnalytics.reviewStartedPlayStore("PromptClose");
        Prefs.setAskForLunaFeedback(Prefs.shouldAskForLunaFeedback());
    }

    /**
     * Handles the user response from the feedback prompt.
     *
     * @param context      the context from which this method is called
     * @param actionResult the dialog action result
     */
    public static void handleFeedbackChoice(Context context, Pair actionResult)
            throws Exception {
        // Only the give-feedback button acts; any other button ends the flow with nothing recorded
        // here.
        if (actionResult.second == DialogAction.POSITIVE) {
            ReviewAnalytics.feedbackEmailStartedPlayStore("ProceededToProvideEmailFeedback");
            // The email body carries the version string, device manufacturer and model, and
            // Android release so that feedback arrives with its environment.
            final Intent emailIntent = BrabeFenUtils.createIntentForEmail(context,
                    context.getString(R.string.title_lock_feedback_email, "doorlink"),
                    context.getString(R.string.content_lock_feedback_email,
                            String.format("\ndoorlinkVersion: %s\nPhone: %s-%s\nAndroid Version: %s", "2025.3.0", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE)
                    )
                    , true);
            // resolveActivity returns null when no installed app can handle the intent, and that
            // check avoids the ActivityNotFoundException that startActivity would throw.
            if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(emailIntent);
            } else {
                logger.error("the user doesn't have an email client?!");
            }
        }
    }

    /**
     * Fallback when the feedback dialog completes without a button action; it only records
     * analytics.
     */
    public static void onFeedbackPromptClosed(Observer observer) {
        ReviewAnalytics.feedbackEmailStartedPlayStore("PromptClose");
    }

    /**
     * Handles the user response from the review prompt.
     *
     * @param context      the context from which this method is called
     * @param actionResult the dialog action result
     * @return an {@link Observable} instance
     */
    public static ObservableSource handleRatingChoice(Context context,
                                                      Pair actionResult) throws Exception {
        // Stamped before branching, so every answer to the first dialog, including a plain close,
        // counts as a rating request.
        Prefs.setLastRatingRequestDate();
        Object action = actionResult.second;
        // A positive rating returns a second dialog as an unsubscribed stream; the flatMap in
        // showLunaReviewDialogRequest subscribes to it.
        if (action == DialogAction.POSITIVE) {
            ReviewAnalytics.feedbackRequestedPlayStore("Positive");
            // on 'yes', propose review in play store
            return new RxMaterialDialogBuilder(context)
                    .title(context.getString(R.string.title_positive_rating))
                    .content(context.getString(R.string.content_positive_rating))
                    .positiveText(R.string.action_energetic_yes)
                    .negativeText(R.string.action_no_thanks)
                    .neutralText(R.string.action_not_yet)
                    .observeButtonAction()
                    .doOnNext(result -> handleReviewChoice(context, result))
                    .switchIfEmpty(LunaHelper::onReviewPromptClosed);
        }
        // A negative rating leads to the email feedback dialog instead of the store.
        if (action == DialogAction.NEGATIVE) {
            ReviewAnalytics.feedbackRequestedPlayStore("Negative");
            // on a negative answer, ask for feedback by email
            return new RxMaterialDialogBuilder(context)
                    .title(context.getString(R.string.title_negative_rating))
                    .content(context.getString(R.string.content_negative_rating))
                    .positiveText(R.string.action_give_feedback)
                    .negativeText(R.string.action_no_feedback)
                    .observeButtonAction()
                    .doOnNext(result -> handleFeedbackChoice(context, result))
                    .switchIfEmpty(LunaHelper::onFeedbackPromptClosed);
        }
        // Any other action, such as NEUTRAL, is logged as a close and returns an empty stream, so
        // the outer flatMap emits nothing for it.
        ReviewAnalytics.feedbackRequestedPlayStore("Close");
        return Observable.empty();
    }

    /**
     * Fallback for the first rate-us dialog when it completes without a button action.
     */
    public static void onRatingPromptClosed(Observer observer) {
        ReviewAnalytics.feedbackRequestedPlayStore("PromptClose");
    }


    // PROMPT DECISION METHODS


    /**
     * Get the install date of the app.
     *
     * @return The install time, or the current time if it can't be read.
     */
    @Override
    public long getAppInstallDate() {
        // If the package info can't be read, the current time is returned, so daysSinceInstall
        // becomes 0 and the install-age rule passes only when its configured days are 0 or less.
        try {
            logger.debug("Getting app install date");
            return Luna.getApp().getPackageManager()
                    .getPackageInfo(Luna.getApp().getPackageName(), 0).firstInstallTime;
        } catch (Exception exception) {
            logger.error("Error getting app install date", exception);
            return System.currentTimeMillis();
        }
    }

    /**
     * Determine if conditions are met for the in-app dialog of Luna.
     *
     * @return True if conditions are met
     */
    public boolean shouldShowLunaInAppReviewDialog() {
        // This check is the mirror image of the first check in shouldShowLunaReviewDialog, so for
        // a given flag value at most one of the two dialogs can qualify.
        if (!AppFeaturesModel.useInAppReview()) return false;
        if (!isReadyForInAppReview()) return false;
        // Days.daysBetween on LocalDate counts whole calendar days and ignores the time of day, so
        // an install late one evening checked just after midnight already counts as 1 day.
        int daysSinceInstall =
                Days.daysBetween(new LocalDate(getAppInstallDate()), LocalDate.now()).getDays();
        int daysSinceFirstSuccessfulLockOperation =
                Days.daysBetween(
                                new LocalDate(Prefs.getLockFirstSuccessfulOperationDate()), LocalDate.now())
                        .getDays();
        // Lock and bridge successes are pooled, so 3 lock plus 4 bridge operations count as 7
        // against the required total.
        int successfulAmountOfLockOperations =
                Prefs.getSuccessfulDeviceOperations(AAEDeviceType.LOCK)
                        + Prefs.getSuccessfulDeviceOperations(AAEDeviceType.BRIDGE);

        // All three thresholds must hold, and each one is inclusive: with 7 required days, an
        // install exactly 7 days old qualifies.
        return daysSinceInstall >= remoteConfig.inAppReviewDaysAfterAppInstall()
                && daysSinceFirstSuccessfulLockOperation
                >= remoteConfig.inAppReviewDaysAfterFirstSuccessfulLockOperation()
                && successfulAmountOfLockOperations
                >= remoteConfig.inAppReviewRequiredSuccessfulLockOperations();
    }

    /**
     * Determine if conditions are met for the classic dialog of Luna.
     *
     * @return True if conditions are met
     */
    public boolean shouldShowLunaReviewDialog() {
        if (AppFeaturesModel.useInAppReview()) return false;
        if (!isReadyForReview()) return false;

        // The flag is cleared by the do-not-ask checkbox and by the "no thanks" answer.
        if (!Prefs.shouldAskForLunaFeedback()) return false;
        int successfulLockOps = Prefs.getSuccessfulDeviceOperations(AAEDeviceType.LOCK);
        int lockInstallDays =
                Days.daysBetween(new LocalDate(Prefs.getLockInstallDate()), LocalDate.now()).getDays();
        // Fixed thresholds here, and only lock operations count: 12 operations with a lock
        // installed 6 days ago gives false, and 10 operations at 7 days gives true.
        return successfulLockOps >= 10 && lockInstallDays >= 7;
    }

    /**
     * Show the dialog request Luna specific.
     */
    public void showLunaReviewDialogRequest(Context context) {
        // Subscribes at once with the default observer, so calling this method shows the dialog
        // and starts the whole chain; the checkbox starts unchecked.
        new RxMaterialDialogBuilder(context)
                .title(com.brabefen.luna.commonsui.R.string.title_rate_us)
                .content(
                        context.getString(
                                R.string.content_app_review_request, context.getString(R.string.app_name))
                )
                .positiveText(R.string.action_rate_yes)
                .neutralText(R.string.action_not_now)
                .negativeText(R.string.action_never)
                .stackingBehavior(StackingBehavior.ALWAYS)
                .checkBoxPrompt(
                        context.getResources().getString(R.string.action_do_not_ask_again_checkbox),
                        false,
                        LunaHelper::onFeedbackCheckChanged
                )
                .observeButtonAction()
                .flatMap(actionResult -> handleRatingChoice(context, actionResult))
                .switchIfEmpty(LunaHelper::onRatingPromptClosed)
                .subscribe(BrabeFenAPIClient.getDefaultObserver());
    }
}
