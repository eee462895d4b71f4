/*
 * Runs a multi-screen flow that invites a contact to the devices of one house. It finds the house
 * and shows a contact picker. Once a contact is chosen and the house's locks, doorbells, window
 * actuator systems and alarm data are refreshed, it builds the device list and prefills each
 * device's access level, rule and security area from the contact's current access. Then it opens
 * an access control screen, whose child screens report edits through Rx signals that overwrite the
 * shared maps. The send button turns those maps into one invitation per device and passes them to
 * a view model, whose result state drives a progress dialog, an error dialog or a success message.
 * A stack of screen tags tracks the fragment back stack so the action bar's title, icon and button
 * action can be restored on back.
 */
package com.brabefen.luna.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import base.LunaBaseActivity;

import com.brabefen.luna.R;
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl;
import com.brabefen.luna.alarms.data.dto.CredentialsResponse;
import com.brabefen.luna.alarms.model.SecurityArea;
import com.brabefen.luna.analytics.guestList.GuestListAnalytic;
import com.brabefen.luna.analytics.guestList.model.FulfillNamePageEvents;
import com.brabefen.luna.analytics.guestList.model.GuestListPages;
import com.brabefen.luna.analytics.guestList.model.InviteOptionPageEvents;
import com.brabefen.luna.analytics.guestList.model.InviteViaMobilePageEvents;
import com.brabefen.luna.analytics.guestList.model.SendInvitationPageEvents;
import com.brabefen.luna.databinding.ActivityInvitePersonBinding;
import com.brabefen.luna.main.home.HomeActivity;
import com.brabefen.luna.model.AAEDevice;
import com.brabefen.luna.model.House;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.credential.CredentialType;
import com.brabefen.luna.model.doorbell.Doorbell;
import com.brabefen.luna.model.entrycode.EntryCodeUser;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.model.schedule.Rule;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.repository.DoorbellRepository;
import com.brabefen.luna.ui.main.keychain.KeychainActivity;
import com.brabefen.luna.ui.settings.accessManagement.invitations.InvitationsViewModel;
import com.brabefen.luna.ui.settings.enrollment.view.ModuleEnrollmentActivity;
import com.brabefen.luna.ui.settings.enrollment.view.ModuleEnrollmentActivity.Companion.Source;
import com.brabefen.luna.ui.setup.SetupLockFlow400Series;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.accessManagement.AccessManagementHelper;
import com.brabefen.luna.utils.libextensions.Lunabar;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.utils.viewmodel.ViewModelResult;
import com.brabefen.luna.viewmodel.ManageEntryCodeViewModel;
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem;
import com.brabefen.luna.windowactuators.repository.WindowActuatorSystemRepository;
import com.google.android.material.snackbar.Snackbar;
import com.quabevan.model.manageduser.AccessLevel;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.ArrayListMultimap;

import dagger.hilt.android.AndroidEntryPoint;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AndroidEntryPoint
public class InvitePersonToLockActivity extends LunaBaseActivity {
    public static final Logger LOG = LoggerFactory.getLogger(InvitePersonToLockActivity.class);

    public ActivityInvitePersonBinding binding;
    public ManageEntryCodeViewModel entryCodeViewModel;
    public House house;

    /**
     * Tags of the screens shown so far, with the current screen on top. A tag is pushed on each
     * forward navigation and popped in onPerformBackPress, so this stack must stay in step with
     * the fragment back stack or the action bar shows the wrong title and button.
     */
    public final Stack<String> screenStack = new Stack<>();
    /**
     * Holds subscriptions that are not tied to autoDispose: the later contact selections added in
     * prepareDeviceAccess and the module setup flow. onDestroy disposes them.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Non-null only while the progress dialog is on screen. showProgressDialog and
     * dismissProgressDialog use it as their flag.
     */
    @Nullable
    public MaterialDialog progressDialog;

