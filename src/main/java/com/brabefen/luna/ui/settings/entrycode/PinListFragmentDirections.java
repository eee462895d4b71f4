/*
 * Builds the navigation requests that leave the PIN list screen. One goes to a manage-PIN
 * destination: it needs a lock ID and takes an optional credential type and two invite-flow flags.
 * The other goes to a manage-schedule destination with one optional flag. Each request object
 * keeps only what the caller set in its arguments map, and setters return the same object so calls
 * can be chained. getArguments() turns the map into a Bundle and fills unset keys with defaults,
 * and getActionId() names the navigation action. Equality and hashing are derived from the map
 * contents plus that action ID.
 */
package com.brabefen.luna.ui.settings.entrycode;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;
import com.brabefen.luna.model.credential.CredentialType;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Static entry points; each returns a new request object, so callers chain setters on it before
 * passing it to navigation as a NavDirections.
 */
public class PinListFragmentDirections {
  /**
   * lockID is the one required argument, so it goes through the constructor, which rejects null
   * with IllegalArgumentException.
   */
  @NonNull
  public static ActionPinListManagePin actionPinListManagePin(@NonNull String lockID) {
    return new ActionPinListManagePin(lockID);
  }

  @NonNull
  public static ActionPinListManageSchedule actionPinListManageSchedule() {
    return new ActionPinListManageSchedule();
  }

  public static class ActionPinListManagePin implements NavDirections {
    /**
     * Holds only the arguments that were explicitly set, keyed by the same names later used in the
     * Bundle. A missing key means the default in getArguments() applies, and equals() treats a
     * missing key as different from an explicitly set one.
     */
    public final HashMap arguments = new HashMap();

