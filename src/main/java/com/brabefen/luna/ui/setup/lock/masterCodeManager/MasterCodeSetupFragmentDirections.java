/*
 * Builds the navigation action from the master-code setup step to its result page, filling one
 * argument bundle through chained setters. The bundle is created once per action and getArguments
 * returns that same bundle, so setters called later still change it.
 */
package com.brabefen.luna.ui.setup.lock.masterCodeManager;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import com.brabefen.luna.R;

/** The master-code setup's way to its result page, with the lock and whether a retry is left. */
public class MasterCodeSetupFragmentDirections {
  @NonNull
  public static ActionNavMasterCodeSetupToNavMasterCodeSetupResult actionNavMasterCodeSetupToNavMasterCodeSetupResult() {
    return new ActionNavMasterCodeSetupToNavMasterCodeSetupResult();
  }

  public static class ActionNavMasterCodeSetupToNavMasterCodeSetupResult implements NavDirections {
    /**
     * The keys are "lockId" and "needRetry". MasterCodeSetupResultFragment reads needRetry with
     * getBoolean, so an unset value reads as false there.
     */
    private final Bundle arguments = new Bundle();

    @NonNull
    public ActionNavMasterCodeSetupToNavMasterCodeSetupResult setLockId(@Nullable String lockId) {
      arguments.putString("lockId", lockId);
      return this;
    }

    @NonNull
    public ActionNavMasterCodeSetupToNavMasterCodeSetupResult setNeedRetry(boolean needRetry) {
      arguments.putBoolean("needRetry", needRetry);
      return this;
    }

    @Override
    public int getActionId() {
      return R.id.action_nav_master_code_setup_to_nav_master_code_setup_result;
    }

    @NonNull
    @Override
    public Bundle getArguments() {
      return arguments;
    }
  }
}
