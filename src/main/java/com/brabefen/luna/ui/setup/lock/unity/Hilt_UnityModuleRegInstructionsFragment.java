/*
 * Gives UnityModuleRegInstructionsFragment its Hilt wiring. The first attach creates a component
 * context around the host, obtains the fragment component through a lazily built
 * FragmentComponentManager, and injects the fragment through
 * UnityModuleRegInstructionsFragment_GeneratedInjector. Context, layout inflation and default
 * view-model creation are then served from that component. The unchecked cast in inject means the
 * instance must be a UnityModuleRegInstructionsFragment.
 */
package com.brabefen.luna.ui.setup.lock.unity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_UnityModuleRegInstructionsFragment extends Fragment
        implements GeneratedComponentManagerHolder {
  public ContextWrapper componentContext;

  /**
   * Written at most once under componentManagerLock; volatile publishes it to unlocked readers.
   */
  public volatile FragmentComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  public boolean injected = false;

  /**
   * Decides whether getContext may still return the wrapper after the fragment has lost its host.
   */
  public boolean fragmentContextFixDisabled;

  @CallSuper
  @MainThread
  @Override
  public void onAttach(@NonNull Activity activity) {
    super.onAttach(activity);
    ContextWrapper componentContext = this.componentContext;
    // Catches a retained instance moving to a new activity: an existing wrapper must resolve to
    // the same activity now being attached.
    Preconditions.checkState(componentContext == null
            || FragmentComponentManager.findActivity(componentContext) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    // ensureContextWrapper and inject both do nothing after their first run, so calling them from
    // both overloads creates one wrapper and one injection.
    ensureContextWrapper();
    inject();
  }

  private void ensureContextWrapper() {
    if (componentContext == null) {
      componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      fragmentContextFixDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @NonNull
  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @NonNull
  public FragmentComponentManager createComponentManager() {
    // Overridable hook; componentManager is final but gets its instance from here.
    return new FragmentComponentManager(this);
  }

  @NonNull
  @Override
  public final FragmentComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  @Override
  @CallSuper
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    ensureContextWrapper();
    inject();
  }

  public void inject() {
    if (!injected) {
      // Set before the call, so the injection happens at most once per instance.
      injected = true;
      ((UnityModuleRegInstructionsFragment_GeneratedInjector) generatedComponent()).injectUnityModuleRegInstructionsFragment(UnsafeCasts.<UnityModuleRegInstructionsFragment>unsafeCast(this));
    }
  }

  @NonNull
  @Override
  public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    // Views inflated here get a context bound to this fragment, not the bare host context.
    return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
  }

  @Nullable
  @Override
  public Context getContext() {
    if (super.getContext() == null && !fragmentContextFixDisabled) {
      return null;
    }
    ensureContextWrapper();
    return componentContext;
  }

  @NonNull
  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Wraps the framework's default factory so Hilt can supply this fragment's view models.
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }

  public Hilt_UnityModuleRegInstructionsFragment() {
    super();
  }

  public Hilt_UnityModuleRegInstructionsFragment(@LayoutRes int contentLayoutId) {
    super(contentLayoutId);
  }
}
