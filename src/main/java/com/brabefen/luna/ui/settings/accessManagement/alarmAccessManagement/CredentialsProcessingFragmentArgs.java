/*
 * Carries the credentials flow's navigation arguments to and from a Bundle. fromBundle reads them
 * back, requires the three ids and lets the alarm code default to empty. toBundle writes all four
 * back under the same keys. Builder makes an instance directly from four non-null values, with no
 * Bundle involved.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

/**
 * The credentials flow's start: the alarm, the user, the route (a CredentialsRoute constant's name) and the
 * user's alarm code, which may be empty.
 */
public class CredentialsProcessingFragmentArgs implements NavArgs {
  private final String alarmId;
  private final String userId;
  private final String route;
  private final String alarmCode;

  private CredentialsProcessingFragmentArgs(String alarmId, String userId, String route, String alarmCode) {
    this.alarmId = alarmId;
    this.userId = userId;
    this.route = route;
    this.alarmCode = alarmCode;
  }

  @NonNull
  public static CredentialsProcessingFragmentArgs fromBundle(@NonNull Bundle bundle) {
    String alarmId = bundle.getString("alarmId");
    String userId = bundle.getString("userId");
    String route = bundle.getString("route");
    // A missing or null alarmId, userId or route throws here, so the @NonNull getters never hand
    // back a null.
    if (alarmId == null || userId == null || route == null) {
      throw new IllegalArgumentException("Required arguments \"alarmId\", \"userId\" and \"route\" are missing or null.");
    }
    // An absent alarmCode key, or one mapped to null, becomes the empty string through getString's
    // default.
    return new CredentialsProcessingFragmentArgs(alarmId, userId, route, bundle.getString("alarmCode", ""));
  }

  @NonNull
  public String getAlarmId() {
    return alarmId;
  }

  @NonNull
  public String getUserId() {
    return userId;
  }

  @NonNull
  public String getRoute() {
    return route;
  }

  @NonNull
  public String getAlarmCode() {
    return alarmCode;
  }

  @NonNull
  public Bundle toBundle() {
    Bundle result = new Bundle();
    result.putString("alarmId", alarmId);
    result.putString("userId", userId);
    result.putString("route", route);
    // The keys match the ones fromBundle reads, so fromBundle(toBundle()) gives back the same four
    // values; alarmCode is written even when empty.
    result.putString("alarmCode", alarmCode);
    return result;
  }

  public static final class Builder {
    private final String alarmId;
    private final String userId;
    private final String route;
    private final String alarmCode;

    public Builder(@NonNull String alarmId, @NonNull String userId, @NonNull String route, @NonNull String alarmCode) {
      this.alarmId = alarmId;
      this.userId = userId;
      this.route = route;
      this.alarmCode = alarmCode;
    }

    @NonNull
    public CredentialsProcessingFragmentArgs build() {
      return new CredentialsProcessingFragmentArgs(alarmId, userId, route, alarmCode);
    }
  }
}