    /**
     * The contact being invited. createPermissionLists sets it first and each onUserSelected call
     * sets it again; prefilling access and sending both read it.
     */
    public User selectedUser;
    /**
     * The access level chosen for each device. setAccessLevels replaces the whole map rather than
     * merging into it.
     */
    public Map<AAEDevice, AccessLevelFragment.AccessLevel> accessLevels;
    public Map<AAEDevice, Rule> accessRules;
    /**
     * A device that is missing here or mapped to null falls back to the view model's selected
     * alarm security area when invitations are sent.
     */
    public Map<AAEDevice, SecurityArea> securityAreas;
    /**
     * Master device list built by createPermissionLists. It is null until the zip in onCreate
     * first emits, and its order is the order in which invitations are built.
     */
    public List<AAEDevice> devices;
    public ArrayListMultimap<String, Doorbell> pairedDoorbells;
    public InvitationsViewModel invitationsViewModel;
    /**
     * PIN users for each owned lock, filled while credentials load. It is used to detect access
     * that is limited to credentials only.
     */
    public HashMap<Lock, List<EntryCodeUser>> lockCredentials = new HashMap<>();
    /**
     * Created lazily and cached, so the same listener instance is reinstalled each time the send
     * button is re-enabled.
     */
    public View.OnClickListener sendInviteListener;

    @Inject
    public DoorbellRepository doorbellRepository;
    @Inject
    public WindowActuatorSystemRepository windowActuatorRepository;
    @Inject
    public AlarmRepositoryImpl alarmRepository;

    public final void onSendInviteClicked(final View v) {
        this.sendInvitations();
    }

    public final View.OnClickListener getSendInviteClickListener() {
        if (sendInviteListener == null) {
            sendInviteListener = this::onSendInviteClicked;
        }

        return sendInviteListener;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.binding = ActivityInvitePersonBinding.inflate(getLayoutInflater());
        final View rootView = this.binding.getRoot();
        this.setContentView(rootView);

        final String houseDeviceId;
        // The intent extra takes precedence over saved state. The saved value is used only when
        // the intent carries no house id. With neither source, the id is null and the house lookup
        // below decides what happens.
        if (this.getIntent().hasExtra("com.brabefen.house_extras_key")) {
            houseDeviceId = this.getIntent().getStringExtra("com.brabefen.house_extras_key");
        } else if (savedInstanceState != null) {
            houseDeviceId =  savedInstanceState.getString("com.brabefen.house_extras_key");
        } else {
            houseDeviceId = null;
        }

        final User currentUser = User.currentUser();

        house = currentUser.getHouse(houseDeviceId);

        if (house == null) {
            LOG.error("No House Found for ID: .");
        } else {
            LOG.debug("User started invite flow for house ");
        }

        //User should never be on this screen without a house
        if (house == null) {
            // Without a house, nothing below can run. The user is sent to the main screen, chosen
            // by the dashboard feature flag, and the activity finishes before any view model or
            // subscription is set up.
            LOG.error("Need a house to continue. Fatal Error");
            if (AppFeaturesModel.isEnableNewDashboard()) {
                final Intent intent = new Intent(InvitePersonToLockActivity.this, HomeActivity.class);
                // CLEAR_TOP brings back an existing instance of the target screen in the task and
                // removes the activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                final Intent intent = new Intent(InvitePersonToLockActivity.this, KeychainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return;
        }

        // The entry code view model emits a lock when it needs Wi-Fi module setup or Z-Wave
        // enrollment. Each case is routed to startModuleSetup or startModuleEnrollment.
        entryCodeViewModel = new ViewModelProvider(this).get(ManageEntryCodeViewModel.class);
        entryCodeViewModel.setHouse(house);
        entryCodeViewModel.getConnectToWifiAction().observe(this, this::onConnectWifiAction);
        entryCodeViewModel.getCheckZwaveSettingAction().observe(this, this::onCheckZwaveAction);

        binding.invitePersonActionBarButton.setOnClickListener(this::onBackPressedClick);

        final SelectContactFragment selectContactFragment = SelectContactFragment.newInstance(houseDeviceId);

        // The contact picker is added rather than used as a replacement and is not put on the back
        // stack, so it stays as the base screen. Its tag is the bottom entry, which
        // onPerformBackPress never pops.
        final FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.contentFrame, selectContactFragment);
        fragmentTransaction.commit();
        screenStack.push("selectContact");

        selectContactFragment.displayFragmentSignal()
                .as(Rx.autoDispose(this))
                .subscribe(this::showMobileNumberPage, Throwable::printStackTrace);

        final Consumer<User> selectedUserAction = this::onUserSelected;

        lockCredentials.clear();

        // zip pairs the n-th item of each source: the refreshed locks (filtered to those the
        // signed-in user owns), the doorbell, window actuator and alarm refreshes, and the
        // selected contact. createPermissionLists combines them and sets devices.
        // loadCredentialsForLocks then waits for every lock's PIN users. prepareDeviceAccess fills
        // the access maps on the upstream thread, because doOnNext comes before observeOn moves
        // delivery to the main thread for onUserSelected. Errors are only logged.
        Flowable.zip(
            house.refreshLockInfo()
                .flattenAsFlowable(locks -> locks)
                .filter(InvitePersonToLockActivity::isOwnerOfLock)
                .toList()
                .toFlowable(),
            doorbellRepository.updateDoorbellsOfHouse(house).toFlowable(),
            windowActuatorRepository.updateWASystemsOfHouse(house).toFlowable(),
            alarmRepository.updateAlarmInfoOfHouse(house).toFlowable(),
            selectContactFragment.selectedContact(),
            this::createPermissionLists
        )
        .flatMap(this::loadCredentialsForLocks)
        .doOnNext(c -> prepareDeviceAccess(selectContactFragment, selectedUserAction, c))
        .observeOn(AndroidSchedulers.mainThread())
        .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
        .subscribe(selectedUserAction, InvitePersonToLockActivity::logInviteLoadError);

        // Each invitation state emitted by the view model drives the dialogs and the send button
        // in onInvitationStateChanged.
        invitationsViewModel = new ViewModelProvider(this).get(InvitationsViewModel.class);
        invitationsViewModel.getInvitationStateLiveData().observe(this, this::onInvitationStateChanged);

        /*=======================================  Analytics ========================================*/
        GuestListAnalytic.setCommonAttr(GuestListPages.InviteViaMobilePage.INSTANCE);
        GuestListAnalytic.setCommonAttr(GuestListPages.FulfillNamePage.INSTANCE);
        GuestListAnalytic.setCommonAttr(GuestListPages.InviteOptionPage.INSTANCE);
        GuestListAnalytic.setCommonAttr(GuestListPages.SendInvitationPage.INSTANCE);
        /*=======================================  Analytics ========================================*/
    }

