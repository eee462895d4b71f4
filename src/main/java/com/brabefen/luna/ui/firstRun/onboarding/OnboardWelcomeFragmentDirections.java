/*
 * Supplies the single navigation action from the welcome screen to the invitation screen, as
 * NavDirections with no arguments.
 */
package com.brabefen.luna.ui.firstRun.onboarding;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

public class OnboardWelcomeFragmentDirections {
  @NonNull
  public static NavDirections actionWelcomeToInvitation() {
    return new ActionOnlyNavDirections(R.id.action_welcome_to_invitation);
  }
}
