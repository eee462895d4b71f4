/*
 * Holds the two string arguments in one untyped map and converts them to and from a Bundle under
 * the keys lockId and bridgeId. fromBundle builds an instance through the Builder, and the
 * Builder's constructor rejects null. Before building, fromBundle throws IllegalArgumentException
 * when either key is missing or holds null.
 */
package com.brabefen.luna.settings.bridgeV2.setting.view;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

import java.util.HashMap;

/** Arguments of the bridge settings start destination: the lock and the bridge it serves, both required. */
public class BridgeSettingFragmentArgs implements NavArgs {
  public final HashMap arguments = new HashMap();

  private BridgeSettingFragmentArgs() {
  }

  @NonNull
  public static BridgeSettingFragmentArgs fromBundle(@NonNull Bundle bundle) {
    // Sets the class loader before reading, so the Bundle unparcels its contents with this app's
    // classes.
    bundle.setClassLoader(BridgeSettingFragmentArgs.class.getClassLoader());
    // A key present with a null value fails just like a missing key, because getString returns
    // null in both cases.
    if (!bundle.containsKey("lockId") || bundle.getString("lockId") == null) {
      throw new IllegalArgumentException("Required argument \"lockId\" is missing or null.");
    }
    if (!bundle.containsKey("bridgeId") || bundle.getString("bridgeId") == null) {
      throw new IllegalArgumentException("Required argument \"bridgeId\" is missing or null.");
    }
    // Building goes through the Builder, so the same null check and map filling apply to both ways
    // of making an instance.
    return new Builder(bundle.getString("lockId"), bundle.getString("bridgeId")).build();
  }

  @NonNull
  public String getLockId() {
    return (String) arguments.get("lockId");
  }

  @NonNull
  public String getBridgeId() {
    return (String) arguments.get("bridgeId");
  }

  @NonNull
  public Bundle toBundle() {
    Bundle __result = new Bundle();
    // Writes the same two keys that fromBundle reads, so toBundle followed by fromBundle gives
    // back equal values.
    __result.putString("lockId", getLockId());
    __result.putString("bridgeId", getBridgeId());
    return __result;
  }

  public static final class Builder {
    private final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public Builder(@NonNull String lockId, @NonNull String bridgeId) {
      if (lockId == null || bridgeId == null) {
        throw new IllegalArgumentException("Arguments \"lockId\" and \"bridgeId\" are required.");
      }
      this.arguments.put("lockId", lockId);
      this.arguments.put("bridgeId", bridgeId);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public BridgeSettingFragmentArgs build() {
      BridgeSettingFragmentArgs result = new BridgeSettingFragmentArgs();
      result.arguments.putAll(this.arguments);
      return result;
    }
  }
}
