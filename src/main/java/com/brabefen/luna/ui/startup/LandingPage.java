/*
 * Works as the entry screen that decides where a launch goes. It reads an optional pending target
 * from the intent, accepting it only when the token matches this process's token. A missing user
 * ID or access token leads to the onboarding screen. Missing sync markers or a missing cached user
 * lead to FirstTimeSetupActivity. Otherwise navigateToNextScreen chooses between the pending
 * target, a deep-link content, the favorite house and the default dashboard. If any exception
 * occurs during this routing, the activity falls back to the home or keychain screen, and it
 * finishes itself after routing so it is not left in the back stack.
 */
package com.brabefen.luna.ui.startup;

import base.LunaBaseActivity;

import static com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic.logSetupMetric;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.FragmentActivity;

import com.brabefen.luna.Luna;
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId;
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventTrackingModel;
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking;
import com.brabefen.luna.autounlock.AutoUnlockJobService;
import com.brabefen.luna.constants.Prefs;
import com.brabefen.luna.datastore.PrivacyPolicyConsentHelper;
import com.brabefen.luna.dot.model.DotContent;
import com.brabefen.luna.dot.model.DotContentExtensionKt;
import com.brabefen.luna.main.home.HomeActivity;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.onboard.SetupOnboardHelper;
import com.brabefen.luna.system.LunaConfig;
import com.brabefen.luna.ui.main.house.HouseActivity;
import com.brabefen.luna.ui.main.keychain.KeychainActivity;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.google.common.base.Strings;

import dagger.hilt.android.AndroidEntryPoint;

import javax.inject.Inject;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Activity starts the application process by calling {@link Luna} to initialize
 * the application.
 */
@AndroidEntryPoint
public class LandingPage extends LunaBaseActivity {

    public static final Logger log = LoggerFactory.getLogger(LandingPage.class);

    private static final String EXTRA_TARGET_CLASS_KEY = "extra:class";
    private static final String EXTRA_TARGET_EXTRAS_KEY = "extra.intent:extras";
    private static final String EXTRA_TARGET_TOKEN_KEY = "extra.intent:token";
    /**
     * Generated once when the class loads, so it matches only intents built by createIntent in the
     * same process; other extras and extras from an earlier process are ignored.
     */
    private static final String TARGET_TOKEN = UUID.randomUUID().toString();

    @Inject
    public SetupOnboardHelper setupOnboardHelper;
    @Inject
    public PrivacyPolicyConsentHelper privacyPolicyConsentHelper;

    /**
     * Both fields stay null unless the token check in onCreate passes.
     */
    public Class<?> targetClass;
    public Bundle targetExtras;

    /**
     * Its status starts true in onCreate and becomes false only when there are no credentials, and
     * the same model is sent with each setup metric logged here.
     */
    public final EventTrackingModel trackingModel = new EventTrackingModel(EventId.OPEN_YALE_HOME);