    public static void logInviteLoadError(Throwable error) throws Exception {
        LOG.error("Error loading the user and locks for invite flow", error);
    }

    /**
     * Checks the signed-in user, not the invitee, so only locks the inviter owns are offered.
     */
    public static boolean isOwnerOfLock(Lock lock) throws Exception {
        return User.currentUser().isOwnerForLock(lock);
    }

    /**
     * Takes the Lock instances from devices, loads each lock's PIN users through flatMap (which
     * caches them), then reduces back to a single user once every load has finished. The early
     * return matters: reduce over no items yields an empty result, and then nothing would reach
     * onUserSelected. This method reads devices, so it must run after createPermissionLists.
     */
    public final Publisher<User> loadCredentialsForLocks(User user) throws Exception {
        List<Lock> locks = devices.stream().filter(InvitePersonToLockActivity::isLockDevice)
                                           .map(InvitePersonToLockActivity::asLock)
                                           .collect(Collectors.toList());
        if (locks.isEmpty()) {
            return Single.just(user).toFlowable();
        }

        return Observable.fromIterable(locks)
                         .flatMap(lock -> this.loadLockCredentials(user, lock))
                         .reduce((result, item) -> pickUser(user, result, item)).toFlowable();
    }

    public static boolean isLockDevice(AAEDevice device) {
        return device instanceof Lock;
    }

    public static Lock asLock(AAEDevice device) {
        return (Lock) device;
    }

    /**
     * The reducer ignores both accumulated values and always returns the invitee. reduce is used
     * only to wait until every lock's credential load has emitted.
     */
    public static User pickUser(User user, User result, User item) throws Exception {
        return user;
    }

    /**
     * Loads the lock's PIN key code users and caches them against the lock. The emitted value is
     * the invitee, not the list.
     */
    public final ObservableSource<User> loadLockCredentials(User user, Lock lock) throws Exception {
        return lock.getOnlyKeyCodeUsers(CredentialType.PIN)
                                 .map(codeUsers -> cacheLockCredentials(lock, user, codeUsers))
                                 .toObservable();
    }

    /**
     * Replaces any earlier list stored for the same lock and passes the user through unchanged.
     */
    public final User cacheLockCredentials(Lock lock, User user, List<EntryCodeUser> codeUsers) throws Exception {
        lockCredentials.put(lock, codeUsers);
        return user;
    }

