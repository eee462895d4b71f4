/*
 * Reads and writes the code page's navigation arguments. fromBundle requires userId and deviceId,
 * while showPositiveBanner is optional. toBundle writes all three under the keys that
 * CredentialsProcessingFragmentDirections uses for its action to this page.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

/** The code page's user, alarm ("deviceId") and whether it opens with the banner of a code just saved. */
public class ManageUserAlarmCodeFragmentArgs implements NavArgs {
  private final String userId;
  private final String deviceId;
  private final boolean showPositiveBanner;

  private ManageUserAlarmCodeFragmentArgs(String userId, String deviceId, boolean showPositiveBanner) {
    this.userId = userId;
    this.deviceId = deviceId;
    this.showPositiveBanner = showPositiveBanner;
  }

  @NonNull
  public static ManageUserAlarmCodeFragmentArgs fromBundle(@NonNull Bundle bundle) {
    String userId = bundle.getString("userId");
    String deviceId = bundle.getString("deviceId");
    // Either id missing or mapped to null throws, so the @NonNull getters never return null.
    if (userId == null || deviceId == null) {
      throw new IllegalArgumentException("Required arguments \"userId\" and \"deviceId\" are missing or null.");
    }
    // getBoolean gives false for an absent key, so the banner stays off unless a caller sets it.
    return new ManageUserAlarmCodeFragmentArgs(userId, deviceId, bundle.getBoolean("showPositiveBanner"));
  }

  @NonNull
  public String getUserId() {
    return userId;
  }

  @NonNull
  public String getDeviceId() {
    return deviceId;
  }

  public boolean getShowPositiveBanner() {
    return showPositiveBanner;
  }

  @NonNull
  public Bundle toBundle() {
    Bundle result = new Bundle();
    result.putString("userId", userId);
    result.putString("deviceId", deviceId);
    result.putBoolean("showPositiveBanner", showPositiveBanner);
    return result;
  }
}
