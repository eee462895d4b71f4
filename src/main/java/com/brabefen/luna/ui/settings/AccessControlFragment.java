/*
 * Shows one user's access to a house's locks, doorbells, window actuator systems and alarm hubs,
 * and lets it be edited. onCreate reads user, houseId and inviteMode from the arguments.
 * onViewCreated observes the house, and each house with data runs syncUserFromLocks and
 * loadPermissions. loadPermissions builds the device lists and fetches each lock's credentials off
 * the main thread; sortCredentials files them into per-type maps, then computeAccessLevels fills
 * accessLevels, displayRules and scheduledRules, and setupAdapter draws the rows. The view holders
 * read and change those shared maps, pushing each change through a PublishProcessor exposed as a
 * Flowable, and fragments to open through displayFragmentSubject.
 */
package com.brabefen.luna.ui.settings;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabefen.luna.R;
import com.brabefen.luna.alarms.data.AlarmRepositoryImpl;
import com.brabefen.luna.alarms.data.dto.AlarmAccessSchedule;
import com.brabefen.luna.alarms.data.dto.CredentialsResponse;
import com.brabefen.luna.alarms.devices.ChooseSecurityAreaViewModel;
import com.brabefen.luna.alarms.model.AlarmHub;
import com.brabefen.luna.alarms.model.SecurityArea;
import com.brabefen.luna.analytics.common.TrackAndroidPage;
import com.brabefen.luna.analytics.guestList.model.SendInvitationPageEvents;
import com.brabefen.luna.ble2.ManagedLockConnection;
import com.brabefen.luna.commons.ResOrString;
import com.brabefen.luna.commons.libextensions.CheckedLiveResult;
import com.brabefen.luna.constants.UserAccessLevel;
import com.brabefen.luna.databinding.CellAccessSettingsRemoveBinding;
import com.brabefen.luna.databinding.CellAlarmAccessSettingBinding;
import com.brabefen.luna.databinding.CellDoorbellAccessSettingsBinding;
import com.brabefen.luna.databinding.CellLockAccessSettingsBinding;
import com.brabefen.luna.databinding.CellOmniHubAccessSettingBinding;
import com.brabefen.luna.databinding.CellWindowsystemAccessSettingBinding;
import com.brabefen.luna.databinding.FragmentAccessControlBinding;
import com.brabefen.luna.model.AAEDevice;
import com.brabefen.luna.model.House;
import com.brabefen.luna.model.Invitation;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.model.User;
import com.brabefen.luna.model.credential.CreateUnverifiedUsersResponse;
import com.brabefen.luna.model.credential.Credential;
import com.brabefen.luna.model.credential.CredentialType;
import com.brabefen.luna.model.doorbell.Doorbell;
import com.brabefen.luna.model.entrycode.EntryCodeState;
import com.brabefen.luna.model.entrycode.EntryCodeUser;
import com.brabefen.luna.model.entrycode.UnverifiedEntryCodeUser;
import com.brabefen.luna.model.intermediary.AppFeaturesModel;
import com.brabefen.luna.model.livedata.Resource;
import com.brabefen.luna.model.livedata.Status;
import com.brabefen.luna.model.schedule.EntryCodeSchedule;
import com.brabefen.luna.model.schedule.Rule;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.repository.LockRepository;
import com.brabefen.luna.ui.main.house.HouseViewModel;
import com.brabefen.luna.ui.main.house.HouseViewModelFactory;
import com.brabefen.luna.ui.settings.AccessLevelFragment.AccessLevel;
import com.brabefen.luna.ui.settings.accessManagement.multicredential.AccessCredentialListActivity;
import com.brabefen.luna.ui.settings.credentials.RegisterCredentialForUserActivity;
import com.brabefen.luna.ui.settings.credentials.UnregisterCredentialActivity;
import com.brabefen.luna.ui.settings.entrycode.ManagePinCodeFragment;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.LocaleUtils;
import com.brabefen.luna.utils.accessManagement.AccessManagementHelper;
import com.brabefen.luna.utils.libextensions.Lunabar;
import com.brabefen.luna.utils.rx.Rx;
import com.brabefen.luna.utils.rx.rxmaterialdialog.RxMaterialDialogBuilder;
import com.brabefen.luna.utils.theme.LunaThemed;
import com.brabefen.luna.viewmodel.ManageEntryCodeViewModel;
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ArrayListMultimap;
import com.google.gson.JsonObject;

import dagger.hilt.android.AndroidEntryPoint;
import dagger.hilt.android.lifecycle.HiltViewModelExtensions;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.processors.PublishProcessor;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx_activity_result2.Result;
import rx_activity_result2.RxActivityResult;

/**
 * Shows and edits the access a user has to the devices of a house.
 * To add new access control items, add a case to {@code AccessDeviceAdapter.onCreateViewHolder()}.
 */
@AndroidEntryPoint
public class AccessControlFragment extends BaseAccessFragment {

    /**
     * Initial capacity of the arguments Bundle built in newInstance, which puts at most four
     * entries there: the parcelled user info (invite mode only), the user ID, the house ID and the
     * invite-mode flag. It is only a starting size; the Bundle still grows if more keys are added.
     */
    public static final int DEFAULT_BUNDLE_CAPACITY = 4;

    /**
     * Static so that the static result and error helpers of the nested view holders can log
     * through it, as well as the fragment's own methods.
     */
    public static final Logger logger = LoggerFactory.getLogger(AccessControlFragment.class);

    /**
     * Null until setupAdapter first runs, which happens once the credential fetch finishes or
     * fails, or right away when the house has no locks. Each setupAdapter call replaces it.
     * Callbacks that can arrive earlier, such as onPinCodesLoaded and the rule observers, check it
     * for null first.
     */
    public AccessDeviceAdapter adapter;

    /**
     * Credentials shown and edited per lock. onPinCodesLoaded merges whole lists in with putAll,
     * so a lock found in both maps gets the incoming list in place of its old one.
     * addCredentialForLock swaps single credentials by type. onLockRuleChanged rewrites the
     * schedules of these credentials, and pinChangeSubject publishes this map itself, not a copy.
     */
    public final Map<Lock, List<Credential>> credentialsByLock = new HashMap<>();
    /**
     * Latest house from the house LiveData. It is null until the first resource with data arrives,
     * and loadPermissions builds empty device lists while it is null.
     */
    public House house;
    /**
     * The user whose access is shown. newInstance sets it directly, onCreate replaces it from the
     * arguments, and onCreateView may replace it again from saved state.
     */
    public User user;
    public String houseId;
    /**
     * When true, the screen sets up access for an invited person: the house's owned* device lists
     * are used, invite defaults pick the levels, the PIN, handle-code, RFID and fingerprint rows
     * are hidden, and no remove-user row is added.
     */
    public boolean inviteMode = false;

    /**
     * A PublishProcessor keeps nothing. A fragment pushed while no subscriber is attached is
     * dropped, and only subscribers present at the moment of showFragment receive it.
     */
    public final PublishProcessor<Fragment> displayFragmentSubject = PublishProcessor.create();

    // Entry code users per lock, by credential type
    public final HashMap<Lock, List<EntryCodeUser>> pinUsersByLock = new HashMap<>();
    /**
     * Like pinUsersByLock, these maps hold, per lock, the entry-code users of one credential type
     * as the lock returns them. sortCredentials fills them while credentials are fetched, and
     * clearDerivedMaps empties them before each fetch. computeAccessLevels and LockViewHolder.bind
     * pass them to isCredentialsOnlyForLock.
     */
    public final HashMap<Lock, List<EntryCodeUser>> insideDoorPinUsersByLock = new HashMap<>();
    public final HashMap<Lock, List<EntryCodeUser>> rfidUsersByLock = new HashMap<>();
    public final HashMap<Lock, List<EntryCodeUser>> fingerprintUsersByLock = new HashMap<>();

    // The viewed user's credentials per lock, by credential type
    public final HashMap<Lock, Credential> pinCredentialsByLock = new HashMap<>();
    /**
     * sortCredentials fills these from the viewed user's credentials in each lock's list.
     * Fingerprint and palm keep a list per lock because the user may hold several; the other types
     * keep one credential. Reads of the single-credential maps are checked for null before use.
     */
    public final HashMap<Lock, Credential> insideDoorCredentialsByLock = new HashMap<>();
    public final HashMap<Lock, Credential> rfidCredentialsByLock = new HashMap<>();
    public final HashMap<Lock, List<Credential>> fingerprintCredentialsByLock = new HashMap<>();
    public final HashMap<Lock, Credential> faceCredentialsByLock = new HashMap<>();
    public final HashMap<Lock, List<Credential>> palmCredentialsByLock = new HashMap<>();
    public final HashMap<Lock, Credential> associatedPinCredentialsByLock = new HashMap<>();

    /**
     * Each emission passes the live accessLevels map itself, so a subscriber that keeps the
     * reference also sees later changes. The same holds for the processors that emit
     * securityAreas, displayRules and credentialsByLock.
     */
    public final PublishProcessor<Map<AAEDevice, AccessLevel>> accessLevelSubject = PublishProcessor.create();
    public final PublishProcessor<Map<AAEDevice, SecurityArea>> securityAreaSubject = PublishProcessor.create();

    public final PublishProcessor<Map<AAEDevice, Rule>> ruleSubject = PublishProcessor.create();

    /**
     * Level per device, including doorbells, whose entries lock rows and doorbell toggles also
     * write. loadPermissions allocates this map, together with the rule and area maps, on its
     * first call only. computeAccessLevels returns at once while the map holds any entry, so a
     * later house emission keeps the first computed levels and any edits made since.
     */
    public Map<AAEDevice, AccessLevel> accessLevels;
    public Map<AAEDevice, SecurityArea> securityAreas;

    /**
     * displayRules holds the rule shown and edited per device, changed by the schedule and level
     * pickers. scheduledRules keeps the rule computeAccessLevels loaded. Both start with the same
     * values, and the register-click handlers treat a difference between them as a schedule change
     * not yet saved. A null value shows as the default schedule text.
     */
    public Map<AAEDevice, Rule> displayRules;
    public Map<AAEDevice, Rule> scheduledRules;
    public final PublishProcessor<Map<Lock, List<Credential>>> pinChangeSubject = PublishProcessor.create();
    /**
     * Both lists come from createPermissionsManagementLists. masterList drives
     * computeAccessLevels, the credential fetch, the name-change check and user removal.
     * displayList backs the rows, so adapter positions index into it.
     */
    public List<AAEDevice> masterList;
    public List<AAEDevice> displayList;
    /**
     * Doorbells paired to each lock, keyed by lock ID. A Guava ArrayListMultimap returns an empty
     * list, not null, for a key it lacks, so getDoorbellsForLock results can be looped over
     * without a check. Both helpers below need loadPermissions to have run first.
     */
    public ArrayListMultimap<String, Doorbell> doorbellsByLockId;
    /**
     * The activity's main coordinator, set in onViewCreated and used as the anchor for each
     * snackbar this class shows.
     */
    public CoordinatorLayout coordinatorLayout;
    public HouseViewModel houseViewModel;
    public ManageEntryCodeViewModel manageEntryCodeViewModel;
    public ChooseSecurityAreaViewModel chooseSecurityAreaViewModel;
    public FragmentAccessControlBinding binding;

    @Inject
    public LockRepository lockRepository;

    @Inject
    public AlarmRepositoryImpl alarmRepository;
    /**
     * Owned by this fragment and shut down in onDestroy.
     */
    public final ManagedLockConnection lockConnection = new ManagedLockConnection();
    /**
     * Holds the credential fetch, the security-area lookups, the level-picker subscriptions of the
     * window, omni-hub and alarm rows, and the fingerprint and RFID activity results. onDestroy
     * disposes it, and an RxJava CompositeDisposable disposes at once anything added after that.
     */
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * The same instance is passed to observe in onViewCreated, and it forwards each house resource
     * to onHouseResource.
     */
    public final Observer<Resource<House>> houseObserver;
    /**
     * Makes onHouseResource register the entry-code view-model observers only once. They use the
     * fragment itself as lifecycle owner and stay until the fragment is destroyed. Registering
     * again on each house emission would add new observer objects and run every rule callback more
     * than once.
     */
    private boolean entryCodeObserversAdded = false;

    public AccessControlFragment() {
        super();
        houseObserver = this::onHouseResource;
    }


    /**
     * Opens the screen for an existing user, outside invite mode.
     */
    public static AccessControlFragment newInstance(User user, String houseId) {
        return newInstance(user, houseId, false);
    }

    /**
     * Outside invite mode only the user ID is stored, and onCreate loads the user from the
     * database. In invite mode the user info is parcelled too, and onCreate rebuilds the User from
     * it. Setting fragment.user here only matters until onCreate, which replaces it from these
     * arguments.
     */
    public static AccessControlFragment newInstance(User user, String houseId, boolean inviteMode) {
        AccessControlFragment fragment = new AccessControlFragment();
        Bundle args = new Bundle(DEFAULT_BUNDLE_CAPACITY);
        if (inviteMode) {
            args.putParcelable("extra.userinfo", user.toUserInfo());
        }
        args.putString("com.brabefen.user_extras_key", user.getUserID());
        args.putString("com.brabefen.house_extras_key", houseId);
        args.putBoolean("extra.invitemode", inviteMode);
        fragment.setArguments(args);
        fragment.user = user;
        return fragment;
    }

