/*
 * Shows the signed-in user's houses as a list and reacts to KeychainViewModel LiveData: the
 * keychain observer renders houses, then acts on a pending Dot tap or on alarm extras from the
 * launch intent. onCreate binds the views and registers observers, then sends the user to the
 * landing page or first-time setup when there is no current user or no completed sync.
 * updateViewForState switches between the house list, the older empty layout and an edge-to-edge
 * Compose empty view, then posts KeychainLayoutUpdater to fix margins from the recorded system bar
 * insets. Bus events are received only between onResume and onPause; they reload the keychain or
 * log out on HTTP 401. Dialogs are built once, reused, and dismissed in onDestroy.
 */
package com.brabefen.luna.ui.main.keychain;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkManager;

import com.brabefen.luna.R;
import com.brabefen.luna.alarms.model.AlarmHub;
import com.brabefen.luna.analytics.screen.SideBarState;
import com.brabefen.luna.analytics.setupDevicesEvent.SetupDevicesFlowAnalytic;
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventId;
import com.brabefen.luna.analytics.setupDevicesEvent.model.EventTrackingModel;
import com.brabefen.luna.analytics.setupDevicesEvent.model.PageTracking;
import com.brabefen.luna.analytics.setupDevicesEvent.model.SCENARIO;
import com.brabefen.luna.constants.Prefs;
import com.brabefen.luna.constants.UniversalDeviceId;
import com.brabefen.luna.database.DataMonitor;
import com.brabefen.luna.databinding.ActivityKeychainPageBinding;
import com.brabefen.luna.databinding.NoInternetSnackbarLayoutBinding;
import com.brabefen.luna.datastore.PrivacyPolicyConsentHelper;
import com.brabefen.luna.dot.model.DotContent;
import com.brabefen.luna.dot.model.DotContentExtensionKt;
import com.brabefen.luna.model.House;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.capability.LockCapabilities;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.model.keychain.KeychainViewState;
import com.brabefen.luna.model.livedata.Resource;
import com.brabefen.luna.model.livedata.Status;
import com.brabefen.luna.model.upgrade.UpgradeInfoResponse;
import com.brabefen.luna.model.upgrade.UpgradeType;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.promt.UserPromptManager;
import com.brabefen.luna.repository.HouseRepository;
import com.brabefen.luna.system.LunaConfig;
import com.brabefen.luna.ui.common.UpgradeVersionHelper;
import com.brabefen.luna.ui.main.announcement.AnnouncementAlertObserver;
import com.brabefen.luna.ui.main.announcement.AnnouncementAlertViewModel;
import com.brabefen.luna.ui.main.announcement.AnnouncementAlertViewModelFactory;
import com.brabefen.luna.ui.main.eula.EulaActivity;
import com.brabefen.luna.ui.main.house.HouseActivity;
import com.brabefen.luna.ui.main.keychain.emptyhouse.EmptyHousesActivity;
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingsActivity;
import com.brabefen.luna.ui.startup.FirstTimeSetupActivity;
import com.brabefen.luna.ui.startup.LandingPage;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.BrabeFenUtilsKt;
import com.brabefen.luna.utils.ContextExtensionsKt;
import com.brabefen.luna.utils.CurrentSession;
import com.brabefen.luna.utils.GlideUrlWithKey;
import com.brabefen.luna.utils.LunaIntents;
import com.brabefen.luna.utils.NetworkConnectionListener;
import com.brabefen.luna.utils.RxWifiManager;
import com.brabefen.luna.utils.busEvents.ActivityEvent;
import com.brabefen.luna.utils.busEvents.DatabaseEvent;
import com.brabefen.luna.utils.busEvents.HttpEvent;
import com.brabefen.luna.utils.libextensions.LunaBus;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.utils.viewmodel.ViewModelResult;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.accompanist.permissions.ExperimentalPermissionsApi;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import dagger.hilt.android.AndroidEntryPoint;
import dagger.hilt.android.lifecycle.HiltViewModelExtensions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

import kotlin.Unit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

@AndroidEntryPoint
public class KeychainActivity extends KeychainBaseActivity {

    /**
     * Extra keys shared with HouseActivity. ALARM_NAVIGATION carries one of the two NAVIGATE_TO
     * values, ALARM_TRIGGERED a boolean and ALARM_TRIGGERED_ALARM_ID the alarm to match against
     * each house's alarm hubs.
     */
    public static final String NAVIGATE_TO_ACTIVITY_FEED = "navigateToActivityFeed";
    public static final String NAVIGATE_TO_ALARM_DASHBOARD = "navigateToAlarmDashboard";
    public static final String ALARM_TRIGGERED_ALARM_ID = "alarmTriggeredAlarmId";
    public static final String ALARM_TRIGGERED = "alarmTriggered";
    public static final String ALARM_NAVIGATION = "alarmNavigation";
    /**
     * The search action appears only when the list has at least this many houses: 8 houses show
     * it, 7 hide it.
     */
    public static final int SHOW_SEARCH_VIEW_HOUSE_LIMIT = 8;

    // EULA
    public static final int EULA_REQUEST_CODE = 0x3E9;

    public static final LunaBus lunaBus = LunaBus.getInstance();
    public static final Logger logger = LoggerFactory.getLogger(KeychainActivity.class);

    /**
     * keychainViewModel and dotInfoViewModel are created in onCreate. announcementAlertViewModel
     * stays null until observeAnnouncementAlerts runs after the EULA outcome is known.
     */
    public KeychainViewModel keychainViewModel;
    public DotInfoViewModel dotInfoViewModel;
    public AnnouncementAlertViewModel announcementAlertViewModel;

    @Inject
    public NetworkConnectionListener networkConnectionListener;
    @Inject
    public HouseRepository houseRepository;
    @Inject
    public UserPromptManager userPromptManager;
    @Inject
    public PrivacyPolicyConsentHelper privacyPolicyConsentHelper;

    /**
     * Created in onCreate only after the current-user check passes.
     */
    public UpgradeVersionHelper upgradeVersionHelper;
    public ConstraintLayout constraintLayout;
    public ViewGroup emptyLayout;
    public RecyclerView recyclerView;
    public Button emptyHouseButton;
    public ComposeView emptyComposeView;
    public ComposeView secureAccountComposeView;
    public SwipeRefreshLayout swipeRefreshLayout;
    public CoordinatorLayout coordinatorLayout;
    public FloatingActionButton developerButton;
    /**
     * The window's status bar color captured in onCreate, before any state change, so the list
     * states can restore it after the edge-to-edge empty state has been shown.
     */
    public int statusBarColor;

