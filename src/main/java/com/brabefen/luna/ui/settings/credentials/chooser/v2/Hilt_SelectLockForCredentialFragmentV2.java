package com.brabefen.luna.ui.settings.credentials.chooser.v2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.lifecycle.ViewModelProvider;

import com.brabefen.luna.ui.BaseFragment;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Hilt base class for {@link SelectLockForCredentialFragmentV2}; holds the code that injects
 * {@code this}.
 */
public abstract class Hilt_SelectLockForCredentialFragmentV2 extends BaseFragment implements GeneratedComponentManagerHolder {
  // Holds on to the ContextWrapper created in onAttach so it isn't recreated for each getContext
  // call.
  public ContextWrapper contextWrapper;

  // When true, getContext() keeps returning the wrapper after the fragment is detached.
  public boolean fragmentGetContextFixDisabled;

  /**
   * Volatile, so a thread that skips the lock in componentManager() sees a fully built manager.
   */
  public volatile FragmentComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  public boolean injected = false;

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  public FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  // Ensure that contextWrapper is initialized.
  private void ensureContextWrapper() {
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      fragmentGetContextFixDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public final FragmentComponentManager componentManager() {
    if (componentManager == null) {
      // Checked again under the lock, so two threads racing past the first null check create only
      // one manager.
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /**
   * Sets up the context wrapper and injects dependencies when the fragment is attached.
   */
  @CallSuper
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ensureContextWrapper();
    inject();
  }

  /**
   * Same as {@link #onAttach(Context)}; also checks that the fragment is not re-attached to a
   * different activity.
   */
  @MainThread
  @CallSuper
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper contextWrapper = this.contextWrapper;
    // contextWrapper is null only before the first attach, so this check applies to a re-attach.
    // Re-attaching to a different activity makes checkState throw.
    Preconditions.checkState(
        contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity,
        "onAttach called multiple times with different Context! "
          + "Hilt Fragments should not be retained.");
    ensureContextWrapper();
    inject();
  }

  public void inject() {
    if (!injected) {
      // Set before injecting. Both onAttach overloads call inject(), and this flag makes any later
      // attach skip injection for this instance.
      injected = true;
      ((SelectLockForCredentialFragmentV2_GeneratedInjector) generatedComponent())
          .injectSelectLockForCredentialFragmentV2(UnsafeCasts.<SelectLockForCredentialFragmentV2>unsafeCast(this));
    }
  }

  @Override
  public Context getContext() {
    // While detached this mirrors Fragment.getContext() returning null. If the fix flag read from
    // the context is disabled, the earlier wrapper is returned instead.
    if (super.getContext() == null && !fragmentGetContextFixDisabled) {
      return null;
    }
    ensureContextWrapper();
    return contextWrapper;
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    // Clone the inflater into a Hilt context wrapper built from it.
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater,
        this));
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Wraps the default factory so Hilt-provided view models can be created, falling back to the
    // wrapped factory for the rest.
    return DefaultViewModelFactories.getFragmentFactory(
        this, super.getDefaultViewModelProviderFactory());
  }
}