    /**
     * Rebuilds all three maps from scratch for selectedUser, so the access control screen opens
     * with the contact's current permissions on each device. Window actuator systems get owner or
     * guest plus their first rule. Alarm hubs are decided by stored alarm credentials. Locks get
     * owner, guest, PIN only, or guest by default, plus their first rule. Every other device is
     * treated as a doorbell. Devices with no entry in a map are later read as null.
     */
    public final void prepareDeviceAccess(SelectContactFragment fragment, Consumer<User> consumer, User user) throws Exception {
        accessRules = new HashMap<>(devices.size());
        accessLevels = new HashMap<>(devices.size());
        securityAreas = new HashMap<>();

        for(int i = 0, len = devices.size(); i < len; i++) {
            final AAEDevice device = devices.get(i);
            if (device.isWindowActuatorSystem()) {
                final WindowActuatorSystem masterWindowActuatorSystem = device.getAsWindowActuatorSystem();

                if (masterWindowActuatorSystem.hasOwner(selectedUser)) {
                    accessLevels.put(device, AccessLevelFragment.AccessLevel.OWNER);
                } else {
                    accessLevels.put(device, AccessLevelFragment.AccessLevel.GUEST);
                }

                final List<Rule> masterWAAccessRules = masterWindowActuatorSystem.getRulesForUser(selectedUser);
                // Only the first matching rule is kept. An empty list maps to null, meaning no
                // schedule.
                accessRules.put(device, masterWAAccessRules.isEmpty() ? null : masterWAAccessRules.get(0));

            } else if (device.isAlarmHub()) {
                // When the invitee has no user id, the hub gets guest access with no rule or area.
                // With an id, the stored credentials decide: superuser becomes owner, guest stays
                // guest, and anything else becomes none. A missing credentials record also gives
                // none.
                final String userId = selectedUser.getUserID();
                if (userId != null) {
                    final CredentialsResponse alarmUserCredentials = alarmRepository.getAlarmUserCredentialsFromDb(device.getAsAlarmHub().getAlarmId(), selectedUser.getUserID());
                    if (alarmUserCredentials != null) {
                        if (alarmUserCredentials.isSuperuser()) {
                            accessLevels.put(device, AccessLevelFragment.AccessLevel.OWNER);
                        } else if (alarmUserCredentials.isGuest()) {
                            accessLevels.put(device, AccessLevelFragment.AccessLevel.GUEST);
                        } else {
                            accessLevels.put(device, AccessLevelFragment.AccessLevel.NONE);
                        }

                        if (alarmUserCredentials.getAreaArm().isEmpty()) {
                            securityAreas.put(device, null);
                        } else {
                            SecurityArea securityAreaToSend = null;
                            securityAreas.put(device, securityAreaToSend);
                        }
                    } else {
                        accessLevels.put(device, AccessLevelFragment.AccessLevel.NONE);
                        accessRules.put(device, null);
                    }

                } else {
                    accessLevels.put(device, AccessLevelFragment.AccessLevel.GUEST);
                    accessRules.put(device, null);
                    securityAreas.put(device, null);
                }
            } else if (device.isLock()) {
                final Lock lock = device.getAsLock();

                // Order matters: ownership is checked before guest and credential-only access. A
                // user who matches none of these still gets GUEST. The credential check receives
                // the PIN users cached for this lock, or an empty list if none were loaded.
                if (selectedUser.isOwnerForLock(lock)) {
                    accessLevels.put(device, AccessLevelFragment.AccessLevel.OWNER);
                } else if (selectedUser.isGuestForLock(lock)) {
                    accessLevels.put(device, AccessLevelFragment.AccessLevel.GUEST);
                } else if (selectedUser.isCredentialsOnlyForLock(lock, lockCredentials.getOrDefault(lock, Collections.emptyList()))) {
                    accessLevels.put(device, AccessLevelFragment.AccessLevel.PIN_ONLY);
                } else {
                    accessLevels.put(device, AccessLevelFragment.AccessLevel.GUEST);
                }

                final List<Rule> rulesForUser = lock.getRulesForUser(selectedUser);
                accessRules.put(device, rulesForUser.isEmpty() ? null : rulesForUser.get(0));
            } else { // Doorbell 
                if (device.getAsDoorbell().isOwnerOrInvited(selectedUser)) {
                    accessLevels.put(device, AccessLevelFragment.AccessLevel.OWNER);
                } else {
                    accessLevels.put(device, AccessLevelFragment.AccessLevel.GUEST);
                }
            }
        }

        // The zip above yields one user; a contact chosen after going back goes to consumer here.
        disposables.add(fragment
            .selectedContact()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(consumer, Throwable::printStackTrace));
    }

