/*
 * Builds the NavDirections for each exit of the credentials processing page. Each factory method
 * packs its parameters into a Bundle under fixed keys and pairs it with one navigation action id
 * in the nested Action. Methods with no parameters get an Action carrying an empty Bundle. The
 * keys written here must match the names the destination pages read;
 * ManageUserAlarmCodeFragmentArgs.fromBundle, for example, requires userId and deviceId.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

/** Where the credentials flow goes once the user's credentials are loaded, one action per route. */
public class CredentialsProcessingFragmentDirections {
  @NonNull
  public static NavDirections actionCredentialsProcessingFragmentToDigitalPersonalCode(
      @NonNull String alarmId, @NonNull String userId, boolean fromAccessManagement, boolean isEditCode) {
    Bundle args = new Bundle();
    args.putString("alarmId", alarmId);
    args.putString("userId", userId);
    args.putBoolean("fromAccessManagement", fromAccessManagement);
    args.putBoolean("isEditCode", isEditCode);
    return new Action(R.id.action_credentialsProcessingFragment_to_digitalPersonalCode, args);
  }

  @NonNull
  public static NavDirections actionCredentialsProcessingFragmentToManageUserAlarmCode(
      @NonNull String userId, @NonNull String deviceId, boolean showPositiveBanner) {
    Bundle args = new Bundle();
    args.putString("userId", userId);
    args.putString("deviceId", deviceId);
    args.putBoolean("showPositiveBanner", showPositiveBanner);
    return new Action(R.id.action_credentialsProcessingFragment_to_manageUserAlarmCode, args);
  }

  @NonNull
  public static NavDirections actionCredentialsProcessingFragmentToUserAreaAccessManagement() {
    return new Action(R.id.action_credentialsProcessingFragment_to_userAreaAccessManagement);
  }

  @NonNull
  public static NavDirections actionCredentialsProcessingFragmentToKeyFobSetupFragment(
      @NonNull String credentialId, @NonNull String alarmId, @NonNull String[] areaArm) {
    Bundle args = new Bundle();
    args.putString("credentialId", credentialId);
    args.putString("alarmId", alarmId);
    // areaArm goes in as a string array; KeyFobSetupFragment reads it back with getStringArray,
    // and there an absent array becomes an empty list.
    args.putStringArray("areaArm", areaArm);
    return new Action(R.id.action_credentialsProcessingFragment_to_keyFobSetupFragment, args);
  }

  @NonNull
  public static NavDirections actionCredentialsProcessingFragmentToKeyFobDetailsFragment() {
    return new Action(R.id.action_credentialsProcessingFragment_to_keyFobDetailsFragment);
  }

  @NonNull
  public static NavDirections actionCredentialsProcessingFragmentToSendAlarmCode(@NonNull String pin, @NonNull String houseId) {
    Bundle args = new Bundle();
    args.putString("pin", pin);
    args.putString("houseId", houseId);
    return new Action(R.id.action_credentialsProcessingFragment_to_sendAlarmCode, args);
  }

  /** An action with the arguments it takes to its page. */
  static final class Action implements NavDirections {
    private final int actionId;
    private final Bundle arguments;

    Action(int actionId) {
      this(actionId, new Bundle());
    }

    /**
     * The Bundle is stored as given, so ManageUserAlarmCodeFragmentDirections can reuse another
     * action's arguments under its own action id.
     */
    Action(int actionId, @NonNull Bundle arguments) {
      this.actionId = actionId;
      this.arguments = arguments;
    }

    @Override
    public int getActionId() {
      return actionId;
    }

    @NonNull
    @Override
    public Bundle getArguments() {
      return arguments;
    }
  }

  /**
   * Private, so the class only serves its static factory methods.
   */
  private CredentialsProcessingFragmentDirections() {
  }
}
