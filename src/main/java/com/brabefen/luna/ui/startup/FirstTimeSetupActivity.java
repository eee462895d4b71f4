/*
 * Shows a loading spinner while it prepares the data a signed-in user needs, then sends the user
 * on. When no current user is cached, it fetches user info and app features in parallel and stores
 * only the features before starting the database sync; otherwise it starts the sync at once. When
 * the sync completes, it marks the lock-capability and sync flags as done and checks whether
 * auto-unlock is on for the user. If it is, it asks to turn it off before opening the home or
 * keychain screen; if not, it goes back to LandingPage. A failed fetch hands over to the
 * onboarding screen that SetupOnboardHelper supplies.
 */
package com.brabefen.luna.ui.startup;

import base.BaseActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import com.brabefen.luna.R;
import com.brabefen.luna.constants.Prefs;
import com.brabefen.luna.database.DatabaseSyncProxy;
import com.brabefen.luna.database.DatabaseSyncService;
import com.brabefen.luna.database.PersistentUserData;
import com.brabefen.luna.databinding.ActivityInitDataBinding;
import com.brabefen.luna.main.home.HomeActivity;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.onboard.SetupOnboardHelper;
import com.brabefen.luna.system.LunaConfig;
import com.brabefen.luna.system.remote.bridge.LunaBridgeController;
import com.brabefen.luna.ui.main.keychain.KeychainActivity;
import com.brabefen.luna.utils.rx.Rx;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import dagger.hilt.android.AndroidEntryPoint;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Activity displays the data initialization screen.
 * <p>
 * It also contains the methods responsible to open either the
 * {@link KeychainActivity} or the {@link HomeActivity} when all data has
 * been downloaded.
 */
@AndroidEntryPoint
public class FirstTimeSetupActivity extends BaseActivity {

    public static final Logger logger = LoggerFactory.getLogger(FirstTimeSetupActivity.class);

    @Inject
    public SetupOnboardHelper setupOnboardHelper;

    /**
     * With CLEAR_TOP plus SINGLE_TOP, an instance already in the task is brought forward and the
     * activities above it are dropped, so a second copy of the setup screen is not stacked.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, FirstTimeSetupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    @SuppressLint("CheckResult")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityInitDataBinding binding = ActivityInitDataBinding.inflate(getLayoutInflater());

        setContentView(binding.getRoot());

        binding.dataInitSpinner.setVisibility(View.VISIBLE);

        // Without a cached user, the app-features model must be built before the sync, because
        // openHomeOrKeychain reads the dashboard flag from it.
        if (User.currentUser() == null) {

            logger.debug("User is null, creating a new user object");

            // zip emits only after both requests succeed, and the error handler runs if either one
            // fails, so the sync never starts with a half-loaded model.
            Single.zip(new User(LunaConfig.getConfig().getCurrentUserID()).fetchInfo(),
                    BrabeFenAPIClient.getAppFeatures("2025.3.0"),
                    FirstTimeSetupActivity::combineUserInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAppFeaturesLoaded, this::onUserInfoError);

        } else {
            startDatabaseSync();
        }

    }

    /**
     * Runs after the sync, so the check uses the persistent user data from that sync; the UI work
     * is posted with runOnUiThread so it also works from a non-main thread.
     */
    public final void checkAutoUnlockData() {
        if (User.currentUser() == null) {
            logger.error("The current user is null");
            runOnUiThread(this::openLandingPageIfAlive);
            return;
        }

        PersistentUserData data = PersistentUserData.getPersistentUserData(User.currentUser().getUserID());
        runOnUiThread(() -> showAutoUnlockDialog(data));
    }

    public final void openLandingPage() {
        startActivity(new Intent(this, LandingPage.class));
        finish();
    }

    /**
     * NEW_TASK with CLEAR_TASK empties the task, so Back from the home or keychain screen cannot
     * return to setup.
     */
    public final void openHomeOrKeychain() {
        if (AppFeaturesModel.isEnableNewDashboard()) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, KeychainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * The sync or a posted runnable can finish after the activity is gone, and this guard stops a
     * navigation from starting from a destroyed activity.
     */
    public final void openLandingPageIfAlive() {
        if (!isDestroyed()) {
            openLandingPage();
        }
    }

    /**
     * The dialog and button arguments only match the positive-button callback. The flag is saved
     * before navigating so the choice persists even though this activity finishes.
     */
    public final void disableAutoUnlockAndContinue(PersistentUserData data, @NonNull MaterialDialog dialog,
                                              @NonNull DialogAction which) {
        data.setUseAutoUnlock(false);
        data.save();

        openHomeOrKeychain();
    }

    public final void showAutoUnlockDialog(PersistentUserData data) {
        if (isDestroyed()) {
            return;
        }

        // The dialog cannot be cancelled and offers only the positive button, so the user can
        // leave it only by turning auto-unlock off. Null data is treated like auto-unlock being
        // off.
        if (data != null && data.isUsingAutoUnlock()) {
            new MaterialDialog.Builder(this)
                    .content(R.string.cantspin_turn_off_auto_unlock_content)
                    .title(R.string.cantspin_turn_off_auto_unlock_title)
                    .positiveText(R.string.yes)
                    .cancelable(false)
                    .onPositive((dialog, which) -> disableAutoUnlockAndContinue(data, dialog, which))
                    .show();
        } else {
            openLandingPage();
        }
    }

    /*
     * Combines the user info and app features results; only the app features are passed on.
     */
    public static JsonObject combineUserInfo(User user, JsonObject appFeatures) throws Exception {
        return appFeatures;
    }

    /**
     * The features are stored first because anything reached after the sync reads them through the
     * static AppFeaturesModel accessors.
     */
    public final void onAppFeaturesLoaded(JsonObject combine) throws Exception {
        AppFeaturesModel.create(combine);

        startDatabaseSync();
    }

    /**
     * Unlike LandingPage.launchTargetActivity, this does not finish, so the setup screen stays
     * beneath the onboarding screen.
     */
    public final void launchSetupActivity(Class setupActivity){
        Intent intent = new Intent(this, setupActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public final void onUserInfoError(Throwable throwable) throws Exception {
        logger.error("Error fetching user info or app feature.", throwable);

        // The observer is bound to this activity's lifecycle, so it fires only while the activity
        // is started and is dropped when it is destroyed.
        setupOnboardHelper.getSetupOnboardClazz().observe(this,this::launchSetupActivity);
    }

    public final void onSyncComplete(Boolean isSyncing) throws Exception {
        LunaConfig config = LunaConfig.getConfig();
        // These flags are three of the four conditions LandingPage checks before routing back
        // here, so setting them lets later launches skip the full sync.
        config.setSyncedLockCapabilities(true);
        config.setISSsynced(true);
        Prefs.setLockCapabilitiesSynced(true);

        checkAutoUnlockData();

        // Initialize system connection
        LunaBridgeController.getInstance().onStart(this);
    }

    public final void startDatabaseSync() {
        // Only the last observeOn decides the thread, so onSyncComplete runs on the main thread.
        // The subscription is disposed on ON_DESTROY so the callback cannot reach a destroyed
        // activity.
        DatabaseSyncProxy.performSync(this, DatabaseSyncService.allTables())
                .observeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(this::onSyncComplete, BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR);
    }
}