    /**
     * Combiner for the zip. The list arguments arrive in the zip's source order (owned locks,
     * doorbell update, window actuator update, alarm update) and are passed as they are to the
     * helper. It stores the master list and the paired doorbell map, and records the contact as
     * selectedUser.
     */
    public final User createPermissionLists(final List<Lock> owner, final List guest, final List guestDbOnly, final List dompairMappings, User user) throws Exception {
        final AccessManagementHelper helper = BrabeFenUtils.createPermissionsManagementLists(owner, guest, guestDbOnly, dompairMappings, true);

        devices = helper.getMasterList();
        pairedDoorbells = helper.getPairedDoorbellMap();

        selectedUser = user;

        return user;
    }

    /**
     * Called from the access control screen's signal. The fragment's latest map fully replaces the
     * prefilled one.
     */
    public final void setAccessLevels(Map<AAEDevice, AccessLevelFragment.AccessLevel> des) throws Exception {
        accessLevels = des;
        LOG.debug("User wants to invite an invitee as a {}", des);
    }

    public final void setAccessRules(Map<AAEDevice, Rule> er) throws Exception {
        accessRules = er;
        LOG.debug("User wants to set rule {} on invitee", er);
    }

    public final void setSecurityAreas(Map<AAEDevice, SecurityArea> sa) throws Exception {
        securityAreas = sa;
        LOG.debug("User updated security area {} on invitee", sa);
    }

    /**
     * Reached when the master list is empty. The activity finishes right after queuing the
     * snackbar.
     */
    public final void showNoDevicesAndExit() {
        Lunabar.with(binding.coordinatorLayoutA).message("No devices available. Please select a different house").duration(Snackbar.LENGTH_LONG).show();
        this.finish();
    }

    @Override
    public void onDestroy() {
        // The progress dialog is dismissed before teardown, and disposing stops module setup and
        // the extra contact subscriptions.
        dismissProgressDialog();
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every contact choice. With devices present, it swaps in the
     * access control screen on the back stack, pushes its tag, sets the title and send button, and
     * subscribes to the fragment's signals. Sub-screen requests go to showSubFragment, and level,
     * rule and area edits overwrite the shared maps. With no devices, it shows a message and
     * exits.
     */
    public final void onUserSelected(User user) throws Exception {
        selectedUser = user;

        LOG.info("selectedUserAction masterlist: " + devices.toString());

        if (devices.size() > 0) {
            // Create and display access control fragment
            final AccessControlFragment accessControlFragment = AccessControlFragment.newInstance(this.selectedUser, this.house.getHouseID(), true);

            final FragmentTransaction accessControlFrag = getSupportFragmentManager().beginTransaction();
            accessControlFrag.replace(R.id.contentFrame, accessControlFragment);
            accessControlFrag.addToBackStack(null);
            accessControlFrag.commit();
            screenStack.push("accessControl");
            binding
                .invitePersonActionBarTitle
                .setText(getActionBarTitle("accessControl"));
            // The same drawable id that getActionBarDrawable returns for the access control tag,
            // so returning to this screen restores the same icon.
            final Drawable tempDrawable = getResources().getDrawable(2131231296);
            binding.invitePersonActionBarRightButton.setImageDrawable(tempDrawable);
            binding.invitePersonActionBarRightButton.setOnClickListener(getSendInviteClickListener());

            accessControlFragment.displayFragmentSignal()
                .as(Rx.autoDispose(this, Lifecycle.Event.ON_DESTROY))
                .subscribe(this::showSubFragment, Throwable::printStackTrace);

            accessControlFragment
                .accessLevelTypeSignal()
                .as(Rx.autoDispose(this))
                .subscribe(this::setAccessLevels, BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR);

            accessControlFragment
                .accessRuleSignal()
                .as(Rx.autoDispose(this))
                .subscribe(this::setAccessRules, BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR);

            accessControlFragment
                .accessSecurityAreaSignal()
                .as(Rx.autoDispose(this))
                .subscribe(this::setSecurityAreas, BrabeFenAPIClient.DEFAULT_SUBSCRIBE_ERROR);
        } else {
            runOnUiThread(this::showNoDevicesAndExit);
        }
    }

    /**
     * Shows the fragment that the picker supplies, on the back stack, and clears the right button
     * so that screen has no send or done action.
     */
    public final void showMobileNumberPage(Fragment fragment) throws Exception {

        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFrame, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        screenStack.push("mobileNumber");

        binding.invitePersonActionBarRightButton.setOnClickListener(null);
        binding.invitePersonActionBarRightButton.setImageDrawable(null);
        binding.invitePersonActionBarTitle.setText(getActionBarTitle("mobileNumber"));
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Stored under the same key that onCreate reads, for recreation without the intent extra.
        outState.putString("com.brabefen.house_extras_key", house.getHouseID());
        super.onSaveInstanceState(outState);
    }

    /**
     * Pops the current tag unless only the base picker tag remains. It then restores the title,
     * icon and listener for the new top, and super performs the actual back navigation. Example:
     * the stack holds selectContact, accessControl and accessLevel; after the pop, accessControl
     * is on top and the send icon and send listener return.
     */
    @Override
    public void onPerformBackPress() {
        if (screenStack.size() > 1) {
            screenStack.pop();
            if (screenStack.peek() != null) {
                binding.invitePersonActionBarTitle.setText(getActionBarTitle(screenStack.peek()));
                binding.invitePersonActionBarRightButton.setImageDrawable(getActionBarDrawable(screenStack.peek()));
                binding.invitePersonActionBarRightButton.setOnClickListener(getActionBarClickListener(screenStack.peek()));
            }
        }
        super.onPerformBackPress();
    }

    /**
     * Logs a back-click analytics event for the current screen before going back. On the mobile
     * number screen, the event depends on whether the contact form is showing its name step. The
     * three sub-screen tags log nothing.
     */
    private void onBackPressedClick(final View v) {
        if (!screenStack.isEmpty()) {
            switch (screenStack.peek()) {
                case "mobileNumber":
                    final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.contentFrame);
                    if (currentFragment instanceof CreateNewContactFragment
                        && ((CreateNewContactFragment) currentFragment).isShowingFulfillNameUI()) {
                        GuestListAnalytic.log(FulfillNamePageEvents.FulfillGuestNamePageClickBack.INSTANCE);
                    } else {
                        GuestListAnalytic.log(InviteViaMobilePageEvents.InviteViaMobileNumberPageClickBack.INSTANCE);
                    }
                    break;
                case "selectContact":
                    GuestListAnalytic.log(InviteOptionPageEvents.InviteOptionPageClickBack.INSTANCE);
                    break;
                case "accessControl":
                    GuestListAnalytic.log(SendInvitationPageEvents.AppAccessSendInvitationPageClickBack.INSTANCE);
                    break;
                default:
                    break;
            }
        }

        this.onPerformBackPress();
    }