    /**
     * Merges the view model's credentials into credentialsByLock, publishes the merged map and
     * redraws every row. Before setupAdapter has run, only the merge and the publish happen.
     */
    private void onPinCodesLoaded(Map<Lock, List<Credential>> credentialsByLock) {
        this.credentialsByLock.putAll(credentialsByLock);
        pinChangeSubject.onNext(this.credentialsByLock);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only resources carrying data change state. Each one stores the house, copies the viewed
     * user's identity and rules from the house's locks, and reloads permissions. A loading
     * resource without data does nothing, and an error is logged even when data came with it.
     */
    private void onHouseResource(Resource<House> resource) {
        if (resource.data != null) {
            house = resource.data;

            // Only a hash of the house ID is logged.
            logger.debug("HouseResourceData={}", BrabeFenUtils.idLogHash(house.getHouseID()));

            syncUserFromLocks(user, house);
            loadPermissions();
            if (!entryCodeObserversAdded) {
                entryCodeObserversAdded = true;
                // These callbacks can arrive before setupAdapter has run, which is why each of
                // them checks adapter for null.
                manageEntryCodeViewModel.getPinCodes().observe(this, new CheckedLiveResult.LiveResultObserver<>(this::onPinCodesLoaded));
                manageEntryCodeViewModel.getLockRule().observe(this, this::onLockRuleChanged);
                manageEntryCodeViewModel.getWindowSystemRule().observe(this, this::onWindowSystemRuleChanged);
                manageEntryCodeViewModel.getAlarmHubRule().observe(this, this::onAlarmRuleChanged);
            }

        }

        if (resource.status == Status.ERROR) {
            logger.error(resource.message);
        }
    }

    /**
     * Builds the schedule text for a device's rule. Doorbells and other devices get an empty
     * string. A lock, window actuator system or alarm hub with no rule gets the default schedule
     * text, and an ALWAYS rule is formatted from a schedule built without a rule. Other rules are
     * rebuilt in the device's own time zone before formatting, and alarm hubs use the formatter
     * without times.
     */
    public final ResOrString getRuleDescription(AAEDevice device, @Nullable Rule rule, LocaleUtils.AugLocale augLocale) {
        DateTimeZone timeZone = null;
        if (device.isLock() || device.isWindowActuatorSystem() || device.isAlarmHub()) {
            if (rule != null) {
                if (device.isLock()) {
                    // Each device type supplies its own time zone. For locks,
                    // BrabeFenUtils.resolveTimezones picks it from the lock and the rule.
                    timeZone = BrabeFenUtils.resolveTimezones(device.getAsLock(), rule);
                } else if (device.isWindowActuatorSystem()) {
                    timeZone = device.getAsWindowActuatorSystem().getTimezone();
                } else if (device.isAlarmHub()) {
                    timeZone = device.getAsAlarmHub().getTimezoneData();
                }
                String dayUnit = getString(R.string.d_times);
                if (rule.getType() == Rule.Type.ALWAYS) {
                    return BrabeFenUtils.getRuleStringForSchedules(new EntryCodeSchedule(null), dayUnit);
                }
                // Example: a RECURRING rule with recurrence days on a window system is rebuilt as
                // Rule.create(start, end, days, zone) in the system's time zone. A RECURRING rule
                // whose days are null, or a one-time rule, takes the two-time form with the same
                // zone.
                Rule displayedRule = rule.getType() == Rule.Type.RECURRING && rule.getRecurrenceDays() != null ?
                        Rule.create(rule.getStartTime(), rule.getEndTime(), rule.getRecurrenceDays(),timeZone) : Rule.create(rule.getStartTime(), rule.getEndTime(),timeZone);

                EntryCodeSchedule schedule = new EntryCodeSchedule(displayedRule);
                if (device.isAlarmHub()) {
                    return BrabeFenUtils.getRuleStringForSchedulesWithoutTime(schedule, dayUnit);
                } else {
                    return BrabeFenUtils.getRuleStringForSchedules(schedule, dayUnit);
                }
            } else {
                return new ResOrString(R.string.access_2b_access_schedule_default);
            }
        }
        return new ResOrString("");
    }

    public List<Doorbell> getDoorbellsForLock(String lockId) {
        return doorbellsByLockId.get(lockId);
    }

    public boolean hasDoorbells(String lockId) {
        return doorbellsByLockId.containsKey(lockId);
    }

    /**
     * Requests that the given fragment be displayed.
     *
     * @param fragment The fragment to launch.
     */
    public final void showFragment(Fragment fragment) {
        displayFragmentSubject.onNext(fragment);
    }

    /**
     * Data source for what fragments to display (if any)
     *
     * @return A stream of fragments to be displayed.
     */
    public Flowable<Fragment> displayFragmentSignal() {
        // hide() wraps the processor so subscribers cannot cast it back and push fragments
        // themselves; the other signal methods below do the same for their processors.
        return displayFragmentSubject.hide();
    }

    /**
     * Data source for when the access level has changed (if at all).
     *
     * @return A stream of most recent device access levels.
     */
    public Flowable<Map<AAEDevice, AccessLevel>> accessLevelTypeSignal() {
        return accessLevelSubject.hide();
    }

    /**
     * Data source for when the access rule has changed (if at all).
     *
     * @return A stream of most recent device rules.
     */
    public Flowable<Map<AAEDevice, Rule>> accessRuleSignal() {
        return ruleSubject.hide();
    }

    /**
     * Data source for when the access security areas has changed (if at all).
     *
     * @return A stream of most recent security areas.
     */
    public Flowable<Map<AAEDevice, SecurityArea>> accessSecurityAreaSignal() {
        return securityAreaSubject.hide();
    }

    /**
     * Data source for when the entry codes have changed.
     *
     * @return A stream of user entry codes for all locks containing one.
     */
    public Flowable<Map<Lock, List<Credential>>> pinChangeSignal() {
        return pinChangeSubject.hide();
    }

    /**
     * Stores the credential for the lock, replacing an existing credential of the same type.
     */
    public final void addCredentialForLock(Lock lock, Credential credential) {
        // Only the first credential of the same type is removed, and the new one is appended, so
        // the order can change. Example: [PIN a, RF b] plus PIN c becomes [RF b, PIN c]; adding
        // FACE d to that gives [RF b, PIN c, FACE d].
        List<Credential> existingCredentials = credentialsByLock.get(lock);
        if (existingCredentials != null) {
            Credential existingCred = null;
            for (Credential cred : existingCredentials) {
                if (cred.getType() == credential.getType()) {
                    existingCred = cred;
                    break;
                }
            }
            if (existingCred != null) existingCredentials.remove(existingCred);
            existingCredentials.add(credential);
        } else {
            // Wrapped in an ArrayList so that the stored list can take later removals and
            // additions, whatever kind of list the factory returns.
            List<Credential> credentialList = new ArrayList<>(CredentialListFactory.create(credential));
            credentialsByLock.put(lock, credentialList);
        }
    }

    /**
     * Runs after each credential load or failure and builds a new adapter each time. The divider
     * is added only when the list has none, because the RecyclerView keeps its decorations across
     * calls and each addition would stack another divider.
     */
    public final void setupAdapter() {
        // The remove-user row is shown only when the current user views themselves outside invite mode
        // and is not the house owner.
        boolean showAutoDeleteButton =  !inviteMode
                && user.equals(User.currentUser())
                && !house.isCalculatedOwner(User.currentUser());
        // The flag becomes the adapter's readOnly field; when it is true, getItemCount adds one
        // row after the devices for removing the user.
        adapter = new AccessDeviceAdapter(showAutoDeleteButton);
        if (binding.accessControlLockList.getItemDecorationCount() == 0) {
            binding.accessControlLockList.addItemDecoration(LunaThemed.INSTANCE.newListItemDivider(requireContext(), null, null, 5));
        }
        binding.accessControlLockList.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.accessControlLockList.setAdapter(adapter);
    }

    /**
     * Query internal maps and fill up with device info for the given user.
     */
    public final void computeAccessLevels() {
        // avoid recomputing when already filled
        if (!accessLevels.isEmpty()) {
            return;
        }

        // Walks masterList in order. Locks, window systems and alarm hubs with stored credentials
        // also get entries in displayRules and scheduledRules; doorbells, and alarm hubs without
        // stored credentials, get only a level.
        for (int i = 0, len = masterList.size(); i < len; i++) {
            AAEDevice device = masterList.get(i);
            // The first matching test wins. Example: a lock owner who also appears in
            // pinUsersByLock gets OWNER, because ownership and guest status are tested first. The
            // credential-only tests run in the order PIN, inside-door PIN, RFID, fingerprint, and
            // inviteMode is consulted only after all of them fail.
            if (device.isLock()) {
                Lock lock = device.getAsLock();
                if (user.isOwnerForLock(lock)) {
                    accessLevels.put(device, AccessLevel.OWNER);
                } else if (user.isGuestForLock(lock)) {
                    accessLevels.put(device, AccessLevel.GUEST);

                } else if (user.isCredentialsOnlyForLock(lock, pinUsersByLock.getOrDefault(lock, Collections.emptyList()))) {
                    // User has access to lock only through PIN credentials.
                    accessLevels.put(device, AccessLevel.PIN_ONLY);

                } else if (user.isCredentialsOnlyForLock(lock, insideDoorPinUsersByLock.getOrDefault(lock, Collections.emptyList()))) {
                    // User has access to lock only through inside-door PIN credentials.
                    accessLevels.put(device, AccessLevel.INSIDE_DOOR_PIN_ONLY);

                } else if (user.isCredentialsOnlyForLock(lock, rfidUsersByLock.getOrDefault(lock, Collections.emptyList()))) {
                    // User has access to lock only through RFID credentials.
                    accessLevels.put(device, AccessLevel.RFID_ONLY);

                } else if (user.isCredentialsOnlyForLock(lock, fingerprintUsersByLock.getOrDefault(lock, Collections.emptyList()))) {
                    // User has access to lock only through fingerprint credentials.
                    accessLevels.put(device, AccessLevel.FINGERPRINT_ONLY);

                } else if (inviteMode) {
                    // In invite mode, default to GUEST.
                    accessLevels.put(device, AccessLevel.GUEST);
                } else if (user.isInvitedToLock(lock)) {
                    // Invited users are guests for guest invitations, owners otherwise.
                    Invitation invitation = lock.getInvitation(user);
                    // Example: an invitation whose type equals the GUEST level string gives GUEST;
                    // a missing invitation, or any other type, gives OWNER.
                    if (invitation != null && invitation.type.equals(UserAccessLevel.GUEST.getLevel())) {
                        accessLevels.put(device, AccessLevel.GUEST);
                    } else {
                        accessLevels.put(device, AccessLevel.OWNER);
                    }
                } else {
                    // User is neither owner nor guest for the lock.
                    accessLevels.put(device, AccessLevel.NONE);
                }

                AccessLevel level = accessLevels.get(device);

                if (level == null) {
                    continue;
                }

                // For each lock, the viewed user's PIN and inside-door PIN go into
                // credentialsByLock through copyCredential and addCredentialForLock, replacing any
                // stored credential of the same type. The PIN rows and later schedule rewrites
                // then find them there.
                Credential pinCredential = pinCredentialsByLock.get(lock);
                Credential insideDoorCredential = insideDoorCredentialsByLock.get(lock);
                if (pinCredential != null) {

                    addCredentialForLock(lock, Credential.Companion.copyCredential(pinCredential));
                }
                if (insideDoorCredential != null) {
                    addCredentialForLock(lock, Credential.Companion.copyCredential(insideDoorCredential));
                }

                // Credential-only levels take their rule from that credential's schedule in the
                // lock's time zone and store it in both maps. If the level is PIN_ONLY or
                // INSIDE_DOOR_PIN_ONLY but the matching credential is null, none of the later
                // level tests match either, and the last branch uses the lock's own rules for the
                // user.
                if (level == AccessLevel.PIN_ONLY && pinCredential != null) {
                    Rule ruleToGivePinOnlyUser = pinCredential.getSchedule().toRule(lock.getLockTimezone());
                    displayRules.put(lock, ruleToGivePinOnlyUser);
                    scheduledRules.put(lock, ruleToGivePinOnlyUser);
                } else if (level == AccessLevel.INSIDE_DOOR_PIN_ONLY && insideDoorCredential != null) {
                    Rule ruleToGivePinOnlyUser = insideDoorCredential.getSchedule().toRule(lock.getLockTimezone());
                    displayRules.put(lock, ruleToGivePinOnlyUser);
                    scheduledRules.put(lock, ruleToGivePinOnlyUser);

                } else if (level == AccessLevel.RFID_ONLY) {
                    // The RFID rule comes from the viewed user's RFID credential. When that
                    // credential carries no schedule, both maps get a null entry under the device,
                    // which shows as the default schedule.
                    Credential rfidCredential = rfidCredentialsByLock.getOrDefault(lock,null);
                    if (rfidCredential.getSchedule() != null) {
                        Rule ruleToGivePinOnlyUser = rfidCredential.getSchedule().toRule(lock.getLockTimezone());
                        displayRules.put(lock, ruleToGivePinOnlyUser);
                        scheduledRules.put(lock, ruleToGivePinOnlyUser);
                    } else {
                        displayRules.put(device, null);
                        scheduledRules.put(device, null);
                    }
                } else if (level == AccessLevel.FINGERPRINT_ONLY) {

                    EntryCodeSchedule fingerprintSchedule = null;

                    // Only the first fingerprint credential's schedule is used. Example: with two
                    // fingerprints whose schedules differ, the rule comes from the one at index 0.
                    // An empty or missing list leaves the schedule null, and both maps get null.
                    List<Credential> fingerprintCredentials = fingerprintCredentialsByLock.getOrDefault(lock, null);
                    if (fingerprintCredentials != null &&!fingerprintCredentials.isEmpty()) {
                        fingerprintSchedule = fingerprintCredentials.get(0).getSchedule();
                    }

                    if (fingerprintSchedule != null) {
                        Rule ruleToGivePinOnlyUser = fingerprintSchedule.toRule(lock.getLockTimezone());
                        displayRules.put(lock, ruleToGivePinOnlyUser);
                        scheduledRules.put(lock, ruleToGivePinOnlyUser);

                    } else {
                        displayRules.put(device, null);
                        scheduledRules.put(device, null);
                    }
                } else if (level == AccessLevel.PALM_ONLY) {

                    EntryCodeSchedule palmSchedule = null;

                    // Same rule as for fingerprints, using the first palm credential's schedule.
                    List<Credential> palmCredentials = palmCredentialsByLock.getOrDefault(lock, null);
                    if (palmCredentials != null && !palmCredentials.isEmpty()) {
                        palmSchedule = palmCredentials.get(0).getSchedule();
                    }

                    if (palmSchedule != null) {
                        Rule rulesToPalmOnlyUser = palmSchedule.toRule(lock.getLockTimezone());
                        displayRules.put(lock, rulesToPalmOnlyUser);
                        scheduledRules.put(lock, rulesToPalmOnlyUser);

                    } else {
                        displayRules.put(device, null);
                        scheduledRules.put(device, null);
                    }
                } else {
                    // Owner, guest, invited and NONE levels use the first of the lock's rules for
                    // the user, or null when there are none. A null value is still stored, so
                    // after this loop containsKey is true in both maps for each lock.
                    List<Rule> rules = lock.getRulesForUser(user);

                    if (rules != null && !rules.isEmpty()) {
                        displayRules.put(device, rules.get(0));
                        scheduledRules.put(device, rules.get(0));
                    } else {
                        displayRules.put(device, null);
                        scheduledRules.put(device, null);
                    }

                }

            } else if (device.isWindowActuatorSystem()) {

                // For systems that support an omni hub, invite mode defaults to OWNER; for the
                // others it defaults to GUEST. Example: in invite mode, a user who is neither
                // owner nor guest gets OWNER on an omni-hub system and GUEST on a plain one;
                // outside invite mode both give NONE.
                WindowActuatorSystem wa = device.getAsWindowActuatorSystem();
                if (wa.supportOmniHub()) {
                    if (wa.hasOwner(user)) {
                        accessLevels.put(device, AccessLevel.OWNER);
                    } else if (wa.hasGuest(user)) {
                        accessLevels.put(device, AccessLevel.GUEST);
                    } else if (inviteMode){
                        accessLevels.put(device, AccessLevel.OWNER);
                    } else {
                        accessLevels.put(device, AccessLevel.NONE);
                    }
                } else {
                    if (wa.hasOwner(user)) {
                        accessLevels.put(device, AccessLevel.OWNER);
                    } else if (wa.hasGuest(user) || inviteMode) {
                        accessLevels.put(device, AccessLevel.GUEST);
                    } else {
                        accessLevels.put(device, AccessLevel.NONE);
                    }

                }
                // Emitted inside the loop, so a subscriber may receive the map while later devices
                // have no entry yet; it is the same map, which keeps filling.
                accessLevelSubject.onNext(accessLevels);

                List<Rule> rules = wa.getRulesForUser(user);
                if(!rules.isEmpty()) {
                    displayRules.put(device, rules.get(0));
                    scheduledRules.put(device, rules.get(0));
                } else {
                    displayRules.put(device, null);
                    scheduledRules.put(device, null);
                }


            } else if (device.isAlarmHub()) {

                // Alarm hub levels come from the credentials stored locally for this hub and user:
                // none gives NONE, a superuser gets OWNER and a guest gets GUEST. A credential
                // that is neither leaves the hub with no level, which makes
                // AlarmHubViewHolder.bind stop early. A user without an ID gets GUEST and a null
                // rule.
                if (user.getUserID() != null) {
                    CredentialsResponse credentialsResponse = alarmRepository.getAlarmUserCredentialsFromDb(device.getAsAlarmHub().getAlarmId(), user.getUserID());
                    if (credentialsResponse == null) {
                        accessLevels.put(device, AccessLevel.NONE);
                    } else {
                        // get access schedule
                        AlarmAccessSchedule accessSchedule = alarmRepository.getAlarmUserAccessScheduleFromDb(credentialsResponse.getCredentialId());

                        if (credentialsResponse.isSuperuser()) {
                            // Superuser has owner access.
                            accessLevels.put(device, AccessLevel.OWNER);
                        }else if(credentialsResponse.isGuest()) {
                            accessLevels.put(device, AccessLevel.GUEST);
                        }

                        //security Area
                        if (credentialsResponse.getAreaArm().isEmpty()){

                            // An empty area-arm list clears the shared selection, and so does a
                            // first entry of ALL_AREAS below; any other first entry is looked up
                            // by area ID. The view model holds a single selection, so each hub
                            // handled here overwrites the selection left by the one before it.
                            chooseSecurityAreaViewModel.setSelectedSecurityArea(null);

                        }else if (!credentialsResponse.getAreaArm().isEmpty() && !credentialsResponse.getAreaArm().get(0).equals("ALL_AREAS")) {

                            // The hub's areas are fetched off the main thread. When they arrive,
                            // the hub area whose ID equals the first entry is selected and the rows
                            // are drawn again. With no match, the selection is left as it was.
                            compositeDisposable.add(alarmRepository.getAlarmHubSecurityAreasRx(device.getID())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(securityAreawithAlarmID -> {
                                        if (!securityAreawithAlarmID.isEmpty()) {
                                            for (int j = 0; j < securityAreawithAlarmID.size(); j++) {
                                                if (credentialsResponse.getAreaArm().get(0).equals(securityAreawithAlarmID.get(j).getAreaId())) {

                                                    chooseSecurityAreaViewModel.setSelectedSecurityArea(securityAreawithAlarmID.get(j));
                                                }
                                            }
                                        }
                                        adapter.notifyDataSetChanged();
                                    }));

                        } else {
                            chooseSecurityAreaViewModel.setSelectedSecurityArea(null);
                        }


                        // A schedule of type ALWAYS is stored as a null rule, which shows as the
                        // default text. Any other schedule is parsed in the hub's time zone. A hub
                        // with credentials but no stored schedule also gets null.
                        if (accessSchedule != null) {
                            if (accessSchedule.getAccessType().equals(AlarmAccessSchedule.AccessRule.ALWAYS.getValue())) {
                                displayRules.put(device, null);
                                scheduledRules.put(device, null);
                            } else {
                                Rule parsedRule = Rule.parse(accessSchedule.getAsScheduleRule(),device.getAsAlarmHub().getTimezoneData(),"AlarmRule");
                                displayRules.put(device, parsedRule);
                                scheduledRules.put(device, parsedRule);
                            }
                        }else {
                            displayRules.put(device, null);
                            scheduledRules.put(device, null);
                        }
                    }
                } else {
                    accessLevels.put(device, AccessLevel.GUEST);
                    displayRules.put(device, null);
                    scheduledRules.put(device, null);
                }

            } else if (device.isDoorbell()) {

                // Doorbells get only a level here. LockViewHolder.bind later overwrites the levels
                // of doorbells paired with a lock, based on that lock's level.
                Doorbell doorbell = device.getAsDoorbell();
                if (doorbell.isOwnerOrInvited(user)) {
                    accessLevels.put(device, AccessLevel.OWNER);
                } else {
                    accessLevels.put(device, AccessLevel.NONE);
                }
            } else {
                logger.error("Access control: unrecognized device type");
            }
        }
    }

    /**
     * Filter predicate for the credential fetch; the throws clause fits RxJava's Predicate
     * interface.
     */
    public static boolean isLockDevice(AAEDevice device) throws Exception {
        return device instanceof Lock;
    }

    /**
     * Replaces the credential's schedule with one built from the rule. onLockRuleChanged calls it
     * for each credential of a lock, with whatever rule arrived, null included.
     */
    public static void applyRuleToCredential(Rule rule, Credential credential) {
        credential.setSchedule(new EntryCodeSchedule(rule));
    }

    /**
     * Rebuilds the device lists for the current house and user, allocates the shared maps on the
     * first call, clears the per-type credential maps and fetches each lock's credentials. The
     * rows are drawn from onCredentialsLoaded or onCredentialsError, or right away when there are
     * no locks. With no house yet, all lists are empty.
     */
    @SuppressWarnings("unchecked")
    public final void loadPermissions() {
        List<Doorbell> doorbells = null;
        List<WindowActuatorSystem> omniHubs = null;
        List<AlarmHub> alarmHubs = null;

        List<Lock> locks = null;
        if (house != null) {
            if (user != null) {
                // Doorbells are listed in invite mode, or when the user is not credential-only for
                // this house; without a user, none are listed.
                if (inviteMode || !user.isCredentialOnlyForHouse(house)) {
                    doorbells = house.houseDoorbells();
                }

            }

            house.refreshLockInfo();
            // Invite mode uses the house's ownedLocks, ownedWaSystems and ownedAlarmHubs lists;
            // otherwise all of the house's locks, window systems and alarms are listed.
            if (inviteMode) {
                locks = house.ownedLocks();
                omniHubs =house.ownedWaSystems();
                alarmHubs = house.ownedAlarmHubs();
            } else {
                locks = house.houseLocks();
                omniHubs = house.houseWaSystems();
                alarmHubs = house.houseAlarms();
            }
        }
        // Missing lists become empty so that the helper and the capacity hints below receive
        // non-null lists.
        if (locks == null) {
            locks = Collections.emptyList();
        }
        if (doorbells == null) {
            doorbells = new ArrayList<>();
        }

        if (omniHubs==null){
            omniHubs = new ArrayList<>();
        }
        if(alarmHubs==null){
            alarmHubs = new ArrayList<>();
        }

        AccessManagementHelper helper = BrabeFenUtils.createPermissionsManagementLists(locks, doorbells, omniHubs, alarmHubs,true);
        masterList = helper.getMasterList();
        displayList = helper.getDisplayList();
        doorbellsByLockId = helper.getPairedDoorbellMap();

        // The capacities are only starting sizes; the rule maps also hold window systems and alarm
        // hubs and grow as needed. Allocating only while accessLevels is null keeps these maps,
        // and the edits in them, across later house emissions.
        if (accessLevels == null) {
            accessLevels = new HashMap<>(masterList.size());
            displayRules = new HashMap<>(locks.size());
            scheduledRules = new HashMap<>(locks.size());
            securityAreas = new HashMap<>(alarmHubs.size());
        }

        // Without locks, show the screen right away
        if (locks.isEmpty()) {
            // Without locks, the fetch below still runs over an empty stream: toList emits an
            // empty list, so onCredentialsLoaded calls computeAccessLevels, setupAdapter and
            // notifyDataSetChanged a second time, replacing the adapter built here.
            computeAccessLevels();
            setupAdapter();
            adapter.notifyDataSetChanged();

        }

        // Fetch the credentials of every lock
        clearDerivedMaps();
        // flatMapSingle subscribes to all the locks' credential requests together, and toList
        // waits for all of them, so the rows are built once, after the last reply. One failed
        // request sends the whole chain to onCredentialsError, keeping whatever locks were sorted
        // before it. Subscription starts on the io scheduler, and sortCredentials runs on the
        // thread each request emits on.
        compositeDisposable.add(Observable.fromIterable(masterList)
                .filter(AccessControlFragment::isLockDevice)
                .cast(Lock.class)
                .flatMapSingle(this::fetchCredentials)
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCredentialsLoaded,
                        this::onCredentialsError)
        );
    }

