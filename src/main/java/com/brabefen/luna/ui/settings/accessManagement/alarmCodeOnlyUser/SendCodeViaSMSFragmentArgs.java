/*
 * Carries the SMS page's two required navigation arguments: fromBundle reads them under the keys
 * "pin" and "houseId", and toBundle writes them back under the same keys, so a bundle made by one
 * can be read by the other.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.navigation.NavArgs;

/** The code to text ("pin") and the house synced when the page is skipped ("houseId"). */
public class SendCodeViaSMSFragmentArgs implements NavArgs {
  private final String pin;
  private final String houseId;

  private SendCodeViaSMSFragmentArgs(String pin, String houseId) {
    this.pin = pin;
    this.houseId = houseId;
  }

  @NonNull
  public static SendCodeViaSMSFragmentArgs fromBundle(@NonNull Bundle bundle) {
    String pin = bundle.getString("pin");
    String houseId = bundle.getString("houseId");
    // getString gives null both for a missing key and for one stored as null, so both cases throw
    // here, which lets the getters promise non-null values.
    if (pin == null || houseId == null) {
      throw new IllegalArgumentException("Required arguments \"pin\" and \"houseId\" are missing or null.");
    }
    return new SendCodeViaSMSFragmentArgs(pin, houseId);
  }

  @NonNull
  public String getPin() {
    return pin;
  }

  @NonNull
  public String getHouseId() {
    return houseId;
  }

  @NonNull
  public Bundle toBundle() {
    Bundle result = new Bundle();
    result.putString("pin", pin);
    result.putString("houseId", houseId);
    return result;
  }
}