    @Nullable
    public final AccessLevel toInviteAccessLevel(AccessLevelFragment.AccessLevel level) {
        if (level == null) {
            return null;
        }

        switch (level) {
            case NONE:
                return AccessLevel.NONE;
            case GUEST:
                return AccessLevel.GUEST;
            case OWNER:
                return AccessLevel.OWNER;
            case PIN_ONLY:
                return AccessLevel.KEYPAD_ONLY;
            case RFID_ONLY:
                return AccessLevel.RFID_ONLY;
            case FINGERPRINT_ONLY:
                return AccessLevel.FINGERPRINT_ONLY;
            case FACE_ONLY:
                return AccessLevel.FACE_ONLY;
        }

        throw new IllegalArgumentException(String.format("Access Level %s is not known", level));
    }

    /**
     * Builds one invitation per device, in devices order, under the contact's full name. The level
     * comes from accessLevels, with a missing entry becoming NONE. The rule comes from accessRules
     * and may be null. The security area comes from the map or, if null there, from the view
     * model's selected alarm area. Without an identifier for the contact, a generic error is shown
     * and nothing is sent.
     */
    public final void sendInvitations() {
        GuestListAnalytic.log(new SendInvitationPageEvents.AppAccessClickSendInvite());
        InvitationsViewModel.InvitationsCommand.Builder builder = new InvitationsViewModel.InvitationsCommand.Builder(selectedUser.fullName());

        for(AAEDevice d : devices) {
            AccessLevel level = toInviteAccessLevel(accessLevels.get(d));
            if (level == null) {
                level = AccessLevel.NONE;
            }

            builder.add(new InvitationsViewModel.Invitation(d, level,
                accessRules.get(d), securityAreas.get(d) != null ?
                    securityAreas.get(d) : invitationsViewModel.getSelectedAlarmSecurityArea()));
        }

        final String userIdentifier = selectedUser.getBestIdentifier();
        if (userIdentifier == null) {
            LOG.warn("User has no id");
            showGenericError();
            return;
        }
        invitationsViewModel.doInvite(house.getHouseID(), userIdentifier, builder.build());
    }