    // Dialogs
    public MaterialDialog settingsDialog; // permission
    /**
     * Each dialog field is built on first use and then reused; the isShowing checks keep a second
     * show from stacking on top. onDestroy dismisses and clears them.
     */
    public MaterialDialog logoutDialog;
    public MaterialDialog unusedDialog;
    public MaterialDialog batteryDialog;
    /**
     * Null until onPrepareOptionsMenu runs; updateSearchVisibility does nothing while this or
     * searchView is null.
     */
    public MenuItem searchMenuItem;
    public MaterialDialog notificationPermissionDialog;
    public MaterialDialog userRegionDialog;

    // Search View
    public SearchView searchView;

    /**
     * Created on the first non-empty house list; the filter and the footer toggle reuse the same
     * instance afterwards.
     */
    public HouseListAdapter houseAdapter;

    public View rootView;
    /**
     * Written by onApplyInsets and read by KeychainLayoutUpdater; null until the first insets
     * dispatch reaches rootView.
     */
    public Insets systemBarInsets;
    /**
     * Cleared by onHouseClicked so a double tap cannot open two house screens; onResume sets it
     * back to true.
     */
    public boolean navigationEnabled = true;

    /**
     * Built lazily by showNoInternetSnackbar and then shown again on each offline signal.
     */
    public Snackbar noInternetSnackbar;

    public Disposable refreshDisposable;

