/*
 * Builds the navigation actions that leave the sensor-selection screen. Each static factory
 * returns a NavDirections object that pairs a destination action id from R.id with its arguments,
 * and the Navigation library reads both from it. The three action classes here keep their
 * arguments in a private untyped HashMap keyed by argument name. The private constructor fills
 * that map, chained setters replace its entries, and getArguments copies it into a fresh Bundle
 * whenever it is asked. The two global actions are not built here: those factories forward to
 * NavSecurityAreasDirections, so callers reach every action from this one class.
 */
package com.brabefen.luna.alarms.security_areas;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.brabefen.luna.NavSecurityAreasDirections;
import com.brabefen.luna.R;

import java.util.Arrays;
import java.util.HashMap;

public class SelectSensorsFragmentDirections {
  /**
   * Starts the action with showBanner already stored, so getShowBanner on the result always finds
   * a value to unbox.
   */
  @NonNull
  public static ActionSensors actionSensors(boolean showBanner) {
    return new ActionSensors(showBanner);
  }

  /**
   * The constructor checks the five values for null in parameter order and throws
   * IllegalArgumentException at the first null one, so a later null argument fails after the
   * earlier ones were already put into the map.
   */
  @NonNull
  public static ActionSelectSensorsToMoveSensorsWarning actionSelectSensorsToMoveSensorsWarning(
      @NonNull String securityAreaName, @NonNull String securityAreaId,
      @NonNull String[] securityAreasThatWillBecomeEmpty, @NonNull String title,
      @NonNull String buttonTitle) {
    return new ActionSelectSensorsToMoveSensorsWarning(securityAreaName, securityAreaId, securityAreasThatWillBecomeEmpty, title, buttonTitle);
  }

  /**
   * Returns an action whose only argument is alarmId; a null alarmId throws
   * IllegalArgumentException instead of being stored.
   */
  @NonNull
  public static ActionSelectSensorsToSecurityAreaHome actionSelectSensorsToSecurityAreaHome(
      @NonNull String alarmId) {
    return new ActionSelectSensorsToSecurityAreaHome(alarmId);
  }

  /**
   * Delegates to NavSecurityAreasDirections, so the returned object, its type and its action id
   * all come from that class rather than from this one.
   */
  @NonNull
  public static NavSecurityAreasDirections.ActionGlobalToModeSettings actionGlobalToModeSettings(
      @NonNull ModeSettings modeSettings) {
    return NavSecurityAreasDirections.actionGlobalToModeSettings(modeSettings );
  }

  /**
   * Same forwarding as above; arg and modeSettings pass through unchanged and in the same order.
   */
  @NonNull
  public static NavSecurityAreasDirections.ActionGlobalToVolumeSettings actionGlobalToVolumeSettings(
      @NonNull VolumeSettings arg, @NonNull ModeSettings modeSettings) {
    return NavSecurityAreasDirections.actionGlobalToVolumeSettings(arg, modeSettings);
  }

  /**
   * Action carrying one boolean; its map always holds showBanner because the only constructor
   * stores it.
   */
  public static class ActionSensors implements NavDirections {
    /**
     * Raw map from argument name to boxed value; the getters cast values back, so each key must
     * only ever be put with the type its getter casts to.
     */
    private final HashMap arguments = new HashMap();

    private ActionSensors(boolean showBanner) {
      this.arguments.put("showBanner", showBanner);
    }

    /**
     * Overwrites the stored flag and returns this same instance, so calls can be chained before
     * the action is used.
     */
    @NonNull
    public ActionSensors setShowBanner(boolean showBanner) {
      this.arguments.put("showBanner", showBanner);
      return this;
    }