    /**
     * While processing, the progress dialog shows and the send listener is removed so the invite
     * cannot be sent twice. On failure, the dialog closes, an error is chosen by the supplementary
     * code and the listener is restored. On success, the success message runs and the activity
     * closes. Example: code 2 opens the alarm dialog, whose button finishes the activity.
     */
    public final void onInvitationStateChanged(final ViewModelResult result) {
        if (result instanceof ViewModelResult.Processing) {
            showProgressDialog();
            binding.invitePersonActionBarRightButton.setOnClickListener(null);
        } else if (result instanceof ViewModelResult.Failure) {
            dismissProgressDialog();
            switch (((ViewModelResult.Failure) result).getSuplErrCode()) {
                case 1:
                    showZwaveError();
                    break;
                case 2:
                    showAlarmErrorDialog();
                    break;
                case 3:
                    showSecurityAreaErrorDialog();
                    break;
                case 4:
                case 5:
                    showGenericError();
                    break;
                default:
                    final String msg = String.format(Locale.US,"Error Code (%d) no handled", ((ViewModelResult.Failure) result).getSuplErrCode());
                    LOG.error(msg);
                    showGenericError();
            }
            binding.invitePersonActionBarRightButton.setOnClickListener(getSendInviteClickListener());
        } else if (result instanceof ViewModelResult.Success) {
            dismissProgressDialog();
            showInviteSuccess();
        } else {
            // Any other result type is treated as a programming error rather than ignored.
            throw new IllegalStateException(String.format("Unknown result '%s'", result));
        }
    }

    public final void showProgressDialog() {
        // The null check means repeated Processing states show only one dialog. The dialog cannot
        // be cancelled, so the user waits for the result.
        if (progressDialog == null) {
            progressDialog = new MaterialDialog.Builder(this).content(2132086862)
                                                             .progress(true, 100)
                                                             .cancelable(false)
                                                             .build();
            progressDialog.show();
        }
    }

    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Finishing is scheduled 500 ms later on the main thread so the snackbar appears before the
     * activity closes.
     */
    public final void showInviteSuccess() {
        this.dismissProgressDialog();
        Lunabar.with(binding.coordinatorLayoutA).message(2132085234).show();

        //Finish after a short delay
        AndroidSchedulers
            .mainThread()
            .scheduleDirect(this::finish,
                            500L,
                            TimeUnit.MILLISECONDS);
    }

    public final void showGenericError() {
        Lunabar
            .with(binding.coordinatorLayoutA)
            .message(2132085218)
            .show();
    }

