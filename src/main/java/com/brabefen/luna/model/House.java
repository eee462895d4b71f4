package com.brabefen.luna.model;

import com.brabefen.luna.model.doorbell.Doorbell;
import com.brabefen.luna.model.intermediary.BridgeData;
import com.brabefen.luna.model.intermediary.HouseData;
import com.brabefen.luna.model.intermediary.LockData;
import com.brabefen.luna.model.intermediary.LockData_Table;
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper;
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.brabefen.luna.model.workswith.NestStructure;
import com.brabefen.luna.alarms.model.AlarmHub;
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A house of the user, with its devices and the users that have access to it. */
public class House {

    /** The Nest structure a house is linked to. */
    public static class NestStruct {
        private final String structure;

        public NestStruct(String structure) {
            this.structure = structure;
        }

        public NestStruct(NestStructure structure) {
            this(structure.getStructureId());
        }

        public String getStructure() {
            return structure;
        }
    }

    private String houseID;
    private String name;
    private String imageUrl;
    private String imageEtag;
    private boolean defaultHousePhoto;
    private String favoriteLockId;
    private NestStruct nestStructure;
    private Double nestTemperature;
    private Map<String, Lock> locksMap = new LinkedHashMap<>();
    private Map<String, AlarmHub> alarmHubMap = new LinkedHashMap<>();
    private Map<String, WindowActuatorSystem> windowActuatorMap = new LinkedHashMap<>();
    private Map<String, Doorbell> doorbellMap = new LinkedHashMap<>();
    private Map<String, User> allUsers = new LinkedHashMap<>();
    private Map<String, String> owners = new LinkedHashMap<>();

    public House() {
    }

    public House(String houseID) {
        this.houseID = houseID;
    }

    public House(String houseID, String name) {
        this.houseID = houseID;
        this.name = name;
    }

    /** The house as the database kept it, with its owners' ids and its stored locks (each with its stored bridge); its other devices and users are filled in by their repositories. */
    public House(HouseData data) {
        this(data.getHouseID(), data.getHouseName());
        imageUrl = data.getImageUrl();
        imageEtag = data.getImageEtag();
        favoriteLockId = data.getFavoriteLockId();
        for (String ownerID : data.getOwnerIDs()) {
            owners.put(ownerID, User.ACCESS_OWNER);
        }
        for (LockData lockData : SQLite.select().from(LockData.class).where(LockData_Table.HouseID.eq(houseID)).queryList()) {
            Lock lock = new Lock(lockData);
            lock.setBridge(storedBridgeOf(lock.getID()));
            locksMap.put(lock.getID(), lock);
        }
        // Its locks carry the capabilities stored for them, as a lock read alone from the database does.
        new LockCapabilitiesRepository(new BrabeFenAPIClientWrapper(BrabeFenUtils.getBrabeFenAPI())).setLockCapabilitiesForLocks(houseLocks());
    }

    /** Takes the other copy's data (a reload or the server's answer) into this instance. */
    public void updateHouse(House other) {
        houseID = other.houseID;
        name = other.name;
        imageUrl = other.imageUrl;
        imageEtag = other.imageEtag;
        defaultHousePhoto = other.defaultHousePhoto;
        favoriteLockId = other.favoriteLockId;
        nestStructure = other.nestStructure;
        nestTemperature = other.nestTemperature;
        locksMap = other.locksMap;
        alarmHubMap = other.alarmHubMap;
        windowActuatorMap = other.windowActuatorMap;
        doorbellMap = other.doorbellMap;
        allUsers = other.allUsers;
        owners = other.owners;
    }

    public String getHouseID() {
        return houseID;
    }