    public final void clearDerivedMaps() {
        pinUsersByLock.clear();
        insideDoorPinUsersByLock.clear();
        rfidUsersByLock.clear();
        fingerprintUsersByLock.clear();

        pinCredentialsByLock.clear();
        insideDoorCredentialsByLock.clear();
        rfidCredentialsByLock.clear();
        fingerprintCredentialsByLock.clear();

        faceCredentialsByLock.clear();
        palmCredentialsByLock.clear();
        associatedPinCredentialsByLock.clear();
    }

    /**
     * Runs once per lock inside the fetch, possibly off the main thread. It returns the list
     * unchanged so that toList has something to collect; the results that matter live in the maps
     * it fills.
     */
    public final List<Credential> sortCredentials(Lock lock, List<Credential> credentialList) throws Exception {
        // Group the lock's credentials by type, and pick the viewed user's credentials
        pinUsersByLock.put(lock, lock.getEntryCodeOnlyEntryCodeUsersByType(CredentialType.PIN, credentialList));
        insideDoorPinUsersByLock.put(lock, lock.getEntryCodeOnlyEntryCodeUsersByType(CredentialType.INSIDE_DOOR_PIN, credentialList));
        rfidUsersByLock.put(lock, lock.getEntryCodeOnlyEntryCodeUsersByType(CredentialType.RF, credentialList));
        fingerprintUsersByLock.put(lock, lock.getEntryCodeOnlyEntryCodeUsersByType(CredentialType.FINGER, credentialList));

        pinCredentialsByLock.put(lock, user.getCredentialByType(CredentialType.PIN, credentialList));
        insideDoorCredentialsByLock.put(lock, user.getCredentialByType(CredentialType.INSIDE_DOOR_PIN, credentialList));
        rfidCredentialsByLock.put(lock, user.getCredentialByType(CredentialType.RF, credentialList));
        fingerprintCredentialsByLock.put(lock, user.getCredentialListByType(CredentialType.FINGER, credentialList));
        faceCredentialsByLock.put(lock, user.getCredentialByType(CredentialType.FACE, credentialList));
        palmCredentialsByLock.put(lock, user.getCredentialListByType(CredentialType.PALM, credentialList));
        associatedPinCredentialsByLock.put(lock, user.getCredentialByType(CredentialType.ASSOCIATED_PIN, credentialList));

        return credentialList;
    }

