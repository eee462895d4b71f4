package com.brabefen.luna.model.intermediary;

import com.brabefen.luna.database.ModelDatabase;
import com.brabefen.luna.model.Lock;
import com.brabefen.luna.model.User;
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A user as the database keeps it between syncs, one row per user id. The user's access to each
 * lock and the rule ids it holds on each lock and window actuator system are kept in one column
 * each, as {@code deviceID=value} entries separated by commas (rule ids joined by ';').
 */
@Table(database = ModelDatabase.class)
public class UserData extends BaseModel {

    @Column
    @PrimaryKey
    String userID;

    @Column
    String firstName;

    @Column
    String lastName;

    @Column
    String email;

    @Column
    String phone;

    @Column
    String lockAccess;

    @Column
    String lockRules;

    @Column
    String windowActuatorRules;

    @Column
    String region;

    public UserData() {
    }

    public UserData(User user) {
        this(user, null, null);
    }

    /**
     * The user with its access to each of [locks] it has access to. Window actuator systems keep
     * no per-user access, so [actuators] adds nothing until rules are set for them.
     */
    public UserData(User user, Collection<Lock> locks, Collection<WindowActuatorSystem> actuators) {
        userID = user.getUserID();
        firstName = user.getFirstName();
        lastName = user.getLastName();
        email = user.getEmail();
        phone = user.getPhoneNumber();
        region = user.getRegion();
        if (locks != null) {
            Map<String, String> access = new LinkedHashMap<>();
            for (Lock lock : locks) {
                if (user.isOwnerForLock(lock)) {
                    access.put(lock.getID(), User.ACCESS_OWNER);
                } else if (user.isGuestForLock(lock)) {
                    access.put(lock.getID(), User.ACCESS_GUEST);
                } else if (user.isCredentialsOnlyForLock(lock)) {
                    access.put(lock.getID(), User.ACCESS_CREDENTIALS_ONLY);
                }
            }
            lockAccess = join(access);
        }
    }

    /** The stored row of this user, or null. */
    public static UserData fromDB(String userID) {
        return SQLite.select().from(UserData.class).where(UserData_Table.userID.eq(userID)).querySingle();
    }

    public String getUserID() {
        return userID;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRegion() {
        return region;
    }

    /** Replaces the ids of the rules this user holds on [lock]. */
    public void setLockRules(List<String> rules, Lock lock) {
        lockRules = put(lockRules, lock.getID(), String.join(";", rules));
    }

    /** Replaces the ids of the rules this user holds on [system]. */
    public void setWindowActuatorRules(List<String> rules, WindowActuatorSystem system) {
        windowActuatorRules = put(windowActuatorRules, system.getID(), String.join(";", rules));
    }

    private static String put(String entries, String key, String value) {
        Map<String, String> map = new LinkedHashMap<>();
        if (entries != null && !entries.isEmpty()) {
            for (String entry : entries.split(",")) {
                int eq = entry.indexOf('=');
                map.put(entry.substring(0, eq), entry.substring(eq + 1));
            }
        }
        map.put(key, value);
        return join(map);
    }

    private static String join(Map<String, String> map) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return out.toString();
    }
}