    public void setHouseID(String houseID) {
        this.houseID = houseID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageEtag() {
        return imageEtag;
    }

    public void setImageEtag(String imageEtag) {
        this.imageEtag = imageEtag;
    }

    public boolean isDefaultHousePhoto() {
        return defaultHousePhoto || imageUrl == null || imageUrl.isEmpty();
    }

    /** Marks the house's photo as the default one (its own was removed) or not. */
    public void setDefaultHousePhoto(boolean defaultHousePhoto) {
        this.defaultHousePhoto = defaultHousePhoto;
    }

    /** Sends the picture at {@code uri} as this house's photo; emits true once the house shows it. */
    public io.reactivex.Single<Boolean> updatePicture(android.net.Uri uri, android.content.Context context) {
        return com.brabefen.luna.network.http.BrabeFenAPIClient.updateHousePicture(context, houseID, uri).map(url -> {
            imageUrl = url;
            defaultHousePhoto = false;
            return true;
        });
    }

    public NestStruct getNestStructure() {
        return nestStructure;
    }

    public void setNestStructure(NestStruct nestStructure) {
        this.nestStructure = nestStructure;
    }

    public boolean hasNestEnabled() {
        return nestStructure != null;
    }

    public Double getNestTemperature() {
        return nestTemperature;
    }

    public void setNestTemperature(Double nestTemperature) {
        this.nestTemperature = nestTemperature;
    }

    /** The Nest temperature with one decimal and a degree sign, or an empty text when there is none. */
    public String getFormattedTemperature() {
        return nestTemperature == null ? "" : String.format(java.util.Locale.getDefault(), "%.1f°", nestTemperature);
    }

    public Map<String, Lock> getLocksMap() {
        return locksMap;
    }

    public void setLocksMap(Map<String, Lock> locksMap) {
        this.locksMap = locksMap == null ? new LinkedHashMap<>() : locksMap;
    }

    public List<Lock> houseLocks() {
        return new ArrayList<>(locksMap.values());
    }

    /** Takes {@code lock} out of this house (the house is not saved here). */
    public void removeLock(Lock lock) {
        locksMap.remove(lock.getID());
    }

    /**
     * Reads each lock of this house from the cloud again and updates it in place (a lock that can't
     * be read stays as it was); the house's locks.
     */
    public io.reactivex.Single<List<Lock>> refreshLockInfo() {
        return io.reactivex.Observable.fromIterable(houseLocks())
                .concatMapSingle(lock -> com.brabefen.luna.network.http.BrabeFenAPIClient.getRawLockInfo(lock.getID())
                        .map(json -> {
                            lock.update(new Lock(json));
                            return lock;
                        })
                        .onErrorReturnItem(lock))
                .toList()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public boolean hasLocks() {
        return !locksMap.isEmpty();
    }

    /** The locks of this house that the current user owns. */
    public List<Lock> ownedLocks() {
        List<Lock> owned = new ArrayList<>();
        User user = User.currentUser();
        for (Lock lock : locksMap.values()) {
            if (user != null && user.isOwnerForLock(lock.getID())) {
                owned.add(lock);
            }
        }
        return owned;
    }

    public String getFavoriteLockId() {
        return favoriteLockId;
    }

    public void setFavoriteLockId(String favoriteLockId) {
        this.favoriteLockId = favoriteLockId;
    }

    /** The lock marked as favourite, else the first lock, else null. */
    public Lock getFavoriteLock() {
        Lock favorite = favoriteLockId == null ? null : locksMap.get(favoriteLockId);
        if (favorite != null || locksMap.isEmpty()) {
            return favorite;
        }
        return locksMap.values().iterator().next();
    }

    public Map<String, AlarmHub> getAlarmHubMap() {
        return alarmHubMap;
    }

    public void setAlarmHubMap(Map<String, AlarmHub> alarmHubMap) {
        this.alarmHubMap = alarmHubMap == null ? new LinkedHashMap<>() : alarmHubMap;
    }

    public List<AlarmHub> houseAlarms() {
        return new ArrayList<>(alarmHubMap.values());
    }

    public List<AlarmHub> ownedAlarmHubs() {
        return isCalculatedOwner(User.currentUser()) ? houseAlarms() : new ArrayList<>();
    }

    public Map<String, WindowActuatorSystem> getWindowActuatorMap() {
        return windowActuatorMap;
    }

    public void setWindowActuatorMap(Map<String, WindowActuatorSystem> windowActuatorMap) {
        this.windowActuatorMap = windowActuatorMap == null ? new LinkedHashMap<>() : windowActuatorMap;
    }

    public List<WindowActuatorSystem> houseWaSystems() {
        return new ArrayList<>(windowActuatorMap.values());
    }

    public Map<String, Doorbell> getDoorbellsMap() {
        return doorbellMap;
    }

    public void setDoorbellsMap(Map<String, Doorbell> doorbellMap) {
        this.doorbellMap = doorbellMap == null ? new LinkedHashMap<>() : doorbellMap;
    }

    /** The doorbells and cameras of this house. */
    public ArrayList<Doorbell> houseDoorbells() {
        return new ArrayList<>(doorbellMap.values());
    }

    /** The cameras (doorbells) of this house the signed-in user sees. */
    public List<Doorbell> accessibleCameras() {
        return houseDoorbells();
    }

    /** Whether {@code userId} is the only owner of some lock of this house. */
    public boolean isSoleOwnerForAnyDevice(String userId) {
        for (Lock lock : locksMap.values()) {
            List<String> owners = lock.getOwnerIDs();
            if (owners.size() == 1 && owners.contains(userId)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDoorbells() {
        return !doorbellMap.isEmpty();
    }

    public boolean hasWaSystems() {
        return !windowActuatorMap.isEmpty();
    }

    public boolean hasAlarms() {
        return !alarmHubMap.isEmpty();
    }

    /** A house with no device of any kind. */
    public boolean isEmptyHouse() {
        return !hasLocks() && !hasAlarms() && !hasWaSystems() && !hasDoorbells();
    }

    public List<WindowActuatorSystem> ownedWaSystems() {
        return isCalculatedOwner(User.currentUser()) ? houseWaSystems() : new ArrayList<>();
    }

    /** Users with access to the house, by user id. */
    public Map<String, User> getAllUsers() {
        return allUsers;
    }

    public void setAllUsers(Map<String, User> allUsers) {
        this.allUsers = allUsers == null ? new LinkedHashMap<>() : allUsers;
    }

    /** Owners of the house: user id to name. */
    public Map<String, String> getOwners() {
        return owners;
    }

    public void setOwners(Map<String, String> owners) {
        this.owners = owners == null ? new LinkedHashMap<>() : owners;
    }

    /** True when the user is among the house's users. */
    public boolean hasUser(User user) {
        return user != null && allUsers.containsKey(user.getUserID());
    }

    public boolean hasOwner(User user) {
        return user != null && owners.containsKey(user.getUserID());
    }

    /** Owner of the house, or owner of any of its locks. */
    public boolean isCalculatedOwner(User user) {
        if (user == null) {
            return false;
        }
        if (hasOwner(user)) {
            return true;
        }
        for (Lock lock : locksMap.values()) {
            if (lock.hasOwner(user)) {
                return true;
            }
        }
        return false;
    }

    /** The bridge the bridge sync stored for the lock {@code lockID}, or null. */
    private static Bridge storedBridgeOf(String lockID) {
        for (BridgeData bridge : SQLite.select().from(BridgeData.class).queryList()) {
            if (bridge.getLockIDs().contains(lockID)) {
                return new Bridge(bridge);
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof House && Objects.equals(houseID, ((House) o).houseID);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(houseID);
    }
}