    public ActionPinListManagePin(@NonNull String lockID) {
      if (lockID == null) {
        throw new IllegalArgumentException("Argument \"lockID\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("lockID", lockID);
    }

    /**
     * Replaces the lock ID given to the constructor, with the same null check, so lockID cannot be
     * set to null through this class's constructor or setters.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public ActionPinListManagePin setLockID(@NonNull String lockID) {
      if (lockID == null) {
        throw new IllegalArgumentException("Argument \"lockID\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("lockID", lockID);
      return this;
    }

    /**
     * A null credential type is rejected here just as a null lockID is.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public ActionPinListManagePin setCredentialType(@NonNull CredentialType credentialType) {
      if (credentialType == null) {
        throw new IllegalArgumentException("Argument \"credentialType\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("credentialType", credentialType);
      return this;
    }

    /**
     * The flag is stored boxed as a Boolean; getArguments() and getIsInviteFlow() unbox it again.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public ActionPinListManagePin setIsInviteFlow(boolean isInviteFlow) {
      this.arguments.put("isInviteFlow", isInviteFlow);
      return this;
    }

    /**
     * This flag defaults to true, unlike isInviteFlow, so a caller only needs this setter to turn
     * it off.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public ActionPinListManagePin setIsEntryCodeOnlyInviteFlow(boolean isEntryCodeOnlyInviteFlow) {
      this.arguments.put("isEntryCodeOnlyInviteFlow", isEntryCodeOnlyInviteFlow);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // Builds a fresh Bundle on each call, copying set values and writing defaults for the three
      // optional keys. lockID has no default, so it is written only when the map holds it.
      Bundle __result = new Bundle();
      if (arguments.containsKey("lockID")) {
        String lockID = (String) arguments.get("lockID");
        __result.putString("lockID", lockID);
      }
      if (arguments.containsKey("credentialType")) {
        CredentialType credentialType = (CredentialType) arguments.get("credentialType");
        // Picks the Bundle storage for the credential type: Parcelable if the type implements it,
        // otherwise Serializable, which every Java enum is.
        if (Parcelable.class.isAssignableFrom(CredentialType.class) || credentialType == null) {
          __result.putParcelable("credentialType", (Parcelable) Parcelable.class.cast(credentialType));
        } else if (Serializable.class.isAssignableFrom(CredentialType.class)) {
          __result.putSerializable("credentialType", (Serializable) Serializable.class.cast(credentialType));
        } else {
          throw new UnsupportedOperationException(CredentialType.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
      } else {
        // Default when no credential type was set: PIN, stored with putSerializable.
        __result.putSerializable("credentialType", CredentialType.PIN);
      }
      if (arguments.containsKey("isInviteFlow")) {
        boolean isInviteFlow = (boolean) arguments.get("isInviteFlow");
        __result.putBoolean("isInviteFlow", isInviteFlow);
      } else {
        __result.putBoolean("isInviteFlow", false);
      }
      // With no setters called at all, the Bundle holds isInviteFlow=false and
      // isEntryCodeOnlyInviteFlow=true.
      if (arguments.containsKey("isEntryCodeOnlyInviteFlow")) {
        boolean isEntryCodeOnlyInviteFlow = (boolean) arguments.get("isEntryCodeOnlyInviteFlow");
        __result.putBoolean("isEntryCodeOnlyInviteFlow", isEntryCodeOnlyInviteFlow);
      } else {
        __result.putBoolean("isEntryCodeOnlyInviteFlow", true);
      }
      return __result;
    }

    /**
     * The action ID selects the navigation action in the graph. It also takes part in equals() and
     * hashCode().
     */
    @Override
    public int getActionId() {
      return R.id.action_pinListManagePin;
    }

    /**
     * The getters read only the map, so the defaults applied by getArguments() are not visible
     * to the object getters. The boolean getters fall back to those same defaults when unset.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public String getLockID() {
      return (String) arguments.get("lockID");
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public CredentialType getCredentialType() {
      return (CredentialType) arguments.get("credentialType");
    }

    @SuppressWarnings("unchecked")
    public boolean getIsInviteFlow() {
      return arguments.containsKey("isInviteFlow") ? (boolean) arguments.get("isInviteFlow") : false;
    }

    @SuppressWarnings("unchecked")
    public boolean getIsEntryCodeOnlyInviteFlow() {
      return arguments.containsKey("isEntryCodeOnlyInviteFlow") ? (boolean) arguments.get("isEntryCodeOnlyInviteFlow") : true;
    }

    /**
     * Two requests are equal only if the same keys are present and their values match. For
     * example, one built with setIsInviteFlow(false) and one where the flag was never set produce
     * identical Bundles but are not equal.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionPinListManagePin that = (ActionPinListManagePin) object;
      if (arguments.containsKey("lockID") != that.arguments.containsKey("lockID")) {
        return false;
      }
      if (getLockID() != null ? !getLockID().equals(that.getLockID()) : that.getLockID() != null) {
        return false;
      }
      if (arguments.containsKey("credentialType") != that.arguments.containsKey("credentialType")) {
        return false;
      }
      if (getCredentialType() != null ? !getCredentialType().equals(that.getCredentialType()) : that.getCredentialType() != null) {
        return false;
      }
      if (arguments.containsKey("isInviteFlow") != that.arguments.containsKey("isInviteFlow")) {
        return false;
      }
      if (getIsInviteFlow() != that.getIsInviteFlow()) {
        return false;
      }
      if (arguments.containsKey("isEntryCodeOnlyInviteFlow") != that.arguments.containsKey("isEntryCodeOnlyInviteFlow")) {
        return false;
      }
      if (getIsEntryCodeOnlyInviteFlow() != that.getIsEntryCodeOnlyInviteFlow()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    /**
     * Uses getter values, not key presence, so the two requests in the equals() example hash
     * alike. This still agrees with equals(), which is only stricter.
     */
    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getLockID() != null ? getLockID().hashCode() : 0);
      result = 31 * result + (getCredentialType() != null ? getCredentialType().hashCode() : 0);
      result = 31 * result + (getIsInviteFlow() ? 1 : 0);
      result = 31 * result + (getIsEntryCodeOnlyInviteFlow() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionPinListManagePin(actionId=" + getActionId() + "){"
          + "lockID=" + getLockID()
          + ", credentialType=" + getCredentialType()
          + ", isInviteFlow=" + getIsInviteFlow()
          + ", isEntryCodeOnlyInviteFlow=" + getIsEntryCodeOnlyInviteFlow()
          + "}";
    }
  }

  /**
   * Request to the schedule destination. It has no required argument, so the constructor is empty
   * and the only input is the optional flag.
   */
  public static class ActionPinListManageSchedule implements NavDirections {
    public final HashMap arguments = new HashMap();

    public ActionPinListManageSchedule() {
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public ActionPinListManageSchedule setInvitingPinOnlyUserFlow(boolean invitingPinOnlyUserFlow) {
      this.arguments.put("invitingPinOnlyUserFlow", invitingPinOnlyUserFlow);
      return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    @NonNull
    public Bundle getArguments() {
      // invitingPinOnlyUserFlow is written as false when it was never set.
      Bundle __result = new Bundle();
      if (arguments.containsKey("invitingPinOnlyUserFlow")) {
        boolean invitingPinOnlyUserFlow = (boolean) arguments.get("invitingPinOnlyUserFlow");
        __result.putBoolean("invitingPinOnlyUserFlow", invitingPinOnlyUserFlow);
      } else {
        __result.putBoolean("invitingPinOnlyUserFlow", false);
      }
      return __result;
    }

    @Override
    public int getActionId() {
      return R.id.action_pinListManageSchedule;
    }

    @SuppressWarnings("unchecked")
    public boolean getInvitingPinOnlyUserFlow() {
      return arguments.containsKey("invitingPinOnlyUserFlow") ? (boolean) arguments.get("invitingPinOnlyUserFlow") : false;
    }

    /**
     * As with the PIN request, presence of the key matters: an explicit false and an unset flag
     * are not equal, though both hash the same.
     */
    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionPinListManageSchedule that = (ActionPinListManageSchedule) object;
      if (arguments.containsKey("invitingPinOnlyUserFlow") != that.arguments.containsKey("invitingPinOnlyUserFlow")) {
        return false;
      }
      if (getInvitingPinOnlyUserFlow() != that.getInvitingPinOnlyUserFlow()) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      result = 31 * result + (getInvitingPinOnlyUserFlow() ? 1 : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionPinListManageSchedule(actionId=" + getActionId() + "){"
          + "invitingPinOnlyUserFlow=" + getInvitingPinOnlyUserFlow()
          + "}";
    }
  }
}
