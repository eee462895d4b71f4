/*
 * Describes the single navigation action from the user-info screen to the photo step, which
 * carries an optional profileUri string. The static factory creates the action, setProfileUri can
 * replace the value, and getArguments copies the value into a Bundle when navigation reads it.
 * Equality and hashing depend on the argument and the action id.
 */
package com.brabefen.luna.ui.firstRun.signUpFlow;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

import java.util.HashMap;

public class SignupUserInfoFragmentDirections {
  @NonNull
  public static ActionUserinfoToPhoto actionUserinfoToPhoto(@Nullable String profileUri) {
    return new ActionUserinfoToPhoto(profileUri);
  }

  public static class ActionUserinfoToPhoto implements NavDirections {
    /**
     * The key is always present because the constructor stores it, even when the value is null.
     */
    private final HashMap arguments = new HashMap();

    private ActionUserinfoToPhoto(@Nullable String profileUri) {
      this.arguments.put("profileUri", profileUri);
    }

    @NonNull
    public ActionUserinfoToPhoto setProfileUri(@Nullable String profileUri) {
      this.arguments.put("profileUri", profileUri);
      return this;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public Bundle getArguments() {
      Bundle __outBundle = new Bundle();
      // Because the key is always present, the Bundle always has a "profileUri" entry, possibly
      // null.
      if (arguments.containsKey("profileUri")) {
        String profileUri = (String) arguments.get("profileUri");
        __outBundle.putString("profileUri", profileUri);
      }
      return __outBundle;
    }

    @Override
    public int getActionId() {
      return R.id.action_userinfo_to_photo;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public String getProfileUri() {
      return (String) arguments.get("profileUri");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      ActionUserinfoToPhoto that = (ActionUserinfoToPhoto) object;
      // Two actions are equal only if both have the key, their profileUri values match (two nulls
      // count as equal), and their action ids match.
      if (arguments.containsKey("profileUri") != that.arguments.containsKey("profileUri")) {
        return false;
      }
      if (getProfileUri() != null ? !getProfileUri().equals(that.getProfileUri()) : that.getProfileUri() != null) {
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
      // Hashes the same two values that equals compares, so equal actions get equal hash codes.
      result = 31 * result + (getProfileUri() != null ? getProfileUri().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "ActionUserinfoToPhoto(actionId=" + getActionId() + "){"
          + "profileUri=" + getProfileUri()
          + "}";
    }
  }
}