    /**
     * A new Bundle is built on every call, so a setter call made after one getArguments call shows
     * up in the next one.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The presence check skips the key when the map lacks it, rather than unboxing a null value.
      if (arguments.containsKey("showBanner")) {
        boolean showBanner = (boolean) arguments.get("showBanner");
        __result.putBoolean("showBanner", showBanner);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_sensors;
    }

    /**
     * The cast unboxes the stored Boolean, which would throw NullPointerException on a missing
     * key; the constructor stores the key, so that case does not arise.
     */
    @SuppressWarnings("unchecked")
    public boolean getShowBanner() {
      return (boolean) arguments.get("showBanner");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSensors that = (ActionSensors) object;
      // Presence is compared before value, so two instances differ when only one of them holds the
      // key.
      if (arguments.containsKey("showBanner") != that.arguments.containsKey("showBanner")) {
        return false;
      }
      if (getShowBanner() != that.getShowBanner()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      // With showBanner true this gives 31*1+1 = 32, then 31*32 + action id = 992 + action id;
      // with false it gives 31, then 961 + action id.
      int result = 1;
      result = 31 * result + (getShowBanner() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSensors(actionId=" + getActionId() + "){"
          + "showBanner=" + getShowBanner()
          + "}";
    }
  }

  /**
   * Action to the move-sensors warning, carrying two strings for one security area, a String[] of
   * security areas, and the title and button title strings for the target screen.
   */
  public static class ActionSelectSensorsToMoveSensorsWarning implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * The half-filled object from a failed check never reaches the caller, because the throw
     * leaves the constructor.
     */
    private ActionSelectSensorsToMoveSensorsWarning(@NonNull String securityAreaName,
        @NonNull String securityAreaId, @NonNull String[] securityAreasThatWillBecomeEmpty,
        @NonNull String title, @NonNull String buttonTitle) {
      if (securityAreaName == null) {
        throw new IllegalArgumentException("Argument \"securityAreaName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("securityAreaName", securityAreaName);
      if (securityAreaId == null) {
        throw new IllegalArgumentException("Argument \"securityAreaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("securityAreaId", securityAreaId);
      if (securityAreasThatWillBecomeEmpty == null) {
        throw new IllegalArgumentException("Argument \"securityAreasThatWillBecomeEmpty\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("securityAreasThatWillBecomeEmpty", securityAreasThatWillBecomeEmpty);
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("title", title);
      if (buttonTitle == null) {
        throw new IllegalArgumentException("Argument \"buttonTitle\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("buttonTitle", buttonTitle);
    }

    @NonNull
    public ActionSelectSensorsToMoveSensorsWarning setSecurityAreaName(
        @NonNull String securityAreaName) {
      if (securityAreaName == null) {
        throw new IllegalArgumentException("Argument \"securityAreaName\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("securityAreaName", securityAreaName);
      return this;
    }

    @NonNull
    public ActionSelectSensorsToMoveSensorsWarning setSecurityAreaId(
        @NonNull String securityAreaId) {
      if (securityAreaId == null) {
        throw new IllegalArgumentException("Argument \"securityAreaId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("securityAreaId", securityAreaId);
      return this;
    }

    /**
     * The array is stored by reference, so a later change to the caller's array shows in
     * getSecurityAreasThatWillBecomeEmpty and in what later getArguments calls put into the
     * bundle.
     */
    @NonNull
    public ActionSelectSensorsToMoveSensorsWarning setSecurityAreasThatWillBecomeEmpty(
        @NonNull String[] securityAreasThatWillBecomeEmpty) {
      if (securityAreasThatWillBecomeEmpty == null) {
        throw new IllegalArgumentException("Argument \"securityAreasThatWillBecomeEmpty\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("securityAreasThatWillBecomeEmpty", securityAreasThatWillBecomeEmpty);
      return this;
    }

    @NonNull
    public ActionSelectSensorsToMoveSensorsWarning setTitle(@NonNull String title) {
      if (title == null) {
        throw new IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("title", title);
      return this;
    }

    @NonNull
    public ActionSelectSensorsToMoveSensorsWarning setButtonTitle(@NonNull String buttonTitle) {
      if (buttonTitle == null) {
        throw new IllegalArgumentException("Argument \"buttonTitle\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("buttonTitle", buttonTitle);
      return this;
    }

    /**
     * Copies each present key into a new Bundle under the same name as in the map, with
     * putStringArray for the array and putString for the four strings.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("securityAreaName")) {
        String securityAreaName = (String) arguments.get("securityAreaName");
        __result.putString("securityAreaName", securityAreaName);
      }
      if (arguments.containsKey("securityAreaId")) {
        String securityAreaId = (String) arguments.get("securityAreaId");
        __result.putString("securityAreaId", securityAreaId);
      }
      if (arguments.containsKey("securityAreasThatWillBecomeEmpty")) {
        String[] securityAreasThatWillBecomeEmpty = (String[]) arguments.get("securityAreasThatWillBecomeEmpty");
        __result.putStringArray("securityAreasThatWillBecomeEmpty", securityAreasThatWillBecomeEmpty);
      }
      if (arguments.containsKey("title")) {
        String title = (String) arguments.get("title");
        __result.putString("title", title);
      }
      if (arguments.containsKey("buttonTitle")) {
        String buttonTitle = (String) arguments.get("buttonTitle");
        __result.putString("buttonTitle", buttonTitle);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_select_sensors_to_move_sensors_warning;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public String getSecurityAreaName() {
      return (String) arguments.get("securityAreaName");
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public String getSecurityAreaId() {
      return (String) arguments.get("securityAreaId");
    }

    /**
     * Returns the stored array itself, not a copy, so changing its elements changes this action's
     * argument.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public String[] getSecurityAreasThatWillBecomeEmpty() {
      return (String[]) arguments.get("securityAreasThatWillBecomeEmpty");
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public String getTitle() {
      return (String) arguments.get("title");
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public String getButtonTitle() {
      return (String) arguments.get("buttonTitle");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      // Each field is compared first for presence, then with a null-safe equals; nulls cannot
      // reach the comparison here because the constructor and setters reject them.
      ActionSelectSensorsToMoveSensorsWarning that = (ActionSelectSensorsToMoveSensorsWarning) object;
      if (arguments.containsKey("securityAreaName") != that.arguments.containsKey("securityAreaName")) {
        return false;
      }
      if (getSecurityAreaName() != null ? !getSecurityAreaName().equals(that.getSecurityAreaName()) : that.getSecurityAreaName() != null) {
        return false;
      }
      if (arguments.containsKey("securityAreaId") != that.arguments.containsKey("securityAreaId")) {
        return false;
      }
      if (getSecurityAreaId() != null ? !getSecurityAreaId().equals(that.getSecurityAreaId()) : that.getSecurityAreaId() != null) {
        return false;
      }
      if (arguments.containsKey("securityAreasThatWillBecomeEmpty") != that.arguments.containsKey("securityAreasThatWillBecomeEmpty")) {
        return false;
      }
      if (getSecurityAreasThatWillBecomeEmpty() != null ? !getSecurityAreasThatWillBecomeEmpty().equals(that.getSecurityAreasThatWillBecomeEmpty()) : that.getSecurityAreasThatWillBecomeEmpty() != null) {
        return false;
      }
      if (arguments.containsKey("title") != that.arguments.containsKey("title")) {
        return false;
      }
      if (getTitle() != null ? !getTitle().equals(that.getTitle()) : that.getTitle() != null) {
        return false;
      }
      if (arguments.containsKey("buttonTitle") != that.arguments.containsKey("buttonTitle")) {
        return false;
      }
      if (getButtonTitle() != null ? !getButtonTitle().equals(that.getButtonTitle()) : that.getButtonTitle() != null) {
        return false;
      }
      // The action id is compared last, after every argument has matched.
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    /**
     * Folds the five arguments and then the action id in declaration order, multiplying by 31 at
     * each step, so swapping two field values changes the hash; Arrays.hashCode hashes the array
     * by its elements.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getSecurityAreaName() != null ? getSecurityAreaName().hashCode() : 0);
      result = 31 * result + (getSecurityAreaId() != null ? getSecurityAreaId().hashCode() : 0);
      result = 31 * result + Arrays.hashCode(getSecurityAreasThatWillBecomeEmpty());
      result = 31 * result + (getTitle() != null ? getTitle().hashCode() : 0);
      result = 31 * result + (getButtonTitle() != null ? getButtonTitle().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSelectSensorsToMoveSensorsWarning(actionId=" + getActionId() + "){"
          + "securityAreaName=" + getSecurityAreaName()
          + ", securityAreaId=" + getSecurityAreaId()
          + ", securityAreasThatWillBecomeEmpty=" + getSecurityAreasThatWillBecomeEmpty()
          + ", title=" + getTitle()
          + ", buttonTitle=" + getButtonTitle()
          + "}";
    }
  }

  /**
   * Action to the security-area home screen with one required string argument; it has the same
   * shape as ActionSecurityAreaHome in SensorsFragmentDirections but uses its own action id.
   */
  public static class ActionSelectSensorsToSecurityAreaHome implements NavDirections {
    private final HashMap arguments = new HashMap();

    /**
     * A null alarmId throws here and in setAlarmId, so the map always holds a non-null String
     * under this key.
     */
    private ActionSelectSensorsToSecurityAreaHome(@NonNull String alarmId) {
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("alarmId", alarmId);
    }

    @NonNull
    public ActionSelectSensorsToSecurityAreaHome setAlarmId(@NonNull String alarmId) {
      if (alarmId == null) {
        throw new IllegalArgumentException("Argument \"alarmId\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("alarmId", alarmId);
      return this;
    }

    /**
     * Builds a new Bundle on each call and copies alarmId into it only when the map holds that
     * key.
     */
    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      if (arguments.containsKey("alarmId")) {
        String alarmId = (String) arguments.get("alarmId");
        __result.putString("alarmId", alarmId);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_select_sensors_to_security_area_home;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public String getAlarmId() {
      return (String) arguments.get("alarmId");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionSelectSensorsToSecurityAreaHome that = (ActionSelectSensorsToSecurityAreaHome) object;
      if (arguments.containsKey("alarmId") != that.arguments.containsKey("alarmId")) {
        return false;
      }
      if (getAlarmId() != null ? !getAlarmId().equals(that.getAlarmId()) : that.getAlarmId() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    /**
     * The null branch yields 0, but alarmId is never null here, so the string's own hash always
     * comes first, then the action id.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getAlarmId() != null ? getAlarmId().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionSelectSensorsToSecurityAreaHome(actionId=" + getActionId() + "){"
          + "alarmId=" + getAlarmId()
          + "}";
    }
  }
}
