package com.brabefen.luna.model;

import com.brabefen.luna.Luna;
import com.brabefen.luna.database.DatabaseSyncUtility;
import com.brabefen.luna.model.intermediary.UserData;
import com.brabefen.luna.model.schedule.Rule;
import com.brabefen.luna.utils.LocaleUtils;
import com.brabefen.luna.network.http.BrabeFenAPIClient;
import com.brabefen.luna.system.LunaConfig;

import com.quabevan.BrabeFen;
import com.quabevan.ble.connection.synchronizers.KeypadFirmwareUpdateInfoResponse;
import com.quabevan.network.AuResult;
import com.quabevan.network.BrabeFenRESTClient;
import dagger.hilt.android.EntryPointAccessors;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.rx2.RxSingleKt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A user of the app: the signed-in one ({@link #currentUser()}) and the others that share its houses
 * and locks. Users read from the cloud are kept by id ({@link #writeToDB()}, {@link #getFromDB(String)}).
 */
public class User {

    /** Access a user has to a lock. */
    public static final String ACCESS_OWNER = "superuser";
    public static final String ACCESS_GUEST = "user";
    public static final String ACCESS_CREDENTIALS_ONLY = "credentialsOnly";

    /** Orders users by full name, case-insensitively. */
    public static final Comparator<User> NAME_COMPARATOR =
            (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.fullName(), b.fullName());

    private static final Map<String, User> STORE = new LinkedHashMap<>();
    private static User currentUser;

    /** The identity fields the cloud sends for a user. */
    public static class UserInfo implements android.os.Parcelable {
        public String UserID;
        public String FirstName;
        public String LastName;
        public String Email;
        public String PhoneNo;
        /** Whether the account has enrolled in service providers' access requests. */
        public Boolean optedInToOrchestra;
        /** The account's region (a country code). */
        public String region;
        /** Whether the account accepted the licence agreement; false while a new one waits for acceptance. */
        public Boolean eulaAccepted;

        public String getEmail() {
            return Email;
        }

        public String getPhoneNo() {
            return PhoneNo;
        }

        /** The user's identifiers in the cloud's form ({@code email:...}, {@code phone:...}). */
        public List<String> getIdentifiers() {
            List<String> identifiers = new ArrayList<>();
            if (Email != null && !Email.isEmpty()) {
                identifiers.add("email:" + Email);
            }
            if (PhoneNo != null && !PhoneNo.isEmpty()) {
                identifiers.add("phone:" + PhoneNo);
            }
            return identifiers;
        }

        public UserInfo() {
        }

        private UserInfo(android.os.Parcel in) {
            UserID = in.readString();
            FirstName = in.readString();
            LastName = in.readString();
            Email = in.readString();
            PhoneNo = in.readString();
            optedInToOrchestra = (Boolean) in.readValue(Boolean.class.getClassLoader());
            region = in.readString();
            eulaAccepted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        }

        public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
            @Override
            public UserInfo createFromParcel(android.os.Parcel in) {
                return new UserInfo(in);
            }

            @Override
            public UserInfo[] newArray(int size) {
                return new UserInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(android.os.Parcel out, int flags) {
            out.writeString(UserID);
            out.writeString(FirstName);
            out.writeString(LastName);
            out.writeString(Email);
            out.writeString(PhoneNo);
            out.writeValue(optedInToOrchestra);
            out.writeString(region);
            out.writeValue(eulaAccepted);
        }

        /** The key the user is stored under: its id, else its phone number, else its email. */
        public String getDatabaseIdentifer() {
            if (UserID != null) {
                return UserID;
            }
            return PhoneNo != null ? PhoneNo : Email;
        }
    }

    private String userID;
    public String firstName;
    private String lastName;
    private String email;
    private String unverifiedEmail;
    private String phoneNumber;
    private String pictureUrl;
    private String thumbnailUrl;
    private String region;
    private LocaleUtils.AugLocale augLocale = new LocaleUtils.AugLocale(Locale.getDefault());
    private boolean invitation;
    private boolean hasPassword = true;
    private final Map<String, String> lockAccess = new LinkedHashMap<>();
    private final Map<String, House> houses = new LinkedHashMap<>();
    private final Map<String, Lock> locks = new LinkedHashMap<>();
    /** Whether the houses were read from the database since the last {@link #invalidate()}. */
    private boolean housesRead;
    private final Map<String, String> pendingUpdates = new LinkedHashMap<>();
    /** The access rules the user holds, by rule id. */
    private final Map<String, Rule> rules = new LinkedHashMap<>();

    public User() {
    }

    public User(String userID) {
        this.userID = userID;
    }

    /** A person known only by name, not yet an account (as a credential-only user is invited). */
    public User(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /** The user a sign-in answered with. */
    public User(BrabeFenAPIClient.LoginResponse login) {
        this.userID = login.userId;
        this.firstName = login.firstName;
        this.lastName = login.lastName;
        this.email = login.email == null || login.email.isEmpty() ? null : login.email.get(0);
        this.phoneNumber = login.phone == null || login.phone.isEmpty() ? null : login.phone.get(0);
    }

    /** The user as the database kept it. */
    public User(UserData data) {
        this.userID = data.getUserID();
        this.firstName = data.getFirstName();
        this.lastName = data.getLastName();
        this.email = data.getEmail();
        this.phoneNumber = data.getPhone();
        this.region = data.getRegion();
    }

    /** The person an entry code belongs to, as a user. */
    public User(com.brabefen.luna.model.entrycode.EntryCodeUser user) {
        this.userID = user.getUserId();
        this.firstName = user.getFirstName();
        this.lastName = user.getLastName();
        this.phoneNumber = user.getPhone();
    }

    public User(UserInfo info) {
        this.userID = info.UserID;
        this.firstName = info.FirstName;
        this.lastName = info.LastName;
        this.email = info.Email;
        this.phoneNumber = info.PhoneNo;
        this.region = info.region == null ? "" : info.region;
    }

    public static synchronized User currentUser() {
        return currentUser;
    }

    /**
     * Makes this the signed-in user; a user with an id is also stored and its id kept in
     * {@link LunaConfig}, so the next start finds the session.
     */
    public static synchronized void setCurrentUser(User user) {
        currentUser = user;
        if (user != null && user.userID != null) {
            STORE.put(user.userID, user);
            LunaConfig.getConfig().setCurrentUserID(user.userID);
        }
    }

    /** The stored user with this id (kept in memory this run, else read from the database), or null. */
    public static synchronized User getFromDB(String userID) {
        if (userID == null) {
            return null;
        }
        User user = STORE.get(userID);
        if (user == null) {
            UserData data = UserData.fromDB(userID);
            user = data == null ? null : new User(data);
        }
        return user;
    }

    public static synchronized List<User> getAll() {
        return new ArrayList<>(STORE.values());
    }

    /** Stores this user under its id, replacing an earlier copy. */
    public synchronized void writeToDB() {
        if (userID != null) {
            STORE.put(userID, this);
        }
    }

    /** Reads the signed-in account's details from the cloud. */
    public Single<User> fetchInfo() {
        return BrabeFenAPIClient.getCurrentUserInfo();
    }

    /** Sends the picture at {@code uri} as this user's profile picture; emits this user with the new picture. */
    public Single<User> updatePicture(android.content.Context context, android.net.Uri uri) {
        return BrabeFenAPIClient.updateUserPicture(context, uri).map(url -> {
            pictureUrl = url;
            thumbnailUrl = null;
            return this;
        });
    }

    public UserInfo toUserInfo() {
        UserInfo info = new UserInfo();
        info.UserID = userID;
        info.FirstName = firstName;
        info.LastName = lastName;
        info.Email = email;
        info.PhoneNo = phoneNumber;
        return info;
    }

    /** Takes over the names, email and phone number of {@code other} where it has them. */
    public void updateIdentityInfo(User other) {
        if (other.firstName != null) {
            firstName = other.firstName;
        }
        if (other.lastName != null) {
            lastName = other.lastName;
        }
        if (other.email != null) {
            email = other.email;
        }
        if (other.phoneNumber != null) {
            phoneNumber = other.phoneNumber;
        }
    }

    public List<Rule> getRules() {
        return new ArrayList<>(rules.values());
    }

    /** Adds access rules; a rule with the id of one already held replaces it. */
    public void addRules(List<Rule> added) {
        for (Rule rule : added) {
            rules.put(rule.getIdentifier() == null ? String.valueOf(rules.size()) : rule.getIdentifier(), rule);
        }
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String fullName() {
        String first = firstName == null ? "" : firstName;
        String last = lastName == null ? "" : lastName;
        return (first + " " + last).trim();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String unverifiedEmail() {
        return unverifiedEmail;
    }

    public void setUnverifiedEmail(String unverifiedEmail) {
        this.unverifiedEmail = unverifiedEmail;
    }

    /** The email is verified when no changed email waits for its confirmation. */
    public boolean checkEmailVerified() {
        return unverifiedEmail == null || unverifiedEmail.isEmpty();
    }

    /**
     * Signs out: forgets the session (access token, current user) on this phone; with
     * {@code clearData} also the users kept this run and the time of the last sync, so the next
     * sign-in syncs afresh. Emits true once done.
     */
    public Single<Boolean> logoutRx(android.content.Context context, boolean clearData) {
        return Single.fromCallable(() -> {
            synchronized (User.class) {
                LunaConfig config = LunaConfig.getConfig();
                config.setAccessToken(null);
                config.setCurrentUserID(null);
                if (clearData) {
                    STORE.clear();
                    config.setLastDatabaseSyncTime(null);
                }
                config.save();
                currentUser = null;
            }
            return true;
        });
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** The phone number in international form ("+1 650-253-0000"), or as stored when it can't be read. */
    public String getInternationalFormattedPhoneNumber() {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return phoneNumber;
        }
        com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
        try {
            return util.format(util.parse(phoneNumber, null), com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            return phoneNumber;
        }
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** Email if there is one, else phone number, else the user id. */
    public String getBestIdentifier() {
        if (email != null && !email.isEmpty()) {
            return email;
        }
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            return phoneNumber;
        }
        return userID;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl == null ? pictureUrl : thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public LocaleUtils.AugLocale getAugLocale() {
        return augLocale;
    }

    public void setAugLocale(LocaleUtils.AugLocale augLocale) {
        this.augLocale = augLocale;
    }

    public boolean isInvitation() {
        return invitation;
    }

    public void setInvitation(boolean invitation) {
        this.invitation = invitation;
    }

    public boolean hasPassword() {
        return hasPassword;
    }

    public void setHasPassword(boolean hasPassword) {
        this.hasPassword = hasPassword;
    }

    public boolean isCurrentUser() {
        User current = currentUser();
        return current != null && Objects.equals(current.userID, userID);
    }

    /** Records this user's access to a lock ({@link #ACCESS_OWNER}, {@link #ACCESS_GUEST}...). */
    public void setLockAccess(String lockID, String access) {
        lockAccess.put(lockID, access);
    }

    public boolean isOwnerForLock(String lockID) {
        readHouses();
        return ACCESS_OWNER.equals(lockAccess.get(lockID));
    }

    public boolean isOwnerForLock(Lock lock) {
        return lock != null && isOwnerForLock(lock.getID());
    }

    public boolean owns(Lock lock) {
        return isOwnerForLock(lock);
    }

    /** The access this user has on {@code lock}: owner, guest, or null when none. */
    public Role userRoleForLock(Lock lock) {
        if (lock == null) {
            return null;
        }
        if (lock.hasOwner(this)) {
            return Role.OWNER;
        }
        return lock.isGuest(this) ? Role.GUEST : null;
    }

    public boolean isGuestForLock(Lock lock) {
        return lock != null && ACCESS_GUEST.equals(lockAccess.get(lock.getID()));
    }

    public boolean isInvitedToLock(Lock lock) {
        return invitation && lock != null && lockAccess.containsKey(lock.getID());
    }

    /** Whether the user has only credentials (no app access) on this lock. */
    public boolean isCredentialsOnlyForLock(Lock lock) {
        return lock != null && ACCESS_CREDENTIALS_ONLY.equals(lockAccess.get(lock.getID()));
    }

    /** Whether the user is one of {@code entryCodeOnlyUsers}, the holders of credentials alone on {@code lock}. */
    public boolean isCredentialsOnlyForLock(Lock lock, List<com.brabefen.luna.model.entrycode.EntryCodeUser> entryCodeOnlyUsers) {
        if (lock == null || userID == null) {
            return false;
        }
        for (com.brabefen.luna.model.entrycode.EntryCodeUser holder : entryCodeOnlyUsers) {
            if (userID.equals(holder.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /** This user's first credential of {@code type} among {@code credentials}, or null. */
    public com.brabefen.luna.model.credential.Credential getCredentialByType(
            com.brabefen.luna.model.credential.CredentialType type, List<com.brabefen.luna.model.credential.Credential> credentials) {
        List<com.brabefen.luna.model.credential.Credential> own = getCredentialListByType(type, credentials);
        return own.isEmpty() ? null : own.get(0);
    }

    /** This user's credentials of {@code type} among {@code credentials}. */
    public List<com.brabefen.luna.model.credential.Credential> getCredentialListByType(
            com.brabefen.luna.model.credential.CredentialType type, List<com.brabefen.luna.model.credential.Credential> credentials) {
        List<com.brabefen.luna.model.credential.Credential> own = new ArrayList<>();
        for (com.brabefen.luna.model.credential.Credential credential : credentials) {
            if (credential.getType() == type && userID != null && userID.equals(credential.getUser().getUserId())) {
                own.add(credential);
            }
        }
        return own;
    }

    /** Whether the user has only credentials on every lock of the house it has access to. */
    public boolean isCredentialOnlyForHouse(House house) {
        boolean any = false;
        for (Lock lock : house.houseLocks()) {
            String access = lockAccess.get(lock.getID());
            if (access == null) {
                continue;
            }
            if (!ACCESS_CREDENTIALS_ONLY.equals(access)) {
                return false;
            }
            any = true;
        }
        return any;
    }

    public boolean isDefinedOwnerOf(House house) {
        return house != null && house.hasOwner(this);
    }

    public boolean isCalculatedOwnerOf(House house) {
        return house != null && house.isCalculatedOwner(this);
    }

    /**
     * The signed-in user's houses, with their locks (this user among the owners of those it owns) and alarm hubs,
     * are those the database sync stored: they are read once, and again after each {@link #invalidate()}; houses
     * added meanwhile are kept.
     */
    private synchronized void readHouses() {
        if (housesRead || !isCurrentUser()) {
            return;
        }
        housesRead = true;
        for (House house : EntryPointAccessors.fromApplication(Luna.getApp(), DatabaseSyncUtility.SyncEntryPoint.class).houseRepository().housesFromDB()) {
            if (!houses.containsKey(house.getHouseID())) {
                for (Lock lock : house.houseLocks()) {
                    if (lock.getOwnerIDs().contains(userID)) {
                        lock.addUser(this, Role.OWNER);
                    }
                }
                addHouse(house);
            }
        }
    }

    public Map<String, House> getHousesMap() {
        readHouses();
        return houses;
    }

    public List<House> getHouses() {
        readHouses();
        return new ArrayList<>(houses.values());
    }

    public House getHouse(String houseID) {
        readHouses();
        return houseID == null ? null : houses.get(houseID);
    }

    /** The first house, or null. */
    public House getHouse() {
        readHouses();
        return houses.isEmpty() ? null : houses.values().iterator().next();
    }

    public void addHouse(House house) {
        houses.put(house.getHouseID(), house);
        for (Lock lock : house.houseLocks()) {
            locks.put(lock.getID(), lock);
        }
    }

    public List<Lock> locks() {
        readHouses();
        return new ArrayList<>(locks.values());
    }

    public Lock getLock(String lockID) {
        readHouses();
        return locks.get(lockID);
    }

    /** The keypad with this id among the user's locks, or null. */
    public Keypad getKeypad(String keypadID) {
        for (Lock lock : locks()) {
            Keypad keypad = lock.getKeypad();
            if (keypad != null && keypad.getID().equals(keypadID)) {
                return keypad;
            }
        }
        return null;
    }

    /** Firmware offered and not yet installed: device id to the offered version. */
    public Map<String, String> getPendingUpdates() {
        return pendingUpdates;
    }

    /**
     * Asks the cloud, for the keypad of each of the user's locks, whether newer firmware is offered:
     * an offered version is kept in the keypad and in {@link #getPendingUpdates()} under its id.
     */
    public Completable fetchAvailableKeypadFirmwareUpdates() {
        BrabeFenRESTClient client = BrabeFen.restClient();
        return Observable.fromIterable(locks())
                .filter(Lock::hasKeypad)
                .flatMapCompletable(lock -> fetchKeypadFirmwareUpdate(client, lock.getKeypad()));
    }

    private Completable fetchKeypadFirmwareUpdate(BrabeFenRESTClient client, Keypad keypad) {
        return RxSingleKt.<AuResult<KeypadFirmwareUpdateInfoResponse>>rxSingle(Dispatchers.getIO(),
                        (scope, continuation) -> client.getKeypadFirmwareUpdateInfo(
                                keypad.getID(), keypad.getFirmwareVersion(), continuation))
                .flatMapCompletable(result -> {
                    if (result instanceof AuResult.Failure) {
                        return Completable.error(((AuResult.Failure) result).getError());
                    }
                    KeypadFirmwareUpdateInfoResponse.FirmwareUpdateInfo info =
                            ((AuResult.Success<KeypadFirmwareUpdateInfoResponse>) result).getValue().getUpdateInfo();
                    synchronized (this) {
                        if (info == null) {
                            pendingUpdates.remove(keypad.getID());
                        } else {
                            keypad.setPendingFirmwareVersion(info.getVersion());
                            pendingUpdates.put(keypad.getID(), info.getVersion());
                        }
                    }
                    return Completable.complete();
                });
    }

    /** Forgets the houses and locks read so far, so that they are read from the database again. */
    public synchronized void invalidate() {
        houses.clear();
        locks.clear();
        housesRead = false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof User && Objects.equals(userID, ((User) o).userID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userID);
    }
}