    /**
     * The class is stored as a Serializable extra. If targetExtras is null, navigateToNextScreen
     * never opens targetActivity.
     */
    public static Intent createIntent(Context context, Class<? extends FragmentActivity> targetActivity,
            @Nullable Bundle targetExtras) {
        return new Intent(context, LandingPage.class)
                .putExtra(EXTRA_TARGET_CLASS_KEY, targetActivity)
                .putExtra(EXTRA_TARGET_EXTRAS_KEY, targetExtras)
                .putExtra(EXTRA_TARGET_TOKEN_KEY, TARGET_TOKEN)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Finishes here because the no-credentials branch of onCreate does not call finish itself; the
     * screen closes only when the LiveData emits an onboarding class.
     */
    public final void launchTargetActivity(Class setupActivity) {
        Intent intent = new Intent(this, setupActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public final void scheduleAutoUnlockJob() {
        // The flag is written to a private preferences file with apply, which returns before the
        // write reaches disk, before the job is scheduled.
        getSharedPreferences("com.august.luna.autounlock.SHARED_PREFERENCES",Context.MODE_PRIVATE)
                .edit().putBoolean("LAUNCHER_OVERRIDE",true).apply();
        AutoUnlockJobService.schedule(getApplicationContext(), true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null && intentExtras.containsKey(EXTRA_TARGET_CLASS_KEY)
                && TARGET_TOKEN.equals(intentExtras.getString(EXTRA_TARGET_TOKEN_KEY))) {
            // The token has to match as well as the class key being present, so an arbitrary class
            // name in the extras is not launched.
            targetClass = (Class) intentExtras.getSerializable(EXTRA_TARGET_CLASS_KEY);
            targetExtras = intentExtras.getBundle(EXTRA_TARGET_EXTRAS_KEY);
        }

        trackingModel.setStatus(true);

        try {
            // Any exception from this call onward, including one from navigateToNextScreen, is
            // caught below and leads to the dashboard fallback.
            Luna.getApp().initToLevel(2);

            String accessToken = BrabeFenUtils.chooseAccessToken();
            // A user ID and an access token are both required; either one null or empty counts as
            // logged out.
            if (Strings.isNullOrEmpty(LunaConfig.getConfig().getCurrentUserID()) || Strings
                    .isNullOrEmpty(accessToken)) {

                trackingModel.setStatus(false);
                logSetupMetric(PageTracking.HOME_LOGIN_PAGE.getValue(), trackingModel);
                setupOnboardHelper.getSetupOnboardClazz().observe(this,this::launchTargetActivity);

            } else {
                LunaConfig config = LunaConfig.getConfig();

                // Data initialization runs if any of the four markers is missing, for example a
                // null last sync time even when the three flags are true.
                boolean startDataInitialization = config.getLastDatabaseSyncTime() == null
                        || !config.hasSyncedLockCapabilities()
                        || !config.isISSsynced()
                        || !Prefs.isLockCapabilitiesSynced();

                if (startDataInitialization) {

                    logSetupMetric(PageTracking.HOME_LOGIN_PAGE.getValue(), trackingModel);

                    Intent intent = FirstTimeSetupActivity.createIntent(this);
                    startActivity(intent);
                } else if (User.currentUser() == null) {
                    Intent intent = FirstTimeSetupActivity.createIntent(this);
                    startActivity(intent);
                } else {
                    navigateToNextScreen();
                }

                // close
                finish();
            }
        } catch (Exception e) {

            // In the fallback, AppFeaturesModel may never have been populated, and the dashboard
            // choice then depends on whatever that model returns.
            log.error(e.toString(), e);

            logSetupMetric(PageTracking.HOME_LOGIN_PAGE.getValue(), trackingModel);

            if (AppFeaturesModel.isEnableNewDashboard()) {
                Intent intent = HomeActivity.createIntent(this, new int[]{Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK});
                startActivity(intent);
            } else {
                Intent intent = KeychainActivity.createIntent(this, new int[]{Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK});
                startActivity(intent);
            }

            // close
            finish();
        }
    }

    /**
     * Starts the next screen: the pending target activity, the {@link HomeActivity},
     * the {@link HouseActivity} or the {@link KeychainActivity}.
     */
    @SuppressLint({"AutoDispose", "CheckResult"})
    public final void navigateToNextScreen() {
        // Installs an empty User so later code finds a non-null current user, then opens the
        // dashboard without the favorite or deep-link handling below.
        if (User.currentUser() == null) {
            log.warn("Starting the app without a currentUser singleton. There will be no cached data available.");
            logSetupMetric(PageTracking.HOME_LOGIN_PAGE.getValue(), trackingModel);
            User.setCurrentUser(new User());

            if (AppFeaturesModel.isEnableNewDashboard()) {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
              Intent intent = new Intent(this, KeychainActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);
            }

        } else if (targetExtras != null) { // Redirect back to the pending target activity.
            // replaceExtras swaps in the saved bundle in place of all extras, so the target sees
            // exactly what was handed to createIntent.
            startActivity(new Intent(this, targetClass)
                    .replaceExtras(targetExtras)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

        } else {
            // The favorites and the deep-link content are read before branching. The auto-unlock
            // job is scheduled on this path whichever branch follows.
            privacyPolicyConsentHelper.updatePrivacyPolicyConsent(true);
            String favoriteHouseId = StartAux.getFavoriteHouseId(this);
            String favoriteLockId = StartAux.getFavoriteLockId(this);
            DotContent dotContent = DotContentExtensionKt.getDotContentFromActivityIntent(getIntent());

            scheduleAutoUnlockJob();

            // Deep-link content takes precedence over a favorite house. CLEAR_TASK gives the
            // dashboard a fresh task that holds only the content intent.
            if (dotContent != null) {
                LandingPage.log.info("[YaleDot.LandingPage] Intent contains a valid DotContent ({})", dotContent);
                logSetupMetric(PageTracking.HOME_LOGIN_PAGE.getValue(), trackingModel);

                //restarting home/keychain
                if(AppFeaturesModel.isEnableNewDashboard()){
                    Intent intent = HomeActivity.createIntent(this, dotContent, new int[] {
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    });
                    startActivity(intent);
                } else {
                    Intent intent = KeychainActivity.createIntent(this, dotContent, new int[] {
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    });
                    startActivity(intent);
                }

            } else if (favoriteHouseId != null) {
                log.info("User has a favorite House, opening to House Activity");
                logSetupMetric(PageTracking.HOME_LOGIN_PAGE.getValue(), trackingModel);
                Intent intent;
                if(AppFeaturesModel.isEnableNewDashboard()) {
                    intent = HomeActivity.createIntent(this, favoriteHouseId);
                }else{
                    intent = HouseActivity.createIntent(this, favoriteHouseId);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // A favorite lock is attached only when a favorite house exists; a lock ID without
                // a house is ignored.
                if (favoriteLockId != null) {
                    log.info("House has a favorite lock. Opening to that lock.");
                    intent.putExtra("com.brabefen.lock_extras_key", favoriteLockId);
                }

                // Start the activity together with its parent stack
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(intent)
                        .startActivities();
            } else {
                // With no deep link and no favorite house, this plain dashboard launch is the
                // default; onCreate calls finish after this method returns.
                logSetupMetric(PageTracking.HOME_LOGIN_PAGE.getValue(), trackingModel);
                if (AppFeaturesModel.isEnableNewDashboard()) {
                    startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    startActivity(new Intent(this, KeychainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        }
    }
}