    /**
     * The confirm button re-enables sending. onInvitationStateChanged also re-enables it as soon
     * as this dialog is shown.
     */
    public final void showZwaveError() {
        final MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder
            .title(2132086080)
            .content(2132085222)
            .positiveText(2132082994)
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    super.onPositive(dialog);
                    binding.invitePersonActionBarRightButton.setOnClickListener(getSendInviteClickListener());
                }
            })
            .build()
            .show();
    }

    public final void showAlarmErrorDialog() {
        final Resources resources = getResources();
        new AlertDialog.Builder(this)
            .setTitle(resources.getString(2132087730))
            .setMessage(resources.getString(2132087731))
            .setNeutralButton(2132082994, this::onAlarmErrorDismissed)
            .show();
    }

    /**
     * Closing the alarm error ends the whole invite flow.
     */
    public final void onAlarmErrorDismissed(final DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    public final void showSecurityAreaErrorDialog() {
        final Resources resources = getResources();
        new AlertDialog.Builder(this)
            .setTitle(resources.getString(2132084691))
            .setMessage(resources.getString(2132083661))
            .setNeutralButton(2132082994, this::onSecurityAreaErrorDismissed)
            .show();
    }

    /**
     * Closing the security area error ends the whole invite flow.
     */
    public final void onSecurityAreaErrorDismissed(final DialogInterface dialog, int which) {
        dialog.cancel();
        finish();
    }

    /**
     * For each of the three known sub-screens, sets the title, icon and right button action and
     * pushes its tag before showing the fragment on the back stack. The access level screen's done
     * button goes through AccessLevelDoneCallback, while the schedule and alarm area screens'
     * button only goes back. Any other fragment type is shown without changes to the action bar or
     * the tag stack.
     */
    public final void showSubFragment(Fragment fragment) throws Exception {
        if (fragment instanceof AccessLevelFragment) {
            binding.invitePersonActionBarTitle.setText(getString(2132082764));
            binding.invitePersonActionBarRightButton
                .setOnClickListener(((AccessLevelFragment) fragment)
                    .actionBarDoneListener(new AccessLevelDoneCallback(this)));
            binding.invitePersonActionBarRightButton.setImageDrawable(this.getResources().getDrawable(2131231214));
            screenStack.push("accessLevel");
        } else if (fragment instanceof ChooseUserAlarmSecurityAreaFragment) {
            binding.invitePersonActionBarTitle.setText(getString(2132085258));
            binding.invitePersonActionBarRightButton.setOnClickListener(this::onSecurityAreaBackClick);
            binding.invitePersonActionBarRightButton.setImageDrawable(this.getResources().getDrawable(2131231214));
            screenStack.push("alarmAreasAccess");
        } else if (fragment instanceof AccessScheduleFragment) {
            binding.invitePersonActionBarTitle.setText(getString(2132082800));
            binding.invitePersonActionBarRightButton.setOnClickListener(this::onScheduleBackClick);
            binding.invitePersonActionBarRightButton.setImageDrawable(this.getResources().getDrawable(2131231214));
            screenStack.push("accessSchedule");
        }
        final FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentFrame, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    private void onScheduleBackClick(final View v) {
        this.onPerformBackPress();
    }

    private void onSecurityAreaBackClick(final View v) {
        this.onPerformBackPress();
    }

    /**
     * Must match the icons set in onUserSelected and showSubFragment. Other tags yield null, which
     * clears the icon after going back.
     */
    @Nullable
    public final Drawable getActionBarDrawable(final String tag) {
        Drawable drawable = null;
        switch (tag) {
            case "accessControl":
                drawable = this.getResources().getDrawable(2131231296);
                break;
            case "accessLevel":
            case "accessSchedule":
            case "alarmAreasAccess":
                drawable = this.getResources().getDrawable(2131231214);
                break;
            default:
                break;
        }
        return drawable;
    }

    /**
     * Only the access control screen gets an action back after a back press. Every other tag
     * clears the button's listener.
     */
    @Nullable
    public final View.OnClickListener getActionBarClickListener(final String tag) {
        switch (tag) {
            case "accessControl":
                return getSendInviteClickListener();
            default:
                return null;
        }
    }

    /**
     * Unknown tags fall back to a fixed capitalized string.
     */
    public final String getActionBarTitle(final String tag) {
        switch (tag) {
            case "accessControl":
                return getString(2132085235);
            case "selectContact":
                return getString(2132085236);
            case "accessLevel":
                return getString(2132082764);
            case "accessSchedule":
                return getString(2132082800);
            case "mobileNumber":
                return getString(2132085876);
            case "alarmAreasAccess":
                return getString(2132085258);
            default:
                return BrabeFenUtils.capitalizeString("lockhaven");
        }
    }

    /**
     * Completion handler for the module setup flow; it only logs.
     */
    public static void onWifiConnected() throws Exception {
        LOG.info("connect wifi successful");
    }

    /**
     * Error handler for the module setup flow; it only logs, and the invite flow stays open.
     */
    public static void onWifiConnectFailed(Throwable t) throws Exception {
        LOG.error("connect wifi fail " + t);
    }

    /**
     * Goes back one screen first, then runs the module setup flow for the lock. The emitted lock
     * device is discarded and only completion or failure is observed. The subscription is kept in
     * disposables so onDestroy stops it.
     */
    public final void startModuleSetup(Lock lock) {
        onPerformBackPress();

        Disposable d = new SetupLockFlow400Series(this, lock.getID(), lock.getModuleSerialNumber(),
                lock.getSerial(),
                lock.hasBridge())
                .start400SeriesModuleFlow()
                .flatMapCompletable(lockDevice -> Completable.complete())
                .subscribe(InvitePersonToLockActivity::onWifiConnected, InvitePersonToLockActivity::onWifiConnectFailed);

        disposables.add(d);
    }

    /**
     * Opens module enrollment for the lock, tagged with the access schedule source, and finishes
     * this activity, ending the invite flow.
     */
    public final void startModuleEnrollment(Lock lock) {
        startActivity(ModuleEnrollmentActivity.newInstance(InvitePersonToLockActivity.this, Source.ACCESS_SCHEDULE, lock.getID()));
        finish();
    }

    public final void onConnectWifiAction(Lock lock) {
        startModuleSetup(lock);
    }

    public final void onCheckZwaveAction(Lock lock) {
        startModuleEnrollment(lock);
    }
}