    /**
     * The collected lists are ignored because sortCredentials has already put everything into the
     * maps.
     */
    public final void onCredentialsLoaded(List<List<Credential>> ignored) throws Exception {
        logger.debug("lock get credentials success");
        computeAccessLevels();
        setupAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Locks whose requests were sorted before the failure keep their data in the per-type maps;
     * the maps of the others stay empty.
     */
    public final void onCredentialsError(Throwable t) throws Exception {
        logger.error("lock get credentials error:{}", t.toString());
        // Show the screen without the credential info.
        computeAccessLevels();
        setupAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps each lock's credential request through sortCredentials, so that each list is filed
     * under its own lock.
     */
    public final SingleSource<List<Credential>> fetchCredentials(Lock lock) throws Exception {
        return lock.getAllCredentials().map(list -> {
                return sortCredentials(lock, list);
        });
    }

    /**
     * Updates the in-memory user and the header after the server accepts the new name; the
     * response body is not read.
     */
    public final void onUserNameChanged(final String firstName, final String lastName, JsonObject jsonObject) throws Exception {
        user.setFirstName(firstName);
        user.setLastName(lastName);
        binding.accessControlUserName.setText(user.fullName());
    }

    public static void onUserNameError(Throwable t) throws Exception {
        logger.error("Error changing user name", t);
    }

    /**
     * Opens the rename dialog only for users without full access. Every lock must be NONE,
     * PIN_ONLY, RFID_ONLY or FINGERPRINT_ONLY, and no doorbell may list the user as owner or
     * invited; INSIDE_DOOR_PIN_ONLY also blocks, while window systems and alarm hubs are not
     * checked. Example: levels [NONE, PIN_ONLY] pass and the first lock is sent; [PIN_ONLY, GUEST]
     * stop at the second lock.
     */
    public void onUserNameClicked() {
        AAEDevice aaeDevice = null;

        if (masterList == null) {
            logger.warn("masterList not yet initialized");
            return;
        }

        for (int i = 0, len = masterList.size(); i < len; i++) {
            AAEDevice deviceToCheck = masterList.get(i);
            if (deviceToCheck.isLock()) {
                // Name change is only allowed for users without owner/guest access
                AccessLevel accessLevel = accessLevels.get(deviceToCheck);
                if (accessLevel == AccessLevel.NONE ||
                        accessLevel == AccessLevel.PIN_ONLY ||
                        accessLevel == AccessLevel.RFID_ONLY ||
                        accessLevel == AccessLevel.FINGERPRINT_ONLY) {
                    if (aaeDevice == null) aaeDevice = deviceToCheck;
                } else {
                    logger.debug("User is not pin-only, cannot change their name");
                    return;
                }
            } else if (deviceToCheck.isDoorbell()) {
                if (deviceToCheck.getAsDoorbell().isOwnerOrInvited(user)) {
                    logger.debug("User has non-PIN devices - cannot change their name");
                    return;
                }
            }
        }

        // With no lock in the list, the rename is sent with a null lock.
        final Lock lock = aaeDevice != null ? aaeDevice.getAsLock() : null;

        new MaterialDialog.Builder(requireActivity())
                .title(R.string.guest_list_guest_name_title)
                .customView(R.layout.dialog_fragment_guest_name_change, false)
                .positiveText(R.string.generic_save)
                .backgroundColor(Color.WHITE)
                .negativeText(R.string.generic_cancel)
                .onPositive((dialog, which) -> saveUserName(lock, dialog, which))
                .build().show();
    }

    /**
     * Reads both fields from the dialog's custom view. If either field is empty, an error snackbar
     * is shown while the fragment is attached, and nothing is sent. Otherwise the rename request
     * runs, and its result is observed on the main thread and tied to this fragment by
     * autoDispose.
     */
    public final void saveUserName(Lock lock, MaterialDialog dialog, DialogAction which) {
        View view = dialog.getCustomView();
        EditText firstNameEdit = view.findViewById(R.id.dialog_edit_text_guest_first_name);
        EditText lastNameEdit = view.findViewById(R.id.dialog_edit_text_guest_last_name);

        final String firstName = firstNameEdit.getText().toString();
        final String lastName = lastNameEdit.getText().toString();

        logger.debug("User wants to change the name");
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            if (!BrabeFenUtils.isFragmentDetached(this)) {
                Lunabar.with(coordinatorLayout)
                        .message(R.string.guest_list_invitation_name_error)
                        .duration(Snackbar.LENGTH_LONG)
                        .show();
            }
            return;
        }

        BrabeFenAPIClient.setUnverifiedUserName(user, firstName, lastName, lock)
                .observeOn(AndroidSchedulers.mainThread())
                .as(Rx.autoDispose(this))
                .subscribe(jsonObject -> onUserNameChanged(firstName, lastName, jsonObject), AccessControlFragment::onUserNameError);
    }

    /**
     * The arguments are required: without them, the fields keep whatever newInstance set. A
     * missing house ID is only logged, and the house view model in onViewCreated is then created
     * with a null ID.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new TrackAndroidPage(this, SendInvitationPageEvents.AppAccessSendInvitationPage.INSTANCE, SendInvitationPageEvents.AppAccessSendInvitationPageDuration::new);

        Bundle args = getArguments();
        if (args == null) {
            logger.error("Missing arguments for Access Control fragment");
            return;
        }

        inviteMode = args.getBoolean("extra.invitemode");
        if (inviteMode) {
            // Invite mode rebuilds the user from the parcelled info, since only that path stores
            // it; otherwise the user is read from the database by ID.
            user = new User((User.UserInfo) args.getParcelable("extra.userinfo"));
        } else {
            user = User.getFromDB(args.getString("com.brabefen.user_extras_key"));
        }

        houseId = args.getString("com.brabefen.house_extras_key", null);
        if (houseId == null) {
            logger.error("Missing house ID for Guest List fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Outside invite mode, a saved user ID replaces the user set up in onCreate, loading it
        // from the database.
        if (!inviteMode && savedInstanceState != null && savedInstanceState.containsKey("com.brabefen.user_extras_key")) {
            user = User.getFromDB(savedInstanceState.getString("com.brabefen.user_extras_key"));
        }
        binding  = FragmentAccessControlBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        // This runs when the fragment is destroyed, not its view, so subscriptions in
        // compositeDisposable, including those made by rows, last until here.
        lockConnection.shutdownNow();
        compositeDisposable.dispose();
        super.onDestroy();
    }

    /**
     * Stores the house ID of the first lock, doorbell or window system in masterList, skipping
     * alarm hubs. It also stores the viewed user's ID, which onCreateView reads back outside
     * invite mode.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        if (masterList != null && !masterList.isEmpty()) {
            for (int count = 0, len = masterList.size(); count < len; count++) {
                AAEDevice device = masterList.get(count);
                if (device.isLock()) {
                    outState.putString("com.brabefen.house_extras_key", device.getAsLock().getHouseID());
                    break;
                } else if (device.isDoorbell()) {
                    outState.putString("com.brabefen.house_extras_key", device.getAsDoorbell().getHouseID());
                    break;
                } else if (device.isWindowActuatorSystem()) {
                    outState.putString("com.brabefen.house_extras_key", device.getAsWindowActuatorSystem().getHouseId());
                    break;
                }
            }
        }

        outState.putString("com.brabefen.user_extras_key", user.getUserID());
        super.onSaveInstanceState(outState);
    }

    /**
     * Gets the house view model from the activity's store, created through the Hilt creation
     * callback so that its factory receives houseId; onCreate must have set houseId by now.
     * LiveData delivers to this observer only once the view lifecycle is started, so the two view
     * models fetched below are in place before onHouseResource first runs.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coordinatorLayout = requireActivity().findViewById(R.id.main_coordinator);
        houseViewModel = new ViewModelProvider(requireActivity().getViewModelStore(),
                requireActivity().getDefaultViewModelProviderFactory(),
                HiltViewModelExtensions.withCreationCallback(requireActivity().getDefaultViewModelCreationExtras(),
                        (HouseViewModelFactory factory) -> createHouseViewModel(factory))
        ).get(HouseViewModel.class);


        houseViewModel.getHouseLiveData().observe(getViewLifecycleOwner(), houseObserver);


        // Both view models are scoped to the activity, so other fragments of that activity share
        // the same rule and security-area state.
        manageEntryCodeViewModel = new ViewModelProvider(requireActivity()).get(ManageEntryCodeViewModel.class);
        chooseSecurityAreaViewModel = new ViewModelProvider(requireActivity()).get(ChooseSecurityAreaViewModel.class);


        // The thumbnail is loaded, circle-cropped with a crossfade, only when the user has a
        // picture URL.
        if (user.getPictureUrl() != null) {
            Glide.with(this)
                    .load(user.getThumbnailUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .transition(new DrawableTransitionOptions().crossFade())
                    .into(binding.accessControlUserIcon);
        }
        binding.accessControlUserPhone.setText(user.getInternationalFormattedPhoneNumber());
        binding.accessControlUserName.setText(user.fullName());
        binding.accessControlUserName.setOnClickListener(this::onUserNameTextClick);
    }

    /**
     * Handles a lock rule from the entry-code view model. The rule goes into displayRules and is
     * published. On locks with RTC or with access schedules allowed, each stored credential of
     * that lock takes the rule as its schedule before credentialsByLock is published. The row is
     * then redrawn and the keep-schedule question may be asked.
     */
    public final void onLockRuleChanged(Pair<Lock, Rule> lockRulePair) {
        final Lock lock = lockRulePair.first;
        final Rule rule = lockRulePair.second;

        displayRules.put(lock, rule);
        logger.debug("User has selected to give access with rule");
        ruleSubject.onNext(displayRules);
        if (lock.supportsRTC() || lock.isAccessScheduleAllowed()) {
            if(credentialsByLock.containsKey(lock)){
                List<Credential> credentials = credentialsByLock.get(lock);
                if(credentials != null){
                    credentials.forEach(credential -> applyRuleToCredential(rule, credential));
                }
                pinChangeSubject.onNext(credentialsByLock);
            }
        }
        if (adapter != null) {
            // indexOf finds the lock's position in displayList. The dialog appears only under the
            // conditions checked in showRemoveRuleDialog.
            adapter.notifyItemChanged(displayList.indexOf(lock));
            adapter.showRemoveRuleDialog(lock);
        } else {
            logger.error("adapter was null in observing entryCodeViewModel.getLockRule() ");
        }
    }

    /**
     * Same as onLockRuleChanged, for window systems, without touching credentials or asking about
     * the schedule.
     */
    public final void onWindowSystemRuleChanged(Pair<WindowActuatorSystem, Rule> waSystemRulePair) {
        final WindowActuatorSystem windowActuatorSystem = waSystemRulePair.first;
        final Rule rule = waSystemRulePair.second;

        displayRules.put(windowActuatorSystem, rule);
        logger.debug("User has selected to give access with rule");
        ruleSubject.onNext(displayRules);
        if (adapter != null) {
            adapter.notifyItemChanged(displayList.indexOf(windowActuatorSystem));
        }
    }

    /**
     * Alarm hubs also store the area currently selected in the shared view model. securityAreas
     * changes only here, when a rule arrives, and both maps are then published.
     */
    public final void onAlarmRuleChanged(Pair<AlarmHub, Rule> alarmHubRulePair) {
        final AlarmHub alarmHub = alarmHubRulePair.first;
        final Rule rule = alarmHubRulePair.second;

        displayRules.put(alarmHub, rule);
        securityAreas.put(alarmHub,chooseSecurityAreaViewModel.getSelectedSecurityArea());
        logger.debug("User has selected to give access with rule");
        ruleSubject.onNext(displayRules);
        if (adapter != null) {
            adapter.notifyItemChanged(displayList.indexOf(alarmHub));
        }
        securityAreaSubject.onNext(securityAreas);
    }

    /**
     * Called by the Hilt creation callback in onViewCreated to build the house view model for
     * houseId.
     */
    public final ViewModel createHouseViewModel(HouseViewModelFactory factory) {
        return factory.create(houseId);
    }

    public final void onUserNameTextClick(View v) {
        onUserNameClicked();
    }

    /**
     * Finds the viewed user among the users of the house's locks by ID, copies that entry's
     * identity, adds its rules, and stops at the first match, so rules held on other locks are not
     * added here. TextUtils.equals treats two null IDs as equal, so a user without an ID matches
     * the first lock user without one.
     */
    public final void syncUserFromLocks(User user, House house) {
        for (Lock lock : house.houseLocks()) {
            for (User u : lock.getAllUsers()) {
                if (TextUtils.equals(user.getUserID(), u.getUserID())) {
                    user.updateIdentityInfo(u);
                    // inject rules into user from locks
                    user.addRules(u.getRules());
                    logger.debug("User Rules Updated");
                    return;
                }
            }
        }
    }

    /**
     * Rows come from displayList. Each view type is the layout resource ID of its row, which
     * onCreateViewHolder inflates directly.
     */
    public class AccessDeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {

        /**
         * When true, one extra remove-user row follows the devices; setupAdapter passes its
         * showAutoDeleteButton flag in here.
         */
        public final boolean readOnly;

        public AccessDeviceAdapter(boolean showAutoDeleteButton) {
            this.readOnly = showAutoDeleteButton;
        }

        /**
         * For a guest on a lock without RTC that has a PIN or inside-door PIN, asks whether to keep the schedule.
         */
        public void showRemoveRuleDialog(@NonNull AAEDevice device) {
            AccessLevel level = accessLevels.get(device);
            if (level == null) {
                return;
            }
            if (device.isLock() &&
                    level == AccessLevel.GUEST &&
                    !device.getAsLock().supportsRTC() &&
                    displayRules.get(device) != null &&  hasCredentials(device)) {
                // Example: a RECURRING display rule gives 1, and the negative button names the
                // recurring type; a one-time or other rule gives 0 and names the one-time type.
                int scheduleType = (!displayRules.containsKey(device) ||
                        displayRules.get(device).getType() != Rule.Type.RECURRING) ? 0 : 1;
                final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                        .title(R.string.access_4_are_you_sure_title)
                        .content(R.string.access_4_auto_delete_key_question)
                        .stackingBehavior(StackingBehavior.ALWAYS)
                        .btnStackedGravity(GravityEnum.START)
                        .positiveText(R.string.access_4_keep)
                        .negativeText(getString(R.string.access_4_change_to_always, scheduleType != 0 ? getString(R.string.recurring_type) : getString(R.string.one_time_type)))
                        .neutralText(R.string.generic_cancel)
                        .onPositive((dialog1, which) -> removeDeviceRule(device, dialog1, which))
                        .build();

                // runOnUiThread puts the show on the main thread. onAccessFlowComplete reaches
                // this method from doOnComplete, which sits before observeOn in its chain. The
                // positive button's handler is removeDeviceRule; the other two buttons have no
                // handler set here.
                BrabeFenUtils.runOnUiThread(getActivity(), dialog::show);
            }
        }

        /**
         * Takes the lock view of the device and checks the viewed user's PIN and inside-door PIN
         * maps.
         */
        public final boolean hasCredentials(AAEDevice device) {
            Lock lock = device.getAsLock();
            return pinCredentialsByLock.get(lock) != null || insideDoorCredentialsByLock.get(lock) != null;
        }

        /**
         * Drops only the display rule and redraws all rows. scheduledRules keeps its rule, so for
         * a lock that had one the two maps now differ, which the register-click handlers treat as
         * an unsaved schedule change.
         */
        public final void removeDeviceRule(AAEDevice device, MaterialDialog dialog, DialogAction which) {
            displayRules.remove(device);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, @LayoutRes int viewType) {
            // viewType is a layout ID, so it can be inflated as it is.
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            switch (viewType) {
                case R.layout.cell_lock_access_settings:
                    return new LockViewHolder(CellLockAccessSettingsBinding.bind(view));
                case R.layout.cell_doorbell_access_settings:
                    return new DoorbellViewHolder(CellDoorbellAccessSettingsBinding.bind(view));
                case R.layout.cell_omni_hub_access_setting:
                    return new OmniHubViewHolder(CellOmniHubAccessSettingBinding.bind(view));
                case R.layout.cell_alarm_access_setting:
                    return new AlarmHubViewHolder(CellAlarmAccessSettingBinding.bind(view));
                case R.layout.cell_windowsystem_access_setting:
                    return new WindowSystemViewHolder(CellWindowsystemAccessSettingBinding.bind(view));
                case R.layout.cell_access_settings_remove:
                    return new RemoveUserViewHolder(CellAccessSettingsRemoveBinding.bind(view));
            }

            // A layout ID not listed above falls back to the alarm hub row.
            return  new AlarmHubViewHolder(CellAlarmAccessSettingBinding.bind(view));
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            // The remove-user row is bound with no device; when readOnly is false, that row does
            // not exist.
            if (getItemViewType(position) == R.layout.cell_access_settings_remove && readOnly) {
                holder.bind(null);
            } else {
                AAEDevice device = displayList.get(position);
                holder.bind(device);
            }
        }

        @Override
        public void onViewRecycled(@NonNull DeviceViewHolder holder) {
            super.onViewRecycled(holder);

            // bind calls setChecked before attaching its own listener. Clearing the old listener
            // here keeps a reused holder from reporting that setChecked as a toggle of its
            // previous doorbell.
            if (holder instanceof DoorbellViewHolder) {
                ((DoorbellViewHolder) holder).binding.cellAccessControlDoorbellSwitch.setOnCheckedChangeListener(null);
            }
        }

        @Override
        public int getItemCount() {
            // Example: three devices with readOnly true give four rows, the last being the
            // remove-user row.
            return displayList.size() + (readOnly ? 1 : 0);
        }

        @LayoutRes
        @Override
        public int getItemViewType(int position) {
            if (readOnly && position == displayList.size()) {
                return R.layout.cell_access_settings_remove;
            }

            AAEDevice device = displayList.get(position);
            if (device.isLock()) {
                return R.layout.cell_lock_access_settings;
            } else if (device.isDoorbell()) {
                return R.layout.cell_doorbell_access_settings;
            } else if (device.isWindowActuatorSystem()) {
                WindowActuatorSystem wa = device.getAsWindowActuatorSystem();
                if (wa.supportOmniHub()) {
                    return R.layout.cell_omni_hub_access_setting;
                } else {
                    return R.layout.cell_windowsystem_access_setting;
                }
            } else if(device.isAlarmHub()){

                return R.layout.cell_alarm_access_setting;
            }

            // Other devices get the default type, 0.
            return super.getItemViewType(position);
        }
    }

    /**
     * Base row: bind receives the device at the row's position, or null for the remove-user row.
     */
    public abstract class DeviceViewHolder extends RecyclerView.ViewHolder {

        public DeviceViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(AAEDevice device);
    }

    /**
     * A view holder representing a {@link Lock} that will let the user
     * modify access levels and schedules.
     */
    public class LockViewHolder extends DeviceViewHolder {
        /**
         * Set on each bind and read by the click handlers later, so they act on the lock this
         * holder was last bound to.
         */
        public Lock lock;
        public CellLockAccessSettingsBinding binding;

        public LockViewHolder(@NonNull CellLockAccessSettingsBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        public void bind(AAEDevice device) {
            lock = device.getAsLock();

            // The count includes the remove-user row. Example: one lock plus that row gives 2, so
            // the name is shown; one lock alone gives 1 and hides it.
            int numDevices = adapter.getItemCount();

            // Hide item card labels if there's only one device in the list
            if (numDevices == 1) {
                binding.cellAccessControlLockName.setVisibility(View.GONE);
            } else {
                binding.cellAccessControlLockName.setText(lock.getName());
            }

            Credential rfidCredential = rfidCredentialsByLock.get(lock);
            List<Credential> fingerprintCredentials =  fingerprintCredentialsByLock.get(lock);
            List<Credential> palmCredentials = palmCredentialsByLock.get(lock);
            // Holders are reused, so the notice and the enabled state are reset before the
            // branches below set them for this lock.
            binding.notificationText.setVisibility(View.GONE);
            boolean lockSupportsRTC = device.getAsLock().supportsRTC();
            binding.cellAccessControlAccessLevelLayout.setEnabled(true);

            // The branches test invite mode first, then the same credential-only order as
            // computeAccessLevels (PIN, inside-door PIN, RFID, fingerprint), then credential-only
            // for the whole house, then the general case. The first match decides which containers
            // are visible.
            if (inviteMode) {
                logger.debug("This is an invite flow, showing the normal UI.");
                binding.cellAccessControlAccessLevelLayout.setVisibility(View.VISIBLE);
                binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);
                // No credentials can be added in invite mode
                binding.cellAccessControlPinCodeContainer.setVisibility(View.GONE);
                binding.cellAccessControlHandleCodeContainer.setVisibility(View.GONE);
                binding.cellAccessControlRfidContainer.setVisibility(View.GONE);
                binding.cellAccessControlFingerPrintContainer.setVisibility(View.GONE);

                // Show camera list only when doorbells exist for this lock
                if(hasDoorbells(lock.getID())){
                    binding.cellAccessControlCameras.setVisibility(View.VISIBLE);
                }else{
                    binding.cellAccessControlCameras.setVisibility(View.GONE);
                }
            } else if (user.isCredentialsOnlyForLock(lock, pinUsersByLock.getOrDefault(lock, Collections.emptyList()))) {
                logger.debug("User {} is a pin-only user for {}, showing the PIN only UI for this cell.",
                        BrabeFenUtils.idLogHash(user.getUserID()), BrabeFenUtils.idLogHash(lock.getID()));
                // Pin-only user
                binding.cellAccessControlAccessLevelLayout.setVisibility(View.GONE);
                // Show schedule layout only if lock supports RTC
                binding.cellAccessControlAccessScheduleLayout.setVisibility(lockSupportsRTC ? View.VISIBLE : View.GONE);
                binding.cellAccessControlPinCodeContainer.setVisibility(View.VISIBLE);
                binding.cellAccessControlHandleCodeContainer.setVisibility(View.GONE);
                binding.cellAccessControlRfidContainer.setVisibility(View.GONE);
                binding.cellAccessControlFingerPrintContainer.setVisibility(View.GONE);
                binding.cellAccessControlFaceContainer.setVisibility(View.GONE);
                binding.cellAccessControlPalmContainer.setVisibility(View.GONE);
                binding.cellAccessControlCameras.setVisibility(View.GONE);
            } else if (user.isCredentialsOnlyForLock(lock, insideDoorPinUsersByLock.getOrDefault(lock, Collections.emptyList()))) {

                logger.debug("User {} is a inside-door-pin-only user for {}, showing the HANDLE CODE only UI for this cell.",
                        BrabeFenUtils.idLogHash(user.getUserID()), BrabeFenUtils.idLogHash(lock.getID()));
                // Inside-door-pin-only user
                binding.cellAccessControlAccessLevelLayout.setVisibility(View.GONE);
                // Show schedule layout only if lock supports RTC
                binding.cellAccessControlAccessScheduleLayout.setVisibility(lockSupportsRTC ? View.VISIBLE : View.GONE);
                binding.cellAccessControlHandleCodeContainer.setVisibility(View.VISIBLE);
                binding.cellAccessControlRfidContainer.setVisibility(View.GONE);
                binding.cellAccessControlFingerPrintContainer.setVisibility(View.GONE);
                binding.cellAccessControlFaceContainer.setVisibility(View.GONE);
                binding.cellAccessControlPalmContainer.setVisibility(View.GONE);
                binding.cellAccessControlCameras.setVisibility(View.GONE);
            } else if (user.isCredentialsOnlyForLock(lock, rfidUsersByLock.getOrDefault(lock, Collections.emptyList()))) {

                logger.debug("User {} is a rfid-only user for {}, showing the rfid only UI for this cell.",
                        BrabeFenUtils.idLogHash(user.getUserID()), BrabeFenUtils.idLogHash(lock.getID()));
                // RFID-only user: show access level, but don't allow editing
                binding.cellAccessControlAccessLevelLayout.setVisibility(View.VISIBLE);
                binding.cellAccessControlAccessLevelLayout.setEnabled(false);
                // Show schedule layout only if lock supports RTC
                binding.cellAccessControlAccessScheduleLayout.setVisibility(lockSupportsRTC ? View.VISIBLE : View.GONE);
                binding.cellAccessControlPinCodeContainer.setVisibility(View.GONE);
                binding.cellAccessControlHandleCodeContainer.setVisibility(View.GONE);
                binding.cellAccessControlRfidContainer.setVisibility(View.VISIBLE);
                // The fingerprint container is shown here, but when the level is RFID_ONLY the
                // switch below hides it again.
                binding.cellAccessControlFingerPrintContainer.setVisibility(View.VISIBLE);
                binding.cellAccessControlFaceContainer.setVisibility(View.GONE);
                binding.cellAccessControlPalmContainer.setVisibility(View.GONE);
                binding.cellAccessControlCameras.setVisibility(View.GONE);
            } else if (user.isCredentialsOnlyForLock(lock, fingerprintUsersByLock.getOrDefault(lock, Collections.emptyList()))) {

                logger.debug("User {} is a fingerprint-only user for {}, showing the fingerprint only UI for this cell.",
                        BrabeFenUtils.idLogHash(user.getUserID()), BrabeFenUtils.idLogHash(lock.getID()));
                // Fingerprint-only user: show access level, but don't allow editing
                binding.cellAccessControlAccessLevelLayout.setVisibility(View.VISIBLE);
                binding.cellAccessControlAccessLevelLayout.setEnabled(false);
                // Show schedule layout only if lock supports RTC
                binding.cellAccessControlAccessScheduleLayout.setVisibility(lockSupportsRTC ? View.VISIBLE : View.GONE);
                binding.cellAccessControlPinCodeContainer.setVisibility(View.GONE);
                binding.cellAccessControlHandleCodeContainer.setVisibility(View.GONE);
                binding.cellAccessControlRfidContainer.setVisibility(View.GONE);
                binding.cellAccessControlFingerPrintContainer.setVisibility(View.VISIBLE);
                binding.cellAccessControlFaceContainer.setVisibility(View.GONE);
                binding.cellAccessControlPalmContainer.setVisibility(View.GONE);
                binding.cellAccessControlCameras.setVisibility(View.GONE);
            } else if (user.isCredentialOnlyForHouse(User.currentUser().getHouse(lock.getHouseID()))) {
                // The house is looked up on the current user by the lock's house ID. Within this
                // branch the schedule text is written for RFID, then fingerprint, then PIN, then
                // inside-door PIN, each later one replacing the earlier, and the level switch
                // below may replace it again. These schedules are converted in the device's
                // default time zone.
                logger.debug("User is a credential-only user for this house, only showing the credential field");
                binding.cellAccessControlAccessLevelLayout.setVisibility(View.GONE);
                binding.cellAccessControlCameras.setVisibility(View.GONE);
                // A lock that supports none of these credential types hides the whole cell body,
                // including its name.
                if (lock.supportsEntryCodes() || lock.supportsRFID() || lock.supportsFingerPrint() || lock.supportsInsideDoorPinCredentials()) {
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(lockSupportsRTC ? View.VISIBLE : View.GONE);
                    if (lock.supportsRFID() && rfidCredential != null) {
                        binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(lock, rfidCredential.getSchedule() != null ? rfidCredential.getSchedule().toRule(DateTimeZone.getDefault()) : null, User.currentUser().getAugLocale()).resolve(getResources()));
                        binding.cellAccessControlRfidContainer.setVisibility(View.VISIBLE);
                    } else {
                        binding.cellAccessControlRfidContainer.setVisibility(View.GONE);
                    }

                    if (lock.supportsFingerPrint() && fingerprintCredentials != null && !fingerprintCredentials.isEmpty()) {
                        binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(lock, fingerprintCredentials.get(0).getSchedule() != null ? fingerprintCredentials.get(0).getSchedule().toRule(DateTimeZone.getDefault()) : null, User.currentUser().getAugLocale()).resolve(getResources()));
                        binding.cellAccessControlFingerPrintContainer.setVisibility(View.VISIBLE);
                    } else {
                        binding.cellAccessControlFingerPrintContainer.setVisibility(View.GONE);
                    }

                    List<Credential> credentialsForThisLock = credentialsByLock.get(lock);

                    if (lock.supportsEntryCodes()) {
                        if (lockSupportsRTC && credentialsForThisLock != null) {
                            credentialsForThisLock.stream()
                                    .filter(LockViewHolder::isPinCredential)
                                    .findFirst().ifPresent(this::showPinSchedule);
                        }
                        // Show PIN info
                        binding.cellAccessControlPinCodeContainer.setVisibility(View.VISIBLE);
                    }

                    if (lock.supportsInsideDoorPinCredentials()) {
                        if (lockSupportsRTC && credentialsForThisLock != null) {
                            // Grab the inside-door-pin from the credentials for this lock
                            credentialsForThisLock.stream()
                                    .filter(LockViewHolder::isInsideDoorPinCredential)
                                    .findFirst().ifPresent(this::showInsideDoorSchedule);
                        }

                        // Show Handle Code info
                        binding.cellAccessControlHandleCodeContainer.setVisibility(View.VISIBLE);
                    }

                } else {
                    logger.debug("This lock has no keypad, though. Not showing anything.");
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.GONE);
                    binding.cellAccessControlLockName.setVisibility(View.GONE);
                    binding.cellAccessControlPinCodeContainer.setVisibility(View.GONE);
                    binding.cellAccessControlHandleCodeContainer.setVisibility(View.GONE);
                    binding.cellAccessControlRfidContainer.setVisibility(View.GONE);
                    binding.cellAccessControlFingerPrintContainer.setVisibility(View.GONE);
                }
            } else {
                logger.debug("User {} is a normal user for {}, showing the normal UI",
                        BrabeFenUtils.idLogHash(user.getUserID()), BrabeFenUtils.idLogHash(lock.getID()));
                binding.cellAccessControlAccessLevelLayout.setVisibility(View.VISIBLE);
                binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);
                // The notice shows only when someone other than the signed-in user is being
                // viewed.
                if (!user.isCurrentUser()) {
                    binding.notificationText.setVisibility(View.VISIBLE);
                }