    /**
     * Holds the logout and house-temperature subscriptions so onDestroy can cancel any still
     * running.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * DotContent received with the launch intent. It is handled once the keychain houses
     * are loaded and cleared afterwards.
     */
    public DotContent pendingDotContent = null;

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity starts. A denial opens the dialog that leads to the app's system settings.
     */
    public final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    hasPermissionGranted -> {
                        if (hasPermissionGranted) {
                            logger.info("Notifications Permission Granted");
                        } else {
                            logger.info("Notifications Permission Not Granted and show setting pop-up");

                            showSettingsDialog();
                        }
            });

    public KeychainActivity() {
    }

    /**
     * Each observer is a single instance. LiveData ignores observe calls that repeat the same
     * observer with the same owner, so KeychainLayoutUpdater can register snackbarObserver on
     * every state change without adding duplicates.
     */
    @NonNull
    public final Observer<Resource<ArrayList<House>>> keychainObserver = getKeychainChangeObserver();
    @NonNull
    public final Observer<Resource<ArrayList<House>>> emptyHouseObserver = getEmptyHouseObserver();
    @NonNull
    public final Observer<Boolean> snackbarObserver = getSnackbarChangeObserver();
    @NonNull
    public final Observer<KeychainViewState> newUiObserver = getNewUIObserver();

    /**
     * Compile-time constants, which lets HouseListAdapter use them as switch case labels. The
     * footer type is used only for the row at position houses.size().
     */
    public final int houseViewType = 0;
    public final int footerViewType = 1;

    /**
     * Convenience form without Dot content; the flags go unchanged to the three-argument overload.
     */
    public static Intent createIntent(Context context, @Nullable int... flags) {
        return createIntent(context, (DotContent) null, flags);
    }

    /**
     * true adds FLAG_ACTIVITY_CLEAR_TOP. false passes 0, and adding 0 leaves the intent's flags as
     * they were. The int argument resolves to the varargs overload above.
     */
    public static Intent createIntent(Context context, boolean recyclable) {
        int flags = 0;
        if (recyclable) {
            flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;
        }
        return createIntent(context, flags);
    }

    /**
     * Dot content is attached only when non-null. Each flag is OR-ed onto the intent, and a null
     * flags array adds none.
     */
    public static Intent createIntent(Context context, @Nullable DotContent content, @Nullable int... flags) {
        Intent intent = new Intent(context, KeychainActivity.class);
        if (content != null) {
            DotContentExtensionKt.putDotContent(intent, content);
        }
        if (flags != null) {
            for (int flag : flags) {
                intent.addFlags(flag);
            }
        }
        return intent;
    }

    @NonNull
    private Observer<Boolean> getSnackbarChangeObserver() {
        // true shows the offline snackbar and false dismisses it; KeychainViewModel.showSnackBar
        // drives the value.
        return show -> {
            if (show) {
                showNoInternetSnackbar();
            } else {
                hideNoInternetSnackbar();
            }
        };
    }

    @NonNull
    private Observer<KeychainViewState> getNewUIObserver() {
        return this::updateViewForState;
    }

    @Override
    @OptIn(markerClass = ExperimentalPermissionsApi.class)
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityKeychainPageBinding mBinding = ActivityKeychainPageBinding.inflate(getLayoutInflater());
        rootView = mBinding.getRoot();

        recyclerView = mBinding.keychainRecycleview;
        swipeRefreshLayout = mBinding.keychainSwipeRefreshLayout;
        emptyLayout = mBinding.keychainEmptyLayout;
        coordinatorLayout = mBinding.keychainCoordinatorLayout;
        constraintLayout = mBinding.keychainConstraintLayoutOld;
        emptyHouseButton = mBinding.keychainEmptyHouseBtn;
        emptyComposeView = mBinding.composeView;
        secureAccountComposeView = mBinding.secureAccountAlert;
        developerButton = mBinding.keychainDeveloperButton;
        emptyHouseButton.setOnClickListener(this::onEmptyHouseClicked);
        developerButton.setOnClickListener(this::onDeveloperClicked);
        mBinding.keychainEmptyNewDevice.setOnClickListener(this::onAddDeviceClicked);
        mBinding.keychainEmptyAirbnb.setVisibility(View.GONE);
        setContentView(mBinding.getRoot());

        // Records consent as true on every creation of this screen.
        privacyPolicyConsentHelper.updatePrivacyPolicyConsent(true);
        // Activity-scoped, so the same ViewModel and its LiveData values survive configuration
        // changes.
        keychainViewModel = new ViewModelProvider(this).get(KeychainViewModel.class);
        keychainViewModel.getKeychainLiveData().observe(this, keychainObserver);
        keychainViewModel.getEmptyHouseLiveData().observe(this, emptyHouseObserver);
        keychainViewModel.getNewUILiveData().observe(this, newUiObserver);

        // Must come after keychainViewModel is assigned, because the Compose empty view is wired
        // to it.
        setupEmptyDevicesView();

        dotInfoViewModel = new ViewModelProvider(this).get(DotInfoViewModel.class);

        Toolbar toolbar = findViewById(R.id.keychain_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setTitle(R.string.keychain_title_keychain);
        Drawable drawable = AppCompatResources.getDrawable(this, R.drawable.ic_drawer_menu_black_24dp);
        setMenuIconDrawable(drawable);

        statusBarColor = getWindow().getStatusBarColor();

        // Without a current user, the rest of setup would dereference a null user. The activity
        // sends the user to the landing page, finishes and returns before the remaining observers
        // or helpers are created.
        if (User.currentUser() == null) {
            logger.debug("The current user singleton has not been properly initialized. Sending the user to the Landing Page");
            Intent intent = new Intent(this, LandingPage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        recyclerView.setHasFixedSize(true);

        upgradeVersionHelper = new UpgradeVersionHelper();

        // The upgrade observer uses upgradeVersionHelper, so the helper is created on the line
        // before it is registered.
        keychainViewModel.getUpgradeLiveData().observe(this, this::onUpgradeInfo);
        keychainViewModel.getEulaStatus().observe(this, this::onEulaStatus);

        networkConnectionListener.getIsConnectedLiveData()
                .observe(this, this::onConnectivityChanged);

        // onUserLoaded may show the region dialog or the secure-account alert, so it is registered
        // only after the null-user check above has passed.
        keychainViewModel.getUserLiveData().observe(this, this::onUserLoaded);

        LunaConfig config = LunaConfig.getConfig();

        // Without a database sync and synced lock capabilities, first-time setup is presented again.
        if (config.getLastDatabaseSyncTime() != null && config.hasSyncedLockCapabilities()) {
            // This activity may receive a DotContent to do further processing with it
            pendingDotContent = DotContentExtensionKt.getDotContentFromActivityIntent(getIntent());
            // The notification and battery prompts run only on the synced path. A user sent to
            // first-time setup is not prompted here.
            checkNotificationPermission();
            checkBatteryOptimization();
        } else {
            // First-time setup replaces this screen; it is not kept on the back stack.
            startActivity(FirstTimeSetupActivity.createIntent(this));
            finish();
        }
    }

    /**
     * HAS_HOUSES shows the list and NO_HOUSES_OLD the older empty layout; both stay inside the
     * system bars and allow swipe refresh. Any other state shows the Compose empty view edge to
     * edge, and refresh is not wired.
     */
    private void updateViewForState(KeychainViewState state) {
        if (state == KeychainViewState.HAS_HOUSES) {
            emptyComposeView.setVisibility(View.GONE);
            Window window = getWindow();
            // Undoes the edge-to-edge mode that the third branch may have enabled earlier, so the
            // list again sits inside the system bars with its original status bar color.
            WindowCompat.setDecorFitsSystemWindows(window, true);
            window.setStatusBarColor(statusBarColor);
            constraintLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            setupRefresh(true);
        } else if (state == KeychainViewState.NO_HOUSES_OLD) {
            emptyComposeView.setVisibility(View.GONE);
            Window window = getWindow();
            WindowCompat.setDecorFitsSystemWindows(window, true);
            window.setStatusBarColor(statusBarColor);
            constraintLayout.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            setupRefresh(true);
        } else {
            emptyComposeView.setVisibility(View.VISIBLE);
            // Lets the Compose view draw behind the system bars; KeychainLayoutUpdater then adds
            // the bottom inset as a margin.
            EdgeToEdge.enable(this);
            constraintLayout.setVisibility(View.GONE);
            setupRefresh(false);
        }

        // Posted to the main-thread queue instead of run inline, so the margin changes happen
        // after this visibility pass. By then onApplyInsets may also have recorded the insets.
        AndroidSchedulers.mainThread().scheduleDirect(new KeychainLayoutUpdater(this, state));
    }

    /**
     * The Compose empty view receives the ViewModel and two callbacks: adding a device and
     * toggling the drawer.
     */
    private void setupEmptyDevicesView() {
        new EmptyDevicesComposeViewUseCase().invoke(
                emptyComposeView,
                keychainViewModel,
                this::onEmptyNewDevice,
                this::toggleDrawerFromEmpty
        );
    }

    /**
     * Returns Unit because the Compose side calls it as a Kotlin function type.
     */
    @NonNull
    private Unit toggleDrawerFromEmpty() {
        toggleDrawer();
        return Unit.INSTANCE;
    }

    @NonNull
    private Unit onEmptyNewDevice() {
        // Reuses the XML button's add-device path so both empty views behave the same.
        onAddDeviceClicked(emptyComposeView);
        return Unit.INSTANCE;
    }

    /**
     * false does nothing, so a listener and observer registered by an earlier list state stay in
     * place.
     */
    private void setupRefresh(boolean canRefresh) {
        if (canRefresh) {
            swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);
            keychainViewModel.getIsRefreshingSwipeRefreshLayoutLiveData()
                    .observe(this, this::setRefreshing);
        }
    }

    /**
     * When online, starts a database sync and hides the offline snackbar. When offline, stops the
     * spinner at once and shows the snackbar, since no sync would end the refresh.
     */
    private void onRefreshRequested() {
        logger.debug("Keychain asked for a database sync");

        if (keychainViewModel.isNetworkConnected()) {
            keychainViewModel.syncDatabase(this);
            keychainViewModel.showSnackBar(false);
        } else {
            keychainViewModel.setRefreshingSwipeRefreshLayout(false);
            keychainViewModel.showSnackBar(true);
        }
    }

    private void setRefreshing(Boolean isRefreshing) {
        swipeRefreshLayout.setRefreshing(isRefreshing);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful EULA result reports acceptance to the server, along with the marketing
        // choice from the result's extras (false when absent). The subscription is dropped at
        // ON_DESTROY so it cannot call back into a destroyed activity.
        if (requestCode == EULA_REQUEST_CODE && resultCode == RESULT_OK) {
            BrabeFenAPIClient.updateEulaStatus(true, data.getBooleanExtra("marketingIdentifier", false))
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(this::onEulaAccepted, this::onEulaError);
        }
    }

    /**
     * Announcements are checked only after the EULA is handled, so they never appear over the
     * agreement screen.
     */
    private void onEulaAccepted(@SuppressWarnings("unused") Response response) throws Exception {
        logger.info("Eula Completed");
        observeAnnouncementAlerts();
        checkAnnouncements();
    }

    private void onEulaError(@SuppressWarnings("unused") Throwable eulaError) throws Exception {
        logger.error("Error accepting EULA: ", eulaError);
        // On failure the announcement path is not started; only a short toast is shown.
        Toast.makeText(KeychainActivity.this, R.string.eula_update_failure, Toast.LENGTH_SHORT).show();
    }

    private void onUpgradeInfo(@NonNull UpgradeInfoResponse upgradeInfoResponse) {
        // A null upgrade type counts the same as OK, so no dialog appears without a known upgrade
        // type.
        if (upgradeInfoResponse.getUpgradeType() == UpgradeType.OK || upgradeInfoResponse.getUpgradeType() == null) {
            logger.debug("No update required");
        } else {
            upgradeVersionHelper.displayUpgradeVersionDialog(this, upgradeInfoResponse, this);
        }
    }

    /**
     * Success carries the state for showing the EULA, so EulaActivity is started and its result
     * comes back through onActivityResult. Failure is logged and the flow goes straight to
     * announcements. Other ViewModelResult subtypes are ignored.
     */
    private void onEulaStatus(@NonNull ViewModelResult<KeychainViewModel.EulaViewState> status) {
        if (status instanceof ViewModelResult.Success) {
            KeychainViewModel.EulaViewState eulaState = ((ViewModelResult.Success<KeychainViewModel.EulaViewState>) status).getValue();
            startActivityForResult(EulaActivity.createIntent(this, false, eulaState.enableMarketing, true, true), EULA_REQUEST_CODE);
        } else if (status instanceof ViewModelResult.Failure) {
            logger.error("Error fetching EULA status, {}", ((ViewModelResult.Failure<?>) status).getMessage());
            observeAnnouncementAlerts();
            checkAnnouncements();
        }
    }

    /**
     * Copies the connection flag into the ViewModel, which onRefreshRequested reads before
     * syncing.
     */
    private void onConnectivityChanged(Boolean isConnected) {
        logger.debug("isConnectedLiveData: {}", isConnected);
        keychainViewModel.setNetworkConnected(isConnected);
        if (isConnected) {
            keychainViewModel.showSnackBar(false);
        } else {
            // Stop database sync task if not connected.
            WorkManager.getInstance(this).cancelUniqueWork("databaseSyncTask");
            // The snackbar is shown and the spinner stopped because the sync work was just
            // cancelled and will not finish the refresh itself.
            keychainViewModel.showSnackBar(true);
            keychainViewModel.setRefreshingSwipeRefreshLayout(false);
        }
    }

    /**
     * Callback for the secure-account alert; returns Unit for the Kotlin caller.
     */
    @NonNull
    private Unit openUserSettings() {
        startActivity(UserSettingsActivity.createIntent(this, false));
        return Unit.INSTANCE;
    }

    private void onUserLoaded(User user) {
        // If this user has no region set, region checks are enabled
        // AND they have not chosen to be asked again later, check their region
        if (user.getRegion().isEmpty()) {
            // Only an explicit FALSE session flag shows the dialog; a null flag leaves it hidden,
            // the same as TRUE.
            if (Prefs.isCheckUserRegion() && Boolean.FALSE.equals(CurrentSession.getFlag(CurrentSession.Flag.USER_REGION_DIALOG_SHOW_LATER))) {
                showUserRegionDialog();
            }
        }
        // The alert is shown when the feature is enabled, the device has internet, and the phone
        // number or email is empty or the email is unverified. For example, a user with both
        // filled in but an unverified email still sees it.
        if (AppFeaturesModel.enableCompleteCredential() && ((user.getPhoneNumber().isEmpty() || user.getEmail().isEmpty()
                || !user.checkEmailVerified()) && RxWifiManager.hasInternet(this))) {
            new SecureAccountAlertUseCase()
                    .invoke(
                            secureAccountComposeView,
                            this::openUserSettings
                    );
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void onStart() {
        super.onStart();

        // Tells bus listeners that this screen has started.
        lunaBus.post(new ActivityEvent(KeychainActivity.class, ActivityEvent.Transition.STARTED));

        // Registered on every start so insets keep flowing to onApplyInsets.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, this::onApplyInsets);

    }

    /**
     * Keeps only the system bar insets for KeychainLayoutUpdater. Returning CONSUMED stops child
     * views from applying them again.
     */
    private WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat windowInsets) {
        systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onStop() {
        // Logged before super.onStop, as a duration metric for the time spent on this page.
        EventTrackingModel eventTrackingModel = new EventTrackingModel(EventId.KEYCHAIN_PAGE_DURATION);
        eventTrackingModel.setDurationTracking(true);
        SetupDevicesFlowAnalytic.logSetupMetric(PageTracking.KEYCHAIN_PAGE.getValue(), eventTrackingModel);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancels the pending logout and temperature subscriptions, so none of them calls back
        // into a destroyed activity.
        disposables.dispose();
        BrabeFenUtils.safeUnsubscribe(refreshDisposable);
        // Any dialog still attached is dismissed and cleared; a dialog left showing past
        // destruction would leak its window.
        if (notificationPermissionDialog != null) {
            notificationPermissionDialog.dismiss();
            notificationPermissionDialog = null;
        }
        if (settingsDialog != null) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        if (logoutDialog != null) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }
        if (unusedDialog != null) {
            unusedDialog.dismiss();
            unusedDialog = null;
        }
        if (batteryDialog != null) {
            batteryDialog.dismiss();
            batteryDialog = null;
        }
        if (userRegionDialog != null) {
            userRegionDialog.dismiss();
            userRegionDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume; bus events that arrive while paused are not
        // delivered here.
        lunaBus.unregister(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // This method runs each time the menu is prepared, so the menu is inflated only when the
        // search item is missing, which avoids duplicate items.
        if (menu.findItem(R.id.keychain_action_search) == null) {
            getMenuInflater().inflate(R.menu.keychain_menu, menu);
        }

        searchMenuItem = menu.findItem(R.id.keychain_action_search);
        searchView = (SearchView) searchMenuItem.getActionView();

        // requireNonNull throws if the keychain LiveData has no value yet; a value with null data
        // just skips the visibility update.
        ArrayList<House> houses = Objects.requireNonNull(keychainViewModel.getKeychainLiveData().getValue()).data;

        if (houses != null) {
            updateSearchVisibility(houses);
        }

        // Filters on every keystroke. Returning false from both callbacks leaves SearchView's own
        // handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterHouses(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the keychain on every return to this screen; the keychain observer then
        // re-renders the list.
        keychainViewModel.reloadKeychain(false);
        lunaBus.register(this);
        navigationEnabled = true;
        // Sanity check that our User.currentUser() instance was properly built.
        if (User.currentUser() == null) {
            logger.debug("The current user singleton has not been properly initialized. Sending the user to the Landing Page");
            Intent intent = new Intent(this, LandingPage.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // The in-app review request runs only when a current user exists.
            checkAnnouncements();
            userPromptManager.requestShowInAppReview(this);
        }
    }

    @Subscribe
    public void databaseEventHappened(DatabaseEvent databaseEvent) {
        // Only RELOAD events trigger a keychain reload; every other database event is ignored.
        switch (databaseEvent.getType()) {
            case DataMonitor.RELOAD:
                keychainViewModel.reloadKeychain(false);
                break;
            default:
                // NOOP
                break;
        }
    }

    @Subscribe
    public void httpEventHappened(HttpEvent httpEvent) {
        String callType = getResources().getString(R.string.bus_event_http_unknown);

        // Debug toast showing the request method, a generic call label and the status code,
        // enabled by a preference.
        if (Prefs.getShowToast()) {
            Toast.makeText(this, httpEvent.request.method() + " " + callType + " " + httpEvent.statusCode, Toast.LENGTH_LONG).show();
        }

        // A 401 starts a forced logout. The non-cancelable dialog is created once, and the
        // isShowing check keeps repeated 401 events from starting more logouts while one is
        // running.
        if (httpEvent.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (logoutDialog == null) {
                logoutDialog = new MaterialDialog.Builder(this)
                        .content(getString(R.string.account_alerts_unauthorized_401))
                        .cancelable(false)
                        .build();
            }
            if (!logoutDialog.isShowing()) {
                logoutDialog.show();
                // The logout runs on the io scheduler and reports back on the main thread. It is
                // added to disposables so onDestroy can cancel it.
                disposables.add(
                        User.currentUser().logoutRx(this, true)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                                        this::onLogoutSuccess,
                                        this::onLogoutError
                                ));
            }
        }
    }

    /**
     * Success and failure both end on the landing page with the activity stack cleared; a failed
     * logout is only logged.
     */
    private void onLogoutSuccess(@SuppressWarnings("unused") Boolean aBoolean) throws Exception {
        logoutDialog.dismiss();
        startActivity(LunaIntents.INSTANCE.clearActivityStackToLandingIntent(this));
    }

    private void onLogoutError(Throwable throwable) throws Exception {
        logoutDialog.dismiss();
        logger.warn("user logout error: ", throwable);
        startActivity(LunaIntents.INSTANCE.clearActivityStackToLandingIntent(this));
    }

    @Override
    public void updateSideBarState(SideBarState state) {
        // Only the opened state is logged; closing the drawer records nothing.
        if (state == SideBarState.DrawerOpened) {
            SetupDevicesFlowAnalytic.logSetupMetric(
                    PageTracking.KEYCHAIN_PAGE.getValue(),
                    new EventTrackingModel(EventId.KEYCHAIN_PAGE_CLICK_SIDEBAR)
            );
        }
    }

    @Override
    public void sendLockEventTracking() {
        // Click metric for the add-device action, tagged with the device set-up scenario.
        EventTrackingModel eventTrackingModel = new EventTrackingModel(EventId.KEYCHAIN_PAGE_CLICK_SET_UP_NEW_DEVICE);
        eventTrackingModel.setButtonName(getString(R.string.side_bar_item_add_device));
        eventTrackingModel.setScenario(SCENARIO.DEVICE_SET_UP.getValue());
        SetupDevicesFlowAnalytic.logSetupMetric(
                PageTracking.KEYCHAIN_PAGE.getValue(),
                eventTrackingModel
        );
    }

    private boolean canShowAnnouncement() {
        return false;
    }

    private void observeAnnouncementAlerts() {
        // Runs once per activity instance; later calls find the ViewModel already set. Hilt's
        // creation callback passes in the assisted factory, which builds the ViewModel for the
        // current user.
        if (announcementAlertViewModel == null) {
            announcementAlertViewModel = new ViewModelProvider(getViewModelStore(),
                    getDefaultViewModelProviderFactory(),
                    HiltViewModelExtensions.withCreationCallback(
                            getDefaultViewModelCreationExtras(),
                            KeychainActivity::createAnnouncementViewModel
                    )).get(AnnouncementAlertViewModel.class);
            // The observer gets confirmAnnouncement as its callback for the user's confirmation.
            announcementAlertViewModel.getViewState().observe(
                    this,
                    new AnnouncementAlertObserver(
                            this,
                            this::confirmAnnouncement
                    )
            );
        }
    }

    @NonNull
    private static ViewModel createAnnouncementViewModel(AnnouncementAlertViewModelFactory factory) {
        // Falls back to an empty id instead of passing null to the factory when there is no user
        // or user id.
        String userId = (User.currentUser() != null && User.currentUser().getUserID() != null)
                ? User.currentUser().getUserID() : "";
        return factory.create(userId, null);
    }

    @Nullable
    private Unit confirmAnnouncement() {
        announcementAlertViewModel.confirmAnnouncementAlert();
        return null;
    }

    private void checkAnnouncements() {
        if (canShowAnnouncement()) {
            announcementAlertViewModel.checkAnnouncementAlert();
        }
    }

    //region - Battery
    private void checkBatteryOptimization() {
        // Shown only in the flavor that BrabeFenUtils selects, and only while battery
        // optimization is enabled. The dialog is built once and cannot be cancelled.
        if (BrabeFenUtils.isGatemanFlavor()) {
            if (BrabeFenUtilsKt.isBatteryOptimizationEnabled(this)) {
                if (batteryDialog == null) {
                    batteryDialog = new MaterialDialog.Builder(this)
                            .content(String.format(
                                    getString(R.string.opt_in_battery_optimised_description),
                                    getString(R.string.app_name))
                            )
                            .title(R.string.opt_in_battery_optimised_title)
                            .positiveText(R.string.opt_in_battery_optimised_button)
                            .negativeText(R.string.btn_cancel)
                            .cancelable(false)
                            .onPositive(this::onBatteryDialogPositive)
                            .build();
                }
                if (!batteryDialog.isShowing()) {
                    batteryDialog.show();
                }
            }
        }
    }

    /**
     * Dismisses first, then asks the system to exempt the app from battery optimization.
     */
    private void onBatteryDialogPositive(@NonNull MaterialDialog dialog, @SuppressWarnings("unused") @NonNull DialogAction which) {
        dialog.dismiss();
        ContextExtensionsKt.requestIgnoreBatteryOptimization(this, null);
    }
    //endregion

    //region - Notifications
    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // releases nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            logger.info("Checking Notifications Permission");
            if (ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                showNotificationPermissionDialog();
            }
        }
    }

    private void showNotificationPermissionDialog() {
        // Non-cancelable, so the user must choose a button. Only the positive button requests the
        // permission.
        if (notificationPermissionDialog == null) {
            notificationPermissionDialog = new MaterialDialog.Builder(this)
                    .title(R.string.notification_permission_dialog_title)
                    .content(R.string.notification_permission_dialog_description)
                    .positiveText(R.string.notification_permission_dialog_positive)
                    .negativeText(R.string.notification_permission_dialog_negative)
                    .onPositive(this::onNotificationDialogPositive)
                    .cancelable(false)
                    .build();
        }
        if (!notificationPermissionDialog.isShowing()) {
            notificationPermissionDialog.show();
        }
    }

    private void onNotificationDialogPositive(@NonNull MaterialDialog dialog, @SuppressWarnings("unused") @NonNull DialogAction which) {
        // Opens the system permission prompt; the answer arrives in
        // notificationPermissionLauncher's callback.
        notificationPermissionLauncher.launch(POST_NOTIFICATIONS);
    }
    //endregion

    private void showSettingsDialog() {
        // Reached only after the permission is denied. Its positive button opens this app's system
        // settings page, where the user can grant the permission by hand.
        if (settingsDialog == null) {
            MaterialDialog.Builder mb = new MaterialDialog.Builder(this)
                    .title(R.string.permission_settings_dialog_title)
                    .content(R.string.permission_settings_dialog_description);
            mb.positiveText(getString(R.string.permission_settings_dialog_positive).toUpperCase(Locale.ROOT))
                    .negativeText(getString(R.string.btn_cancel).toUpperCase(Locale.ROOT))
                    .onPositive(this::onSettingsDialogPositive)
                    .cancelable(false);
            settingsDialog = mb.build();
        }
        if (!settingsDialog.isShowing()) {
            settingsDialog.show();
        }
    }

    private void onSettingsDialogPositive(@NonNull MaterialDialog dialog, @SuppressWarnings("unused") @NonNull DialogAction which) {
        startActivity(BrabeFenUtils.getAppAndroidSettingsIntent());
    }

    @OptIn(markerClass = ExperimentalPermissionsApi.class)
    private void showUserRegionDialog() {
        // Positive opens user settings in region mode. Neutral sets the session flag that
        // onUserLoaded checks, so the dialog stays hidden for the rest of the session. Negative
        // turns off the region-check preference.
        if (userRegionDialog == null) {
            MaterialDialog.Builder mb = new MaterialDialog.Builder(this)
                    .title(R.string.user_region_check_dialog_title)
                    .content(R.string.user_region_check_dialog_description);
            mb.positiveText(getString(R.string.user_region_check_dialog_positive).toUpperCase(Locale.ROOT))
                    .neutralText(getString(R.string.user_region_check_dialog_neutral).toUpperCase(Locale.ROOT))
                    .negativeText(getString(R.string.user_region_do_not_check).toUpperCase(Locale.ROOT))
                    .onPositive(this::onRegionDialogPositive)
                    .onNegative(KeychainActivity::disableUserRegionCheck)
                    .onNeutral(KeychainActivity::setUserRegionLater)
                    .cancelable(false);
            userRegionDialog = mb.build();
        }
        if (!userRegionDialog.isShowing()) {
            userRegionDialog.show();
        }
    }

    /**
     * Static because it only writes a preference; after this, Prefs.isCheckUserRegion is false and
     * onUserLoaded skips the dialog.
     */
    private static void disableUserRegionCheck(@NonNull MaterialDialog dialog, @SuppressWarnings("unused") @NonNull DialogAction which) {
        Prefs.setCheckUserRegion(false);
    }

    /**
     * Static because it only sets the session flag that makes onUserLoaded skip the dialog.
     */
    private static void setUserRegionLater(@NonNull MaterialDialog dialog, @SuppressWarnings("unused") @NonNull DialogAction which) {
        CurrentSession.setFlag(CurrentSession.Flag.USER_REGION_DIALOG_SHOW_LATER, true);
    }

    private void onRegionDialogPositive(@NonNull MaterialDialog dialog, @SuppressWarnings("unused") @NonNull DialogAction which) {
        startActivity(UserSettingsActivity.createIntent(this, true));
    }

    public void onAddDeviceClicked(View view) {
        // Forwards to the base class's add-device flow, which takes no view.
        super.onAddDeviceClicked();
    }

    public void onDeveloperClicked(View view) {
        FloatingActionButton fab = (FloatingActionButton) view;
    }

    private void onEmptyHouseClicked(View view) {
        startActivity(EmptyHousesActivity.Companion.createIntent(KeychainActivity.this));
    }

    /**
     * Searches houses in order and opens the first lock whose capabilities list the DOT device id
     * and whose associated dots contain the tapped dot's id. Houses without locks and locks
     * without capabilities are skipped. When nothing matches, the dot's enrollment is checked
     * remotely instead.
     */
    private void handleDotTap(@NonNull DotContent pendingDotContent, ArrayList<House> houses) {
        logger.info("[YaleDot.HandleDotTap] Searching House and Lock");
        for (House house : houses) {
            // If the house has no Lock, there is no reason to continue to search
            if (!house.hasLocks()) {
                continue;
            }

            // Looking for a the Lock that has the DotId
            // If found, open the HouseActivity with DotData
            for (Lock lock : house.houseLocks()) {
                LockCapabilities lockCapabilities = lock.getCapabilities();
                if (lockCapabilities == null) {
                    continue;
                }
                if (lockCapabilities.getSupportedDots().contains(UniversalDeviceId.DOT.getValue()) &&
                        lock.getAssociatedDots().contains(pendingDotContent.getDotId())) {
                    logger.info("[YaleDot.HandleDotTap] Dot in da house: House & Lock found");
                    // We found the house and lock, no reason to keep searching
                    // Starting HouseActivity....
                    startActivity(HouseActivity.createIntentDot(this, house.getHouseID(), lock.getID(), pendingDotContent));
                    return;
                }
            }
        }

        logger.info("[YaleDot.HandleDotTap] Dot NOT associated to any lock the user has. Check if Dot is enrolled");
        // At this point the Dot is not associated with any of the House's Lock.
        // The issues should be:
        // 1. The Dot is not enrolled to any user (This is bad)
        // 2. The Dot is enrolled but not to the current user (This is okay)
        Observer<Boolean> dotEnrollmentObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isNonEnrolledDot) {
                logger.info("[YaleDot.HandleDotTap] Dot enrollment status: Is Dot {" + pendingDotContent.getDotId() + "} enrolled? " + !isNonEnrolledDot);

                // Show the warning that matches the enrollment status
                showErrorDialog(isNonEnrolledDot);
            }
        };

        // The observer is attached before the fetch starts, so the enrollment result is delivered
        // to it.
        dotInfoViewModel.isDotNotEnrolled().observe(this, dotEnrollmentObserver);
        dotInfoViewModel.fetchDotEnrollment(pendingDotContent.getDotId());
    }

    private void showErrorDialog(Boolean hasDotNotEnrollmentError) {
        // true picks the not-enrolled title and text; false picks the enrolled-to-another-user
        // title and text.
        new MaterialDialog.Builder(this)
                .title(hasDotNotEnrollmentError ? R.string.dot_not_enrolled_warning_dialog_title : R.string.dot_enrolled_to_other_user_warning_dialog_title)
                .cancelable(true)
                .content(getString(hasDotNotEnrollmentError ? R.string.dot_warning_dialog_error : R.string.dot_enrolled_to_other_user_warning_dialog_error))
                .positiveText(R.string.btn_confirm)
                .onPositive(KeychainActivity::dismissDialog)
                .show();
    }

    @NonNull
    private Observer<Resource<ArrayList<House>>> getKeychainChangeObserver() {
        // Runs only when the resource has data. Renders the houses, then handles the pending Dot
        // content and alarm navigation against that same list. An ERROR status is logged whether
        // or not data came with it.
        return keychainReadResource -> {
            if (keychainReadResource.data != null) {
                // The alarm extras are read before anything else; openAlarmHouse reads them again
                // and then removes them.
                boolean alarmTriggered = getIntent().getBooleanExtra(ALARM_TRIGGERED, false);
                String alarmNavigation = getIntent().getStringExtra(ALARM_NAVIGATION);
                showHouses(keychainReadResource.data);

                // The Dot is handled only on SUCCESS, so a cached or loading list cannot trigger a
                // false "not associated" warning. Clearing the field afterwards makes each tap run
                // once.
                if (pendingDotContent != null && keychainReadResource.status == Status.SUCCESS) {
                    logger.info("[YaleDot.KeychainObserver] Intent contains a valid DotContent ({})", pendingDotContent);

                    // Checking for a matching house/lock and launching HouseActivity if its so
                    handleDotTap(pendingDotContent, keychainReadResource.data);

                    // Clearing the pending DotContent
                    logger.info("[YaleDot.KeychainObserver] Clearing DotContent");
                    pendingDotContent = null;
                }

                // openAlarmHouse removes the alarm extras once it has opened the alarm's house, so
                // alarm navigation runs only once per launch intent.
                if (alarmTriggered || TextUtils.equals(alarmNavigation, NAVIGATE_TO_ACTIVITY_FEED) || TextUtils.equals(alarmNavigation, NAVIGATE_TO_ALARM_DASHBOARD)) {
                    openAlarmHouse(keychainReadResource.data);
                }
            }
            if (keychainReadResource.status == Status.ERROR) {
                logger.error(keychainReadResource.message);
            }
        };
    }

    @NonNull
    private Observer<Resource<ArrayList<House>>> getEmptyHouseObserver() {
        // A non-empty list of empty houses shows the empty-house button and the list footer; null
        // or empty hides both.
        return houseResource -> {
            if (houseResource.data != null && !houseResource.data.isEmpty()) {
                setEmptyHouseButtonVisible(true);
            } else {
                setEmptyHouseButtonVisible(false);
            }
        };
    }

    private void setEmptyHouseButtonVisible(boolean visibility) {
        emptyHouseButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
        // The footer is toggled only when the adapter exists.
        if (houseAdapter != null) {
            houseAdapter.setShowFooter(visibility);
        }
    }

    private void showHouses(ArrayList<House> houseData) {
        if (houseData == null) {
            return;
        }
        // Exposure analytics are logged on every render, including an empty list, with status true
        // only when there is at least one house.
        SetupDevicesFlowAnalytic.logClearDeviceInfo();
        EventTrackingModel eventTrackingModel = new EventTrackingModel(EventId.KEYCHAIN_PAGE_EXPOSURE);
        eventTrackingModel.setStatus(!houseData.isEmpty());
        eventTrackingModel.setStartPage(true);
        SetupDevicesFlowAnalytic.logSetupMetric(PageTracking.KEYCHAIN_PAGE.getValue(), eventTrackingModel);

        // An empty list returns here without touching the adapter.
        if (houseData.isEmpty()) {
            return;
        }
        if (houseAdapter == null) {
            houseAdapter = new HouseListAdapter();
            // The adapter keeps a reference to this list; it does not copy it.
            houseAdapter.houses = houseData;
            recyclerView.setAdapter(houseAdapter);
        } else {
            houseAdapter.houses = houseData;
        }
        // A full rebind, since the whole list is replaced.
        houseAdapter.notifyDataSetChanged();
        updateSearchVisibility(houseData);
    }

    private void updateSearchVisibility(@NonNull ArrayList<House> houses) {
        if (searchMenuItem != null && searchView != null) {
            // Example: with 8 houses the search item and view are visible; with 7 both are hidden.
            if (houses.size() >= SHOW_SEARCH_VIEW_HOUSE_LIMIT) {
                searchMenuItem.setVisible(true);
                searchView.setVisibility(View.VISIBLE);
            } else {
                searchMenuItem.setVisible(false);
                searchView.setVisibility(View.GONE);
            }
        }
    }

    private void filterHouses(String houseName) {
        // Filters the ViewModel's full list, not the adapter's current subset, so each query
        // starts over from all houses.
        ArrayList<House> houses = Objects.requireNonNull(keychainViewModel.getKeychainLiveData().getValue()).data;
        ArrayList<House> filteredHouses = new ArrayList<>();
        if (houses != null && !houses.isEmpty()) {
            for (House house : houses) {
                // Case-insensitive substring match: "bea" matches "Beach House", and an empty
                // query matches every house.
                if (house.getName().toLowerCase().contains(houseName.toLowerCase())) {
                    filteredHouses.add(house);
                }
            }
            // Only the adapter's list is replaced; the ViewModel's data stays whole for the next
            // query.
            houseAdapter.houses = filteredHouses;
            houseAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the first house whose alarms include the alarm id from the intent, forwarding the
     * trigger and navigation extras, which are then removed from this screen's intent. A null
     * alarm id matches no house.
     */
    private void openAlarmHouse(ArrayList<House> houseData) {
        // The trigger and navigation extras are forwarded as read, so HouseActivity receives the
        // same values that this screen received.
        String alarmId = getIntent().getStringExtra(ALARM_TRIGGERED_ALARM_ID);
        String alarmNavigation = getIntent().getStringExtra(ALARM_NAVIGATION);
        boolean alarmTriggered = getIntent().getBooleanExtra(ALARM_TRIGGERED, false);

        for (House house : houseData) {
            if (!houseHasAlarm(house, alarmId)) {
                continue;
            }

            Intent intent = HouseActivity.createIntent(this, house.getHouseID());
            // CLEAR_TOP reuses an existing HouseActivity on the back stack instead of stacking
            // another.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(ALARM_TRIGGERED, alarmTriggered);
            intent.putExtra(ALARM_NAVIGATION, alarmNavigation);
            startActivity(intent);
            // Removing the extras makes the keychain observer's alarm condition false on later
            // reloads.
            getIntent().removeExtra(ALARM_TRIGGERED);
            getIntent().removeExtra(ALARM_NAVIGATION);
            getIntent().removeExtra(ALARM_TRIGGERED_ALARM_ID);
            break;
        }
    }

    private boolean houseHasAlarm(House house, String id) {
        for (AlarmHub hub : house.houseAlarms()) {
            // Calls equals on each hub's id, so a null id never matches and the house is skipped.
            if (hub.getAlarmId().equals(id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Static positive-button handler for the Dot warning dialog; it only closes the dialog.
     */
    private static void dismissDialog(MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
    }

    public void showNoInternetSnackbar() {
        if (noInternetSnackbar == null) {
            // Built once with empty text. The custom layout is inserted at index 0 and the
            // background made transparent, so only the inflated layout is visible. LENGTH_LONG
            // lets it hide on its own.
            noInternetSnackbar = Snackbar.make(coordinatorLayout, "", Snackbar.LENGTH_LONG);
            NoInternetSnackbarLayoutBinding binding = NoInternetSnackbarLayoutBinding.inflate(getLayoutInflater());
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) noInternetSnackbar.getView();
            layout.setBackgroundColor(Color.TRANSPARENT);
            layout.addView(binding.getRoot(), 0);
        }
        noInternetSnackbar.show();
    }

    /**
     * Does nothing if the snackbar was never built.
     */
    public void hideNoInternetSnackbar() {
        if (noInternetSnackbar != null) {
            noInternetSnackbar.dismiss();
        }
    }

    /**
     * Caches the row's views. bindHouse sets the name, temperature text and image; showTemperature
     * also makes the temperature view visible.
     */
    public static class HouseViewHolder extends RecyclerView.ViewHolder {
        public ImageView houseImage;
        public TextView nameText;
        public TextView temperatureText;
        public House house;

        public HouseViewHolder(View itemView) {
            super(itemView);
            houseImage = itemView.findViewById(R.id.keychain_row_item_house_image);
            nameText = itemView.findViewById(R.id.keychain_row_item_house_name);
            temperatureText = itemView.findViewById(R.id.keychain_row_item_house_temperature);
        }

        /**
         * The house is stored first because bindContent and showTemperature both read the field.
         */
        public void bindHouse(@NonNull House house) {
            this.house = house;
            bindContent();
        }

        public void showTemperature() {
            String temperature = this.house.getFormattedTemperature();
            temperatureText.setVisibility(View.VISIBLE);
            temperatureText.setText(temperature);
        }

        public final void bindContent() {
            nameText.setText(house.getName());
            temperatureText.setText(house.getFormattedTemperature());
            // The image request combines the house's image URL and etag. A blank placeholder shows
            // while it loads and stays if the load fails.
            Glide.with(itemView.getContext())
                    .asBitmap()
                    .load(new GlideUrlWithKey(house.getImageUrl(), house.getImageEtag()))
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_temp_blank))
                    .into(houseImage);
        }
    }

    /**
     * Inner class so it can reach the activity's view types, disposables, repository and
     * navigation flag. The list has one row per house plus an optional footer at houses.size():
     * with 3 houses and the footer on, the count is 4 and position 3 is the footer.
     */
    public class HouseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<House> houses = new ArrayList<>();
        public boolean showFooter = false;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // A house row inflates the house layout. The footer inflates the add layout and opens
            // EmptyHousesActivity on click. Any other type returns null, but getItemViewType only
            // ever returns the two handled types.
            switch (viewType) {
                case houseViewType:
                    View houseView = LayoutInflater.from(KeychainActivity.this).inflate(R.layout.keychain_row_item, parent, false);
                    return new KeychainActivity.HouseViewHolder(houseView);
                case footerViewType:
                    View footerView = LayoutInflater.from(KeychainActivity.this).inflate(R.layout.keychain_row_add_skybell, parent, false);
                    footerView.setOnClickListener(KeychainActivity.HouseListAdapter.this::onEmptyHousesClicked);
                    return new KeychainActivity.EmptyFooterViewHolder(footerView);
                default:
                    return null;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (showFooter && position == houses.size()) {
                return footerViewType;
            }
            return houseViewType;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Only house rows need binding; the footer row has no data.
            if (holder instanceof KeychainActivity.HouseViewHolder) {
                KeychainActivity.HouseViewHolder houseViewHolder = (KeychainActivity.HouseViewHolder) holder;
                House house = houses.get(position);
                houseViewHolder.bindHouse(house);
                houseViewHolder.itemView.setOnClickListener(view -> KeychainActivity.HouseListAdapter.this.onHouseClicked(house, view));
                // For an owner whose house has hasNestEnabled set, the temperature is shown after
                // the repository call completes; otherwise it is shown at once. The subscription
                // is kept in disposables until onDestroy.
                if (User.currentUser().isDefinedOwnerOf(house) && house.hasNestEnabled()) {
                    disposables.add(houseRepository.nestTemperature(house)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(updatedHouse -> bindNestTemperature(houseViewHolder, updatedHouse),
                                    BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR));
                } else {
                    houseViewHolder.showTemperature();
                }
            }
        }

        /**
         * Shows the temperature from the house the holder has bound; the emitted house is not
         * read.
         */
        private void bindNestTemperature(@NonNull KeychainActivity.HouseViewHolder viewHolder, @SuppressWarnings("unused") @NonNull House updatedHouse) throws Exception {
            viewHolder.showTemperature();
        }

        @Override
        public long getItemId(int position) {
            // Derived from the House's hashCode at that position.
            return houses.get(position).hashCode();
        }

        @Override
        public int getItemCount() {
            return showFooter ? houses.size() + 1 : houses.size();
        }

        /**
         * Acts only on a change and notifies a single insert or removal at houses.size(), which is
         * the footer's position.
         */
        public void setShowFooter(boolean value) {
            if (value != showFooter) {
                showFooter = value;
                if (showFooter) {
                    notifyItemInserted(houses.size());
                } else {
                    notifyItemRemoved(houses.size());
                }
            }
        }

        public final void onHouseClicked(@NonNull House house, @SuppressWarnings("unused") View view) {

            // Navigation stays blocked until onResume sets the flag back to true.
            if (!navigationEnabled) {
                return;
            }
            navigationEnabled = false;
            Intent intent = HouseActivity.createIntent(KeychainActivity.this, house.getHouseID());
            // The extras pass the calling class, a has-lock flag only when the house has locks,
            // and the favorite lock's id only when one is set.
            intent.putExtra("com.brabefen.luna.navigation.caller", KeychainActivity.this.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (house.hasLocks()) {
                intent.putExtra("com.brabefen.luna.house.has_lock_extra", true);
            }
            if (house.getFavoriteLock() != null) {
                intent.putExtra("com.brabefen.lock_extras_key", house.getFavoriteLock().getID());
            }
            KeychainActivity.this.startActivity(intent);

        }

        public final void onEmptyHousesClicked(@SuppressWarnings("unused") View view) {

            startActivity(EmptyHousesActivity.Companion.createIntent(KeychainActivity.this));

        }
    }

    /**
     * Holder for the footer row; its click listener is set in onCreateViewHolder.
     */
    public static class EmptyFooterViewHolder extends RecyclerView.ViewHolder {

        public EmptyFooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