                if (lock.supportsEntryCodes() && !inviteMode) {
                    binding.cellAccessControlPinCodeContainer.setVisibility(View.VISIBLE);
                } else {
                    binding.cellAccessControlPinCodeContainer.setVisibility(View.GONE);
                }

                if(lock.supportsInsideDoorPinCredentials() && !inviteMode) {
                    binding.cellAccessControlHandleCodeContainer.setVisibility(View.VISIBLE);
                } else {
                    binding.cellAccessControlHandleCodeContainer.setVisibility(View.GONE);
                }

                // RFID, fingerprint, face and palm are only shown outside invite mode and for non-invited users.
                if (lock.supportsRFID() && !inviteMode && !user.isInvitation()) {
                    binding.cellAccessControlRfidContainer.setVisibility(View.VISIBLE);
                } else {
                    binding.cellAccessControlRfidContainer.setVisibility(View.GONE);
                }

                if ((lock.supportsFingerPrint() || lock.supportsPandoraExternalFingerprintCredential())
                        && !inviteMode && !user.isInvitation()) {
                    binding.cellAccessControlFingerPrintContainer.setVisibility(View.VISIBLE);
                } else {
                    binding.cellAccessControlFingerPrintContainer.setVisibility(View.GONE);
                }

                if (lock.supportsFace() && !inviteMode && !user.isInvitation()) {
                    binding.cellAccessControlFaceContainer.setVisibility(View.VISIBLE);

                } else {
                    binding.cellAccessControlFaceContainer.setVisibility(View.GONE);
                }

                if (lock.supportsPalm() && !inviteMode && !user.isInvitation()) {
                    binding.cellAccessControlPalmContainer.setVisibility(View.VISIBLE);
                } else {
                    binding.cellAccessControlPalmContainer.setVisibility(View.GONE);
                }


                // Show the cameras only when doorbells exist for this lock
                if(hasDoorbells(lock.getID())){
                    binding.cellAccessControlCameras.setVisibility(View.VISIBLE);
                }else{
                    binding.cellAccessControlCameras.setVisibility(View.GONE);
                }
            }

            // Set access rule description
            AccessLevel accessLevel = accessLevels.get(lock);
            // The switch sets the level label and schedule text. It runs after the visibility
            // branches, so its own changes, such as hiding the fingerprint or RFID container, take
            // effect last.
            if (accessLevel != null) {
                switch (accessLevel) {
                    case OWNER:
                        binding.cellAccessControlAccessLevelLevelTextview.setText(getString(R.string.access_access_level_owner).toUpperCase());
                        binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                        binding.cellAccessControlAccessScheduleValue.setText(getString(R.string.access_2b_access_schedule_value));
                        binding.cellAccessControlAccessScheduleLayout.setEnabled(false);
                        break;
                    case GUEST: {
                        binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_guest_label);
                        binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                        // For a guest, a missing display rule falls back to the first rule the
                        // lock holds for the user, but only when the signed-in user is not an
                        // owner of the lock.
                        List<Rule> authorizedRules = lock.getRulesForUser(user);
                        Rule displayRule = displayRules.get(lock);
                        if (!User.currentUser().isOwnerForLock(lock)) {
                            if (displayRules.get(lock) == null) {
                                if (!authorizedRules.isEmpty()) {
                                    displayRule = authorizedRules.get(0);
                                }
                            }
                        }
                        binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(lock, displayRule, User.currentUser().getAugLocale()).resolve(getResources()));
                        // Without per-user schedules, the schedule can be changed only while the
                        // user has no RFID credential.
                        if (lock.supportsSchedulePerUser()) {
                            binding.cellAccessControlAccessScheduleLayout.setEnabled(true);
                        } else {
                            binding.cellAccessControlAccessScheduleLayout.setEnabled(rfidCredential == null);
                        }

                        break;
                    }
                    case NONE:
                        binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_none);
                        binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                        binding.cellAccessControlAccessScheduleLayout.setEnabled(false);
                        break;
                    case PIN_ONLY:
                        binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_pin_only);
                        binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                        binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(lock, displayRules.get(lock), User.currentUser().getAugLocale()).resolve(getResources()));
                        binding.cellAccessControlAccessScheduleLayout.setEnabled(true);

                        break;
                    case INSIDE_DOOR_PIN_ONLY:
                        binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_inside_door_pin_only);
                        binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                        binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(lock, displayRules.get(lock), User.currentUser().getAugLocale()).resolve(getResources()));
                        binding.cellAccessControlAccessScheduleLayout.setEnabled(true);

                        break;
                    case RFID_ONLY:
                        binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_rfid_only_v2);
                        binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title_v2));
                        // Schedule is editable only on locks with per-user schedules
                        if (lock.supportsSchedulePerUser()) {
                            binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(lock, displayRules.get(lock), User.currentUser().getAugLocale()).resolve(getResources()));
                            binding.cellAccessControlAccessScheduleLayout.setEnabled(true);
                        } else {
                            binding.cellAccessControlAccessScheduleValue.setText(getString(R.string.access_2b_access_schedule_value));
                            binding.cellAccessControlAccessScheduleLayout.setEnabled(false);

                        }
                        binding.cellAccessControlFingerPrintContainer.setVisibility(View.GONE);
                        break;
                    case FINGERPRINT_ONLY:
                        binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_fingerprint_only);
                        binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_access_fingerprint_schedule_title_v2));
                        // Schedule is editable only on locks with per-user schedules
                        if (lock.supportsSchedulePerUser()) {
                            binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(lock, displayRules.get(lock), User.currentUser().getAugLocale()).resolve(getResources()));
                            binding.cellAccessControlAccessScheduleLayout.setEnabled(true);
                        } else {
                            binding.cellAccessControlAccessScheduleValue.setText(getString(R.string.access_2b_access_schedule_value));
                            binding.cellAccessControlAccessScheduleLayout.setEnabled(false);

                        }
                        binding.cellAccessControlRfidContainer.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
            // The lock's entry in credentialsByLock, which holds the viewed user's credentials
            // added by computeAccessLevels and by the view model.
            List<Credential> credentialsForCurrentUser = credentialsByLock.get(lock);


            if (lock.supportsEntryCodes()) {
                Credential pinForUser = null;
                if (credentialsForCurrentUser != null) {
                    pinForUser = credentialsForCurrentUser.stream()
                            .filter(LockViewHolder::hasPinType).findFirst().orElse(null);
                }

                if (pinForUser != null) {
                    switch (pinForUser.getState()) {
                        case CREATED:
                        case UPDATING:
                            pinForUser.getPin();
                            getString(R.string.creating);
                            break;
                        case DELETING:
                            pinForUser.getPin();
                            getString(R.string.updating);
                            break;
                        case DISABLING:
                        case DISABLED:
                            getString(R.string.disabled);
                            break;
                        default:
                            pinForUser.getPin();
                            break;
                    }

                    // A PIN that is being deleted, is disabled or is disabling shows the
                    // pending-removal text and loses its click; any other state offers viewing it.
                    if (pinForUser.getState() == EntryCodeState.DELETING || pinForUser.getState() == EntryCodeState.DISABLED || pinForUser.getState() == EntryCodeState.DISABLING) {
                        // Disable changing pin code when the pin is pending removal
                        binding.cellAccessControlPinCodeValue.setText(R.string.pending_removal);
                        disableClick(binding.cellAccessControlPinCodeContainer);
                    } else {
                        binding.cellAccessControlPinCodeValue.setText(getString(R.string.view_pin));
                        setCredentialClickListener(binding.cellAccessControlPinCodeContainer, pinForUser, CredentialType.PIN);
                    }
                } else {
                    // With no PIN: if the signed-in user is a guest of the lock, the row shows
                    // pending removal and cannot be clicked. Otherwise a click reaches
                    // onCredentialClicked with a null credential.
                    if (User.currentUser().isGuestForLock(lock)) {
                        binding.cellAccessControlPinCodeValue.setText(R.string.pending_removal);
                        disableClick(binding.cellAccessControlPinCodeContainer);
                    } else {
                        binding.cellAccessControlPinCodeValue.setText(R.string.generic_not_available);
                        setCredentialClickListener(binding.cellAccessControlPinCodeContainer, null, CredentialType.PIN);

                    }
                }
            }

            Credential insideDoorPinForUser = null;

            if (lock.supportsInsideDoorPinCredentials()) {
                if (credentialsForCurrentUser != null) {
                    insideDoorPinForUser = credentialsForCurrentUser.stream()
                            .filter(LockViewHolder::hasInsideDoorPinType).findFirst().orElse(null);
                }

                if (insideDoorPinForUser != null) {
                    switch (insideDoorPinForUser.getState()) {
                        case CREATED:
                        case UPDATING:
                            insideDoorPinForUser.getPin();
                            getString(R.string.creating);
                            break;
                        case DELETING:
                            insideDoorPinForUser.getPin();
                            getString(R.string.updating);
                            break;
                        case DISABLING:
                        case DISABLED:
                            getString(R.string.disabled);
                            break;
                        default:
                            insideDoorPinForUser.getPin();
                            break;
                    }

                    // A handle code can be changed in any state.
                    binding.cellAccessCellHandleCodeValue.setText(getString(R.string.view_pin));
                    setCredentialClickListener(binding.cellAccessControlHandleCodeContainer, insideDoorPinForUser, CredentialType.INSIDE_DOOR_PIN);
                } else {
                    // Same fallback as for the PIN row when there is no handle code.
                    if (User.currentUser().isGuestForLock(lock)) {
                        binding.cellAccessCellHandleCodeValue.setText(R.string.pending_removal);
                        disableClick(binding.cellAccessControlHandleCodeContainer);
                    } else {
                        binding.cellAccessCellHandleCodeValue.setText(R.string.generic_not_available);
                        setCredentialClickListener(binding.cellAccessControlHandleCodeContainer, null, CredentialType.INSIDE_DOOR_PIN);

                    }
                }
            }

            // Set RFID value; the tag records whether an RFID is registered
            if (lock.supportsRFID()) {
                if (rfidCredential == null) {
                    binding.cellAccessControlRfidValue.setText(R.string.rfid_or_badge);
                    binding.cellAccessControlRfidValue.setTag(R.id.cell_access_rfid_status_tag_id, Boolean.FALSE);
                } else {
                    // Only LOADED and DELETING count as registered; other states show the prompt
                    // text. Every branch here sets the tag, so the Boolean cast in
                    // onRfidRegisterClicked finds a value once the row is bound.
                    if (rfidCredential.getState() == EntryCodeState.LOADED || rfidCredential.getState() == EntryCodeState.DELETING) {
                        binding.cellAccessControlRfidValue.setText(R.string.registered);
                        binding.cellAccessControlRfidValue.setTag(R.id.cell_access_rfid_status_tag_id, Boolean.TRUE);
                    } else {
                        binding.cellAccessControlRfidValue.setText(R.string.rfid_or_badge);
                        binding.cellAccessControlRfidValue.setTag(R.id.cell_access_rfid_status_tag_id, Boolean.FALSE);
                    }
                }
            } else {
                binding.cellAccessControlRfidValue.setTag(R.id.cell_access_rfid_status_tag_id, Boolean.FALSE);
            }


            // Set Fingerprint value
            if (lock.supportsFingerPrint() || lock.supportsPandoraExternalFingerprintCredential()) {
                // Registered when any fingerprint credential, or the associated PIN, is LOADED or
                // DELETING. Example: fingerprints [CREATED, LOADED] count as registered; [CREATED]
                // with no associated PIN does not.
                boolean hasCredential = fingerprintCredentialsByLock.getOrDefault(lock, Collections.emptyList()).stream()
                        .anyMatch(credential -> credential.getState() == EntryCodeState.LOADED || credential.getState() == EntryCodeState.DELETING);

                Credential associatedPinCredential = associatedPinCredentialsByLock.get(lock);
                boolean hasAssociatedPinCredential = (associatedPinCredential != null) && (associatedPinCredential.getState() == EntryCodeState.LOADED || associatedPinCredential.getState() == EntryCodeState.DELETING);
                if (hasCredential || hasAssociatedPinCredential) {
                    binding.cellAccessControlFingerPrintValue.setText(R.string.registered);
                } else {
                    binding.cellAccessControlFingerPrintValue.setText(R.string.rfid_or_badge);
                }
            }

            // Set Face value
            if (lock.supportsFace()) {
                Credential faceCredential = faceCredentialsByLock.get(lock);
                if ((faceCredential != null) && (faceCredential.getState() == EntryCodeState.LOADED || faceCredential.getState() == EntryCodeState.DELETING)){
                    binding.cellAccessControlFaceValue.setText(R.string.registered);
                } else {
                    binding.cellAccessControlFaceValue.setText(R.string.rfid_or_badge);
                }
            }

            // Palm uses the same LOADED-or-DELETING test over its list of credentials.
            if (lock.supportsPalm()) {
                boolean hasCredential = false;

                for (Credential credential : palmCredentialsByLock.getOrDefault(lock, Collections.emptyList())) {
                    if (credential.getState() == EntryCodeState.LOADED || credential.getState() == EntryCodeState.DELETING) {
                        hasCredential = true;
                        break;
                    }
                }

                if (hasCredential) {
                    binding.cellAccessControlPalmValue.setText(R.string.registered);
                } else {
                    binding.cellAccessControlPalmValue.setText(R.string.rfid_or_badge);
                }
            }

            // Example: an OWNER lock gives its paired doorbells OWNER, and any other level gives
            // them NONE. This runs on every bind, so a doorbell level set through the camera
            // toggle is reset when the row is bound again.
            AccessLevel camerasAccessLevel = AccessLevel.NONE;
            if (accessLevels.get(lock) == AccessLevel.OWNER) {
                camerasAccessLevel = AccessLevel.OWNER;
            }
            // Doorbells of the lock follow the lock's owner access
            for (Doorbell connection : getDoorbellsForLock(lock.getID())) {
                accessLevels.put(connection, camerasAccessLevel);
            }
            // A new camera adapter is made per bind; it shares the accessLevels map and reports
            // toggles to onDoorbellToggled.
            binding.cellAccessControlCameras.setAdapter(new CameraAccessControlAdapter(lock, getDoorbellsForLock(lock.getID()), accessLevels, this::onDoorbellToggled));

            // Listeners are attached after the row state is set, and each handler reads the lock
            // field at click time.
            binding.cellAccessControlAccessLevelLayout.setOnClickListener(this::onAccessLevelClick);
            binding.cellAccessControlAccessScheduleLayout.setOnClickListener(this::onScheduleClick);
            binding.cellAccessControlFingerPrintContainer.setOnClickListener(this::onFingerprintClick);
            binding.cellAccessControlRfidContainer.setOnClickListener(this::onRfidContainerClick);
            binding.cellAccessControlFaceContainer.setOnClickListener(this::onFaceClick);
            binding.cellAccessControlPalmContainer.setOnClickListener(this::onPalmClick);
        }

        public final void onRfidContainerClick(View v) {
            onRfidRegisterClicked();
        }

        public final void onFaceClick(View v) {
            onFaceClicked();
        }

        public final void onPalmClick(View v) {
            onPalmRegisterClicked();
        }

        public final void onAccessLevelClick(View v) {
            showAccessLevelPicker();
        }

        public final void onScheduleClick(View v) {
            openAccessSchedule();
        }

        public final void onFingerprintClick(View v) {
            onFingerprintRegisterClicked();
        }

        /**
         * Returns null to fit the callback's Void return type.
         */
        public final Void onDoorbellToggled(Doorbell doorbell, Boolean isToggled) {
            AccessLevel accessLevel = isToggled ? AccessLevel.OWNER : AccessLevel.NONE;
            accessLevels.put(doorbell, accessLevel);
            accessLevelSubject.onNext(accessLevels);
            return null;
        }

        /**
         * The credential captured here is the one found at bind time; a later change reaches the
         * listener only after the row is bound again.
         */
        public final void setCredentialClickListener(LinearLayout container, Credential managePinCodeCredential, CredentialType credentialType) {
            container.setOnClickListener(v -> onCredentialClicked(managePinCodeCredential, credentialType, v));
        }

        public final void disableClick(LinearLayout container) {
            container.setOnClickListener(null);
        }

        /**
         * Closes the progress dialog and shows a generic error snackbar.
         */
        public final void onUnverifiedUserError(MaterialDialog progressDialog, Throwable t) throws Exception {
            logger.error("Error", t);
            progressDialog.dismiss();
            Lunabar.with(coordinatorLayout).message(R.string.pin_create_unable_to_process_request).duration(Snackbar.LENGTH_LONG).show();
        }

        /**
         * Builds a user from the response's names and new ID, hands it to the view model, and
         * opens the PIN screen for this lock with the credential type read from the view model.
         */
        public final void onUnverifiedUserCreated(MaterialDialog progressDialog, CreateUnverifiedUsersResponse unverifiedUsersResponse) throws Exception {
            progressDialog.dismiss();
            logger.debug("Created PIN User for invited user");
            User updatedUser = new User();
            updatedUser.setFirstName(unverifiedUsersResponse.getFirstName());
            updatedUser.setLastName(unverifiedUsersResponse.getLastName());
            updatedUser.setUserID(unverifiedUsersResponse.getUserId());
            manageEntryCodeViewModel.setUser(updatedUser);

            ManagePinCodeFragment managePinCodeFragment = ManagePinCodeFragment.newInstance(lock, true,false, manageEntryCodeViewModel.getCredentialType());

            showFragment(managePinCodeFragment);

        }

        /**
         * Example: an invited user clicking an existing PIN is handled as that credential's own
         * user. A regular user with an ID opens the PIN screen, with the first flag true when
         * there is no credential. An invited user without a credential, or a user without an ID,
         * first gets a new unverified user created behind a progress dialog that cannot be
         * cancelled.
         */
        public final void onCredentialClicked(Credential credential, CredentialType credentialType, View v) {
            User userToManage = user;
            if (credentialsByLock.get(lock) != null && user.isInvitation() && credential != null) {
                // The invited user shares the phone number of a user that already has this credential;
                // manage that user instead of creating a new one.
                logger.debug("User is an invited user, but they have a pin from a pin-only user that has the same phone number. Modifying that user.");
                userToManage = new User(credential.getUser());
            }

            if (userToManage.getUserID() != null && !userToManage.isInvitation()) {
                logger.debug("This is a regular user, move on.");
                manageEntryCodeViewModel.setUser(userToManage);
                ManagePinCodeFragment managePinCodeFragment = ManagePinCodeFragment.newInstance(lock, credential == null, false, credentialType);

                showFragment(managePinCodeFragment);
            } else {
                logger.debug("This is an invited user without a code, creating a pin only user for this guy.");

                final MaterialDialog progressDialog = new MaterialDialog.Builder(requireActivity())
                        .progress(true, 100)
                        .content(R.string.managepins_creating_pin)
                        .cancelable(false)
                        .build();

                progressDialog.show();

                BrabeFenAPIClient.createUnverifiedEntryCodeUser(UnverifiedEntryCodeUser.from(user), lock, manageEntryCodeViewModel.getCredentialType())
                        .observeOn(AndroidSchedulers.mainThread())
                        .as(Rx.autoDispose(AccessControlFragment.this, Lifecycle.Event.ON_DESTROY))
                        .subscribe(response -> onUnverifiedUserCreated(progressDialog, response),
                                t -> onUnverifiedUserError(progressDialog, t));
            }
        }

        /**
         * Runs when the picker's stream completes; doOnComplete sits before observeOn, so this may
         * run off the main thread.
         */
        public final void onAccessFlowComplete() throws Exception {
            adapter.showRemoveRuleDialog(lock);
        }

        /**
         * Stores the picked level and updates the row. OWNER drops the display rule, sends a null
         * lock rule to the view model and gives the paired doorbells OWNER; GUEST and NONE set
         * those doorbells to NONE; other levels are only stored. The camera list is then redrawn
         * and the map published.
         */
        public final void onAccessLevelSelected(AccessLevel accessLevel) throws Exception {
            accessLevels.put(lock, accessLevel);
            final List<Doorbell> doorbells = getDoorbellsForLock(lock.getID());

            switch (accessLevel) {
                case OWNER:
                    displayRules.remove(lock);
                    manageEntryCodeViewModel.setLockRule(Pair.create(lock, null));
                    binding.cellAccessControlAccessLevelLevelTextview.setText(getString(R.string.access_access_level_owner).toUpperCase());
                    binding.cellAccessControlAccessScheduleValue.setText(R.string.access_2b_access_schedule_value);
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);
                    binding.cellAccessControlCameras.setEnabled(true);
                    for (Doorbell doorbell : doorbells) {
                        accessLevels.put(doorbell, AccessLevel.OWNER);
                    }
                    break;
                case GUEST:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(getString(R.string.access_access_level_guest).toUpperCase());
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);
                    binding.cellAccessControlCameras.setEnabled(false);
                    for (Doorbell doorbell : doorbells) {
                        accessLevels.put(doorbell, AccessLevel.NONE);
                    }
                    break;
                case NONE:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_none);
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.GONE);
                    binding.cellAccessControlCameras.setEnabled(false);
                    for (Doorbell doorbell : doorbells) {
                        accessLevels.put(doorbell, AccessLevel.NONE);
                    }
                    break;
                default:
                    break;
            }

            // getAdapter returns the camera adapter set during bind, so this needs the row to have
            // been bound.
            binding.cellAccessControlCameras.getAdapter().notifyDataSetChanged();
            accessLevelSubject.onNext(accessLevels);
        }

        /**
         * Subscribed after the picker is handed to showFragment. Picked levels go to
         * onAccessLevelSelected on the main thread, and completion of the stream triggers
         * onAccessFlowComplete.
         */
        public void showAccessLevelPicker() {
            final AccessLevelFragment dialog = AccessLevelFragment.newInstance(user, lock, accessLevels.get(lock));
            showFragment(dialog);

            dialog.accessLevelTypeSignal()
                    .doOnComplete(this::onAccessFlowComplete)
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(Rx.autoDispose(AccessControlFragment.this, Lifecycle.Event.ON_DESTROY))
                    .subscribe(this::onAccessLevelSelected, Throwable::printStackTrace);
        }

        /**
         * After a successful removal, a user whose only access here was fingerprints is deleted
         * locally and the activity is closed. Otherwise the rows are redrawn from the maps in
         * memory, since nothing here fetches the credentials again. A false result changes
         * nothing.
         */
        public final void onFingerprintDeleted(Boolean fingerprintRemovedSuccessfully) throws Exception {
            if (fingerprintRemovedSuccessfully) {
                if (accessLevels.get(lock) == AccessLevel.FINGERPRINT_ONLY) {
                    lockRepository.deleteCredentialOnlyUser(user);
                    requireActivity().finish();
                }
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * RFID removal follows the same steps as fingerprint removal, with RFID_ONLY as the level
         * that ends the screen.
         */
        public final void onRfidDeleted(Boolean rfidRemovedSuccessfully) throws Exception {
            if (rfidRemovedSuccessfully) {
                if (accessLevels.get(lock) == AccessLevel.RFID_ONLY) {
                    lockRepository.deleteCredentialOnlyUser(user);
                    requireActivity().finish();
                }
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Redraws the rows from the maps in memory after a successful registration.
         */
        public final void onFingerprintRegistered(Boolean fingerprintAddedSuccessfully) throws Exception {
            if (fingerprintAddedSuccessfully) {
                adapter.notifyDataSetChanged();
            }
        }

        public final void onRfidRegistered(Boolean rfidAddedSuccessfully) throws Exception {
            if (rfidAddedSuccessfully) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Decides in order. A signed-in user who does not own the lock can only open the
         * credential list, and only when a fingerprint exists. An unsaved schedule change blocks
         * adding a first fingerprint. A lock without per-user schedules and with a scheduled rule
         * shows only an informational dialog. Then the multiple-fingerprint feature opens the
         * list, or a single fingerprint is removed or registered through an activity result.
         */
        public void onFingerprintRegisterClicked() {
            boolean hasFingerprintCredential = false;
            for (Credential credential : fingerprintCredentialsByLock.getOrDefault(lock, Collections.emptyList())) {
                if (credential.getState() == EntryCodeState.LOADED || credential.getState() == EntryCodeState.DELETING) {
                    hasFingerprintCredential = true;
                    break;
                }
            }

            if (!User.currentUser().isOwnerForLock(lock)) {
                if (hasFingerprintCredential) {
                    startActivity(AccessCredentialListActivity.getIntent(requireContext(), lock.getID(), user.getUserID(), CredentialType.FINGER));
                }
                return;
            }

            // Not allowed to register a fingerprint on a lock when there is a scheduled rule change pending.
            if (!Rule.rulesEqual(scheduledRules.get(lock), displayRules.get(lock), true) && !hasFingerprintCredential) {
                String name = user.firstName;
                new MaterialDialog.Builder(requireActivity())
                        .title(R.string.access_4_schedule_change_required)
                        .content(getString(R.string.access_4_schedule_update_fingerprint, name))
                        .positiveText(R.string.managepins_ok)
                        .build()
                        .show();
                return;
            }

            // Registration does not continue from this dialog; the flow stops here.
            if (!lock.supportsSchedulePerUser() && scheduledRules.get(lock) != null) {
                new MaterialDialog.Builder(requireActivity())
                        .title(R.string.access_4_schedule_switch_to_fingerprint_v2)
                        .content(R.string.access_4_new_fingerprint_always)
                        .positiveText(R.string.access_4_new_fingerprint_accept)
                        .onPositive((dialog, which) -> onFingerprintScheduleConfirmed(dialog, which))
                        .show();
                return;
            }

            // With the multiple-fingerprint feature on, the list screen opens whether or not a
            // fingerprint already exists.
            if (AppFeaturesModel.isMultipleFingerprintEnabled()) {
                startActivity(AccessCredentialListActivity.getIntent(requireContext(), lock.getID(), user.getUserID(), CredentialType.FINGER));
            } else if (hasFingerprintCredential) {
                // The activity result is mapped to success on the io scheduler and handled on the
                // main thread.
                compositeDisposable.add(RxActivityResult.on(AccessControlFragment.this)
                        .startIntent(UnregisterCredentialActivity.getIntent(AccessControlFragment.this.requireActivity(), lock.getID(), user.getUserID(), CredentialType.FINGER))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(Schedulers.io())
                        .map(AccessControlFragment.LockViewHolder::isFingerprintUnregisterOk)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onFingerprintDeleted, AccessControlFragment.LockViewHolder::onFingerprintRemoveError));
            } else {
                compositeDisposable.add(RxActivityResult.on(AccessControlFragment.this)
                        .startIntent(RegisterCredentialForUserActivity.getIntent(AccessControlFragment.this.requireActivity(), lock.getID(), user.getUserID(), CredentialType.FINGER, false))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(Schedulers.io())
                        .map(AccessControlFragment.LockViewHolder::isFingerprintRegisterOk)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onFingerprintRegistered, AccessControlFragment.LockViewHolder::onFingerprintCreateError));
            }
        }

        /**
         * Palm follows the fingerprint checks, but once they pass it always opens the credential
         * list; there is no single register or remove path.
         */
        public void onPalmRegisterClicked() {
            boolean hasPalmCredential = false;
            for (Credential credential : palmCredentialsByLock.getOrDefault(lock, Collections.emptyList())) {
                if (credential.getState() == EntryCodeState.LOADED || credential.getState() == EntryCodeState.DELETING) {
                    hasPalmCredential = true;
                    break;
                }
            }

            if (!User.currentUser().isOwnerForLock(lock)) {
                if (hasPalmCredential) {
                    startActivity(AccessCredentialListActivity.getIntent(requireContext(), lock.getID(), user.getUserID(), CredentialType.PALM));
                }
                return;
            }

            // Not allowed to add a palm to a lock when there is a scheduled rule change pending.
            if (!Rule.rulesEqual(scheduledRules.get(lock), displayRules.get(lock), true) && !hasPalmCredential) {
                String name = user.firstName;
                new MaterialDialog.Builder(requireActivity())
                        .title(R.string.access_4_schedule_change_required)
                        .content(getString(R.string.access_4_schedule_update_fingerprint, name))
                        .positiveText(R.string.managepins_ok)
                        .build()
                        .show();
                return;
            }

            if (!lock.supportsSchedulePerUser() && scheduledRules.get(lock) != null) {
                new MaterialDialog.Builder(requireActivity())
                        .title(R.string.access_4_schedule_switch_to_fingerprint_v2)
                        .content(R.string.access_4_new_palm_always)
                        .positiveText(R.string.access_4_new_fingerprint_accept)
                        .onPositive((dialog, which) -> onPalmScheduleConfirmed(dialog, which))
                        .show();
                return;
            }

            // Show palm list to user
            startActivity(AccessCredentialListActivity.getIntent(requireContext(), lock.getID(), user.getUserID(), CredentialType.PALM));
        }

        public void onFaceClicked() {
            logger.debug("user click face container, but we don't implement the function");
        }

        /**
         * Owner only. Whether the user already has an RFID is read from the tag bind left on the
         * value view, not from the maps. That value then picks removal or registration, after the
         * same schedule checks as for fingerprints.
         */
        public void onRfidRegisterClicked() {
            if (!User.currentUser().isOwnerForLock(lock)) {
                return;
            }

            boolean hasRfidCredential = (Boolean) binding.cellAccessControlRfidValue.getTag(R.id.cell_access_rfid_status_tag_id);

            // Not allowed to register a rfid on a lock when there is a scheduled rule change pending.
            if (!Rule.rulesEqual(scheduledRules.get(lock), displayRules.get(lock), true) && !hasRfidCredential) {
                String name = user.firstName;
                new MaterialDialog.Builder(requireActivity())
                        .title(R.string.access_4_schedule_change_required)
                        .content(getString(R.string.access_4_schedule_update_fingerprint, name))
                        .positiveText(R.string.managepins_ok)
                        .build()
                        .show();
                return;
            }

            if (!lock.supportsSchedulePerUser() && scheduledRules.get(lock) != null) {
                new MaterialDialog.Builder(requireActivity())
                        .title(R.string.access_4_schedule_switch_to_fingerprint_v2)
                        .content(R.string.access_4_new_rfid_always)
                        .positiveText(R.string.access_4_new_fingerprint_accept)
                        .onPositive((dialog, which) -> onRfidScheduleConfirmed(dialog, which))
                        .show();
                return;
            }

            if (hasRfidCredential) {
                compositeDisposable.add(RxActivityResult.on(AccessControlFragment.this)
                        .startIntent(UnregisterCredentialActivity.getIntent(AccessControlFragment.this.requireActivity(), lock.getID(), user.getUserID(), CredentialType.RF))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(Schedulers.io())
                        .map(AccessControlFragment.LockViewHolder::isRfidUnregisterOk)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onRfidDeleted, AccessControlFragment.LockViewHolder::onRfidRemoveError));
            } else {
                compositeDisposable.add(RxActivityResult.on(AccessControlFragment.this)
                        .startIntent(RegisterCredentialForUserActivity.getIntent(AccessControlFragment.this.requireActivity(), lock.getID(), user.getUserID(), CredentialType.RF, false))
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(Schedulers.io())
                        .map(AccessControlFragment.LockViewHolder::isRfidRegisterOk)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onRfidRegistered, AccessControlFragment.LockViewHolder::onRfidCreateError));
            }
        }

        /**
         * Uses the device's default time zone, while computeAccessLevels converts schedules in the
         * lock's zone.
         */
        public final void showPinSchedule(Credential credential) {
            // Display current schedule for pin-based access lock item
            final Rule schedule = credential.getSchedule().toRule(DateTimeZone.getDefault());
            binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(lock, schedule, User.currentUser().getAugLocale()).resolve(getResources()));
        }

        public final void showInsideDoorSchedule(Credential credential) {
            // Display current schedule for inside-door-pin-based access lock item
            final Rule schedule = credential.getSchedule().toRule(DateTimeZone.getDefault());
            binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(lock, schedule, User.currentUser().getAugLocale()).resolve(getResources()));
        }

        /**
         * isPinCredential and hasPinType test the same type, as do the two inside-door predicates;
         * the first of each pair filters for the schedule text, the second for the credential
         * rows.
         */
        public static boolean isPinCredential(Credential credential) {
            return credential.getType() == CredentialType.PIN;
        }

        public static boolean isInsideDoorPinCredential(Credential credential) {
            return credential.getType() == CredentialType.INSIDE_DOOR_PIN;
        }

        public static boolean hasPinType(Credential credential) {
            return credential.getType() == CredentialType.PIN;
        }

        public static boolean hasInsideDoorPinType(Credential credential) {
            return credential.getType() == CredentialType.INSIDE_DOOR_PIN;
        }

        /**
         * GUEST and PIN_ONLY open the schedule editor. RFID_ONLY and FINGERPRINT_ONLY open it only
         * on locks with per-user schedules and otherwise do nothing. Any other level, including
         * OWNER, NONE and INSIDE_DOOR_PIN_ONLY, shows a snackbar. Before opening, the lock and its
         * current display rule are put into the shared view model.
         */
        public void openAccessSchedule() {
            AccessLevel accessLevel = accessLevels.get(lock);
            if (accessLevel == AccessLevel.GUEST || accessLevel == AccessLevel.PIN_ONLY || accessLevel == AccessLevel.RFID_ONLY || accessLevel == AccessLevel.FINGERPRINT_ONLY) {
                if (accessLevel == AccessLevel.RFID_ONLY || accessLevel == AccessLevel.FINGERPRINT_ONLY) {
                    if (lock.supportsSchedulePerUser()) {
                        AccessScheduleFragment fragment = new AccessScheduleFragment();
                        manageEntryCodeViewModel.setLockRule(Pair.create(lock, displayRules.get(lock)));
                        showFragment(fragment);
                    }
                } else {
                    AccessScheduleFragment fragment = new AccessScheduleFragment();
                    manageEntryCodeViewModel.setLockRule(Pair.create(lock, displayRules.get(lock)));
                    showFragment(fragment);
                }
            } else {
                if (!BrabeFenUtils.isFragmentDetached(AccessControlFragment.this)) {
                    Lunabar.with(coordinatorLayout)
                            .message(R.string.access_4_access_turn_off_auto_delete)
                            .show();
                }
            }
        }

        public static void onFingerprintScheduleConfirmed(MaterialDialog dialog, DialogAction which) {
            // Nothing to do; the dialog is informational.
        }

        public static void onRfidScheduleConfirmed(MaterialDialog dialog, DialogAction which) {
            // Nothing to do; the dialog is informational.
        }

        public static void onPalmScheduleConfirmed(MaterialDialog dialog, DialogAction which) {
            // Nothing to do; the dialog is informational.
        }

        /**
         * RESULT_OK maps to true; a cancelled or failed activity maps to false, which the handlers
         * ignore.
         */
        public static Boolean isFingerprintRegisterOk(Result result) throws Exception {
            return result.resultCode() == Activity.RESULT_OK;
        }

        public static Boolean isFingerprintUnregisterOk(Result result) throws Exception {
            return result.resultCode() == Activity.RESULT_OK;
        }

        public static void onFingerprintCreateError(Throwable throwable) throws Exception {
            logger.error("error when try to create finger print to this user ");
        }

        public static void onFingerprintRemoveError(Throwable throwable) throws Exception {
            logger.error("error when try to remove finger print to this user ");
        }

        public static Boolean isRfidRegisterOk(Result result) throws Exception {
            return result.resultCode() == Activity.RESULT_OK;
        }

        public static Boolean isRfidUnregisterOk(Result result) throws Exception {
            return result.resultCode() == Activity.RESULT_OK;
        }

        public static void onRfidCreateError(Throwable throwable) throws Exception {
            logger.error("error when try to create rfid card to this user ");
        }

        public static void onRfidRemoveError(Throwable throwable) throws Exception {
            logger.error("error when try to remove rfid card to this user ");
        }

    }

    /**
     * Row for a window system that supports an omni hub. GUEST is shown as none in invite mode,
     * and picking GUEST or NONE stores GUEST, so for these systems GUEST also stands for no
     * access.
     */
    public class OmniHubViewHolder extends DeviceViewHolder {
        public WindowActuatorSystem system;

        public CellOmniHubAccessSettingBinding binding;

        public OmniHubViewHolder(@NonNull CellOmniHubAccessSettingBinding binding) {
            super(binding.getRoot());
            this.binding  = binding;
        }

        @Override
        public void bind(AAEDevice device) {
            system = device.getAsWindowActuatorSystem();
            binding.cellAccessControlOmniHubName.setText(system.getName());
            binding.cellAccessControlAccessLevelLayout.setEnabled(true);

            binding.cellAccessControlAccessLevelLayout.setVisibility(View.VISIBLE);
            binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);

            AccessLevel accessLevel = accessLevels.get(system);
            switch (accessLevel) {
                case OWNER:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(getString(R.string.access_access_level_owner).toUpperCase());
                    binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                    binding.cellAccessControlAccessScheduleValue.setText(getString(R.string.access_2b_access_schedule_value));
                    binding.cellAccessControlAccessScheduleLayout.setEnabled(false);
                    break;
                case GUEST:
                    // In invite mode a stored GUEST reads as none, with the schedule hidden;
                    // outside it, the guest label and schedule show.
                    if (inviteMode) {
                        binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_none);
                        binding.cellAccessControlAccessScheduleLayout.setVisibility(View.GONE);
                    } else {
                        binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_guest_label);
                        binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                        List<Rule> authorizedRules = system.getRulesForUser(user);
                        Rule displayRule = displayRules.get(system);
                        // The fallback to the system's first rule for the user applies only when
                        // the signed-in user is not an owner of the system.
                        if (!system.hasOwner(User.currentUser())) {
                            if (displayRule == null) {
                                if (!authorizedRules.isEmpty()) {
                                    displayRule = authorizedRules.get(0);
                                }
                            }
                        }
                        binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(system, displayRule, User.currentUser().getAugLocale()).resolve(getResources()));
                        binding.cellAccessControlAccessScheduleLayout.setEnabled(true);
                    }
                    break;

                case NONE:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_none);
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            binding.cellAccessControlAccessLevelLayout.setOnClickListener(this::onLevelLayoutClick);

        }

        public final void onLevelLayoutClick(View v) {
            openAccessLevelPicker();
        }

        /**
         * Example: picking NONE stores GUEST and shows the none label with the schedule hidden.
         * Picking OWNER stores OWNER, drops the display rule and sends a null rule to the view
         * model.
         */
        public final void onAccessLevelChanged(AccessLevel accessLevel) throws Exception {
            logger.info("Access level changed to {}", accessLevel);
            switch (accessLevel) {
                case OWNER:
                    accessLevels.put(system, AccessLevel.OWNER);
                    displayRules.remove(system);
                    manageEntryCodeViewModel.setWindowSystemRule(Pair.create(system, null));
                    binding.cellAccessControlAccessLevelLevelTextview.setText(getString(R.string.access_access_level_owner).toUpperCase());
                    binding.cellAccessControlAccessScheduleValue.setText(R.string.access_2b_access_schedule_value);
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);
                    break;
                case GUEST:
                case NONE:
                    accessLevels.put(system, AccessLevel.GUEST);
                    binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_none);
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.GONE);
                    break;
                default:
                    accessLevels.put(system, accessLevel);
                    break;
            }
            accessLevelSubject.onNext(accessLevels);
        }

        public void openAccessLevelPicker() {
            final AccessLevelFragment dialog = AccessLevelFragment.newInstance(user, system, accessLevels.get(system));
            showFragment(dialog);

            // Each opening adds another subscription to compositeDisposable; they are all released
            // in onDestroy.
            compositeDisposable.add(dialog
                    .accessLevelTypeSignal()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onAccessLevelChanged, Throwable::printStackTrace));
        }
    }

    /**
     * Row for a window system without omni-hub support. Levels are stored as picked, and the
     * schedule row opens the editor only for a guest.
     */
    public class WindowSystemViewHolder extends DeviceViewHolder {
        public WindowActuatorSystem system;
        public CellWindowsystemAccessSettingBinding binding;

        public WindowSystemViewHolder(@NonNull CellWindowsystemAccessSettingBinding binding) {
            super(binding.getRoot());
            this.binding  = binding;
        }

        @Override
        public void bind(AAEDevice device) {
            system = device.getAsWindowActuatorSystem();
            binding.cellAccessControlWindowSystemName.setText(system.getName());
            binding.cellAccessControlAccessLevelLayout.setEnabled(true);

            binding.cellAccessControlAccessLevelLayout.setVisibility(View.VISIBLE);
            binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);

            AccessLevel accessLevel = accessLevels.get(system);
            switch (accessLevel) {
                case OWNER:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(getString(R.string.access_access_level_owner).toUpperCase());
                    binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                    binding.cellAccessControlAccessScheduleValue.setText(getString(R.string.access_2b_access_schedule_value));
                    binding.cellAccessControlAccessScheduleLayout.setEnabled(false);

                    break;
                case GUEST: {

                    binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_guest_label);
                    binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                    List<Rule> authorizedRules = system.getRulesForUser(user);
                    Rule displayRule = displayRules.get(system);
                    if (!system.hasOwner(User.currentUser())) {
                        if (displayRule == null) {
                            if (!authorizedRules.isEmpty()) {
                                displayRule = authorizedRules.get(0);
                            }
                        }
                    }
                    binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(system, displayRule, User.currentUser().getAugLocale()).resolve(getResources()));
                    binding.cellAccessControlAccessScheduleLayout.setEnabled(true);

                    break;
                }
                case NONE:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_none);
                    binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                    binding.cellAccessControlAccessScheduleLayout.setEnabled(false);
                    break;
                default:
                    break;
            }

            binding.cellAccessControlAccessLevelLayout.setOnClickListener(this::onLevelLayoutClicked);
            binding.cellAccessControlAccessScheduleLayout.setOnClickListener(this::onScheduleLayoutClick);
        }

        private void onLevelLayoutClicked(View v) {
            openAccessLevelPicker();
        }

        public final void onScheduleLayoutClick(View v) {
            onScheduleClicked();
        }

        public final void onAccessLevelChanged(AccessLevel accessLevel) throws Exception {
            accessLevels.put(system, accessLevel);

            switch (accessLevel) {
                case OWNER:
                    displayRules.remove(system);
                    manageEntryCodeViewModel.setWindowSystemRule(Pair.create(system, null));
                    binding.cellAccessControlAccessLevelLevelTextview.setText(getString(R.string.access_access_level_owner).toUpperCase());
                    binding.cellAccessControlAccessScheduleValue.setText(R.string.access_2b_access_schedule_value);
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);
                    break;
                case GUEST:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(getString(R.string.access_access_level_guest).toUpperCase());
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);
                    break;
                case NONE:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_none);
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            accessLevelSubject.onNext(accessLevels);
        }

        public void openAccessLevelPicker() {
            final AccessLevelFragment dialog = AccessLevelFragment.newInstance(user, system, accessLevels.get(system));
            showFragment(dialog);

            compositeDisposable.add(dialog
                    .accessLevelTypeSignal()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onAccessLevelChanged, Throwable::printStackTrace));
        }

        /**
         * OWNER shows a snackbar. GUEST puts the system and its display rule into the view model
         * and opens the schedule editor. NONE does nothing.
         */
        public void onScheduleClicked() {
            AccessLevel accessLevel = accessLevels.get(system);
            if (accessLevel == AccessLevel.OWNER) {
                if (!BrabeFenUtils.isFragmentDetached(AccessControlFragment.this)) {
                    Lunabar.with(coordinatorLayout)
                            .message(R.string.access_4_access_turn_off_auto_delete)
                            .show();
                }
            } else if (accessLevel == AccessLevel.GUEST) {
                AccessScheduleFragment fragment = new AccessScheduleFragment();
                manageEntryCodeViewModel.setWindowSystemRule(Pair.create(system, displayRules.get(system)));
                showFragment(fragment);
            }
        }
    }


    /**
     * Row for an alarm hub. Its click listeners are set once, in the constructor, and they act on
     * the alarmHub field, which bind updates.
     */
    public class AlarmHubViewHolder extends DeviceViewHolder {
        public AlarmHub alarmHub;

        public CellAlarmAccessSettingBinding binding;

        public AlarmHubViewHolder(@NonNull CellAlarmAccessSettingBinding binding) {
            super(binding.getRoot());
            this.binding  = binding;
            binding.cellAccessControlAccessLevelLayout.setOnClickListener(this::onLevelLayoutClicked);
            binding.cellAccessControlAccessScheduleLayout.setOnClickListener(this::onScheduleLayoutClick);
            binding.cellAccessControlAccessSecurityAreas.setOnClickListener(this::onSecurityAreasClick);
        }

        @Override
        public void bind(AAEDevice device) {

            alarmHub = device.getAsAlarmHub();
            if (alarmHub.getName() != null && !alarmHub.getName().isEmpty()) {
                binding.cellAccessControlAlarmHubName.setText(device.getName());

            } else {
                binding.cellAccessControlAlarmHubName.setText(getString(R.string.default_alarm_hub_name));
            }
            binding.cellAccessControlAccessLevelLayout.setEnabled(true);

            binding.cellAccessControlAccessLevelLayout.setVisibility(View.VISIBLE);
            binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);

            // A hub without a level, such as one whose stored credential is neither superuser nor
            // guest, keeps the rest of the row as the last bind left it.
            AccessLevel accessLevel = accessLevels.get(alarmHub);
            if (accessLevel == null) {
                return;
            }
            switch (accessLevel) {
                case OWNER:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(getString(R.string.access_access_level_owner).toUpperCase());
                    binding.cellAccessControlAccessScheduleValue.setText(getString(R.string.access_2b_access_schedule_value));
                    binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                    // Clears the shared selected area. The view model holds a single selection, so
                    // a guest alarm row bound after this shows all areas.
                    chooseSecurityAreaViewModel.updateSelectedSecurityArea(null);

                    binding.cellAccessControlAccessScheduleLayout.setEnabled(false);
                    binding.cellAccessControlAccessSecurityAreas.setEnabled(false);

                    break;
                case GUEST: {
                    binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_guest_label);
                    binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                    Rule displayRule = displayRules.get(alarmHub);

                    // With no display rule, a non-superuser's stored schedule is parsed in the
                    // hub's time zone, unless it is ALWAYS. The result is only shown; it is not
                    // put into displayRules.
                    if (user.getUserID() != null) {
                        CredentialsResponse response = alarmRepository.getAlarmUserCredentialsFromDb(alarmHub.getAlarmId(), user.getUserID());
                        if(response != null ){

                            AlarmAccessSchedule accessSchedule = alarmRepository.getAlarmUserAccessScheduleFromDb(response.getCredentialId());
                            if (!response.isSuperuser()) {

                                if (displayRule == null) {
                                    if (accessSchedule != null && !accessSchedule.getAccessType().equals(AlarmAccessSchedule.AccessRule.ALWAYS.getValue())) {
                                        displayRule = Rule.parse(accessSchedule.getAsScheduleRule(),alarmHub.getTimezoneData(),"");
                                    }
                                }
                            }
                        }
                    }

                    binding.cellAccessControlAccessScheduleValue.setText(getRuleDescription(alarmHub, displayRule, User.currentUser().getAugLocale()).resolve(getResources()));


                    // The area text comes from the shared view-model selection, not from
                    // securityAreas; a null selection reads as all areas.
                    if (chooseSecurityAreaViewModel.getSelectedSecurityArea() != null) {

                        binding.cellAccessControlAccessSecurityAreasValue.setText(chooseSecurityAreaViewModel.getSelectedSecurityArea().getName());

                    } else {
                        binding.cellAccessControlAccessSecurityAreasValue.setText(R.string.access_3_available_for_areas_all_areas);
                    }
                    binding.cellAccessControlAccessScheduleLayout.setEnabled(true);
                    binding.cellAccessControlAccessSecurityAreas.setEnabled(true);

                    break;
                }

                case NONE:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_none);
                    binding.cellAccessControlAccessScheduleTitle.setText(getString(R.string.access_4_2b_access_offline_title));
                    chooseSecurityAreaViewModel.updateSelectedSecurityArea(null);
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.GONE);
                    binding.cellAccessControlAccessSecurityAreas.setVisibility(View.GONE);

                    binding.cellAccessControlAccessScheduleLayout.setEnabled(false);
                    binding.cellAccessControlAccessSecurityAreas.setEnabled(false);
                    break;
                default:
                    break;
            }
        }

        private void onLevelLayoutClicked(View v) {
            openAccessLevelPicker();
        }

        public final void onScheduleLayoutClick(View v) {
            onScheduleClicked();
        }

        public final void onSecurityAreasClick(View v) {
            openSecurityAreaPicker();
        }

        /**
         * Levels are stored as picked; OWNER also drops the display rule and sends a null alarm
         * rule to the view model.
         */
        public final void onAccessLevelChanged(AccessLevel accessLevel) throws Exception {
            accessLevels.put(alarmHub, accessLevel);

            switch (accessLevel) {
                case OWNER:
                    displayRules.remove(alarmHub);
                    manageEntryCodeViewModel.setAlarmRule(Pair.create(alarmHub, null));
                    binding.cellAccessControlAccessLevelLevelTextview.setText(getString(R.string.access_access_level_owner).toUpperCase());
                    binding.cellAccessControlAccessScheduleValue.setText(R.string.access_2b_access_schedule_value);
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);
                    break;
                case GUEST:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(getString(R.string.access_access_level_guest).toUpperCase());
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.VISIBLE);
                    break;
                case NONE:
                    binding.cellAccessControlAccessLevelLevelTextview.setText(R.string.access_access_level_none);
                    binding.cellAccessControlAccessScheduleLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            accessLevelSubject.onNext(accessLevels);
        }

        public void openAccessLevelPicker() {
            final AccessLevelFragment dialog = AccessLevelFragment.newInstance(user, alarmHub, accessLevels.get(alarmHub));
            showFragment(dialog);

            compositeDisposable.add(dialog
                    .accessLevelTypeSignal()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onAccessLevelChanged, Throwable::printStackTrace));
        }

        public void onScheduleClicked() {
            AccessLevel accessLevel = accessLevels.get(alarmHub);
            if (accessLevel == AccessLevel.OWNER) {
                if (!BrabeFenUtils.isFragmentDetached(AccessControlFragment.this)) {
                    Lunabar.with(coordinatorLayout)
                            .message(R.string.access_4_access_turn_off_auto_delete)
                            .show();
                }
            } else if (accessLevel == AccessLevel.GUEST) {
                AccessScheduleFragment fragment = new AccessScheduleFragment();
                manageEntryCodeViewModel.setAlarmRule(Pair.create(alarmHub, displayRules.get(alarmHub)));
                showFragment(fragment);
            }
        }

        /**
         * Opens the area picker for this hub's alarm ID; securityAreas takes the selection only
         * the next time onAlarmRuleChanged runs.
         */
        public void openSecurityAreaPicker() {
            ChooseUserAlarmSecurityAreaFragment chooseUserAlarmSecurityAreaFragment = ChooseUserAlarmSecurityAreaFragment.newInstance(alarmHub.getAlarmId());
            showFragment(chooseUserAlarmSecurityAreaFragment);
        }
    }

    /**
     * Row for a standalone doorbell. The switch is on exactly when its level is OWNER, and
     * toggling it writes OWNER or NONE and publishes accessLevels.
     */
    public class DoorbellViewHolder extends DeviceViewHolder {
        public Doorbell doorbell;
        public CellDoorbellAccessSettingsBinding binding;

        public DoorbellViewHolder(@NonNull CellDoorbellAccessSettingsBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        public void bind(AAEDevice device) {
            doorbell = device.getAsDoorbell();
            int numDevices = adapter.getItemCount();

            // Hide item card labels if there's only one device in the list
            if (numDevices == 1) {
                binding.cellAccessControlDoorbellName.setVisibility(View.GONE);
            } else {
                binding.cellAccessControlDoorbellName.setText(doorbell.getName());
            }

            boolean isEnabled = accessLevels.get(device) == AccessLevel.OWNER;
            // setChecked runs before this bind's listener is attached, so showing the stored level
            // does not publish it again.
            binding.cellAccessControlDoorbellSwitch.setChecked(isEnabled);
            binding.cellAccessControlDoorbellSwitch.setOnCheckedChangeListener(this::onSwitchChanged);
        }

        public final void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
            setDoorbellAccess(isChecked);
        }

        public void setDoorbellAccess(boolean hasAccess) {
            if (hasAccess) {
                accessLevels.put(doorbell, AccessLevel.OWNER);
            } else {
                accessLevels.put(doorbell, AccessLevel.NONE);
            }

            accessLevelSubject.onNext(accessLevels);
        }
    }

    /**
     * Last row, shown only when readOnly is true. It removes the signed-in user, which
     * setupAdapter allows only when that user is the one being viewed and is not the house owner.
     */
    public class RemoveUserViewHolder extends DeviceViewHolder {

        public CellAccessSettingsRemoveBinding binding;


        public RemoveUserViewHolder(@NonNull CellAccessSettingsRemoveBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        @Override
        public void bind(@Nullable AAEDevice device) {
            // The activity is taken at bind time and passed along, so the dialogs built on click
            // use that activity.
            final FragmentActivity activity = getActivity();
            binding.cellAccessSettingsRemove.setOnClickListener(v -> onRemoveClicked(device, activity, v));
        }

        /**
         * The progress dialog is built first but shown only after the confirmation's positive
         * button is pressed.
         */
        public final void confirmRemoveUser(@Nullable AAEDevice device, final FragmentActivity activity) {

            final MaterialDialog dialog = new MaterialDialog.Builder(requireContext())
                    .title(getString(R.string.access_4_remove_user_progress_title,
                            user.firstName,
                            house.getName()))
                    .content(R.string.please_wait_progress_bar)
                    .progress(true, 100)
                    .progressIndeterminateStyle(true)
                    .build();


            new RxMaterialDialogBuilder(activity)
                    .title(R.string.access_3_remove_user)
                    .content(R.string.access_3_remove_user_msg)
                    .positiveText(R.string.access_3_remove_user_confirm)
                    .negativeText(R.string.generic_cancel)
                    .onPositive((dialog1, which) -> performRemoveUser(dialog, activity, dialog1, which))
                    .show();
        }

        public final void onRemoveClicked(AAEDevice device, final FragmentActivity activity, View v) {
            confirmRemoveUser(device, activity);
        }

        /**
         * Closes the progress dialog and then the activity.
         */
        public final void onRemoveSuccess(final MaterialDialog dialog) throws Exception {
            dialog.dismiss();
            getActivity().finish();
        }

        public static void onRemoveUserError(final MaterialDialog dialog, Throwable t) throws Exception {
            logger.error("Error while removing user: {}", t);
            dialog.dismiss();
        }

        /**
         * Removes User.currentUser() from the devices in masterList, tied to this fragment's
         * lifecycle. Success closes the activity; an error is logged, and only the progress dialog
         * closes.
         */
        public final void performRemoveUser(final MaterialDialog dialog, final FragmentActivity activity, MaterialDialog dialog1, DialogAction which) {
            dialog.show();

            compositeDisposable.add(BrabeFenUtils.removeUserFromAllDevices(AccessControlFragment.this.getLifecycle(), activity, User.currentUser(), house, masterList)
                    .subscribe(() -> onRemoveSuccess(dialog),
                            t -> onRemoveUserError(dialog, t)));
        }

    }

}
