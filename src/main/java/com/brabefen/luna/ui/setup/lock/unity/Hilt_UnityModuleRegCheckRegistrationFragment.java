/*
 * Provides Hilt injection for UnityModuleRegCheckRegistrationFragment: on attach it wraps the host
 * context in a component context, lazily builds a FragmentComponentManager, and injects the
 * fragment once. getContext, onGetLayoutInflater and getDefaultViewModelProviderFactory go through
 * that wrapper or Hilt's factory, so context lookups, inflated views and view models all see the
 * fragment's component. inject casts this to UnityModuleRegCheckRegistrationFragment, so the class
 * only works as that fragment's superclass.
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

public abstract class Hilt_UnityModuleRegCheckRegistrationFragment extends Fragment
        implements GeneratedComponentManagerHolder {
  /**
   * Built once by ensureContextWrapper on the first attach or getContext call and then reused;
   * onAttach(Activity) checks later hosts against it.
   */
  public ContextWrapper componentContext;

  /**
   * volatile so the unlocked null test in componentManager sees a fully constructed manager.
   */
  public volatile FragmentComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  public boolean injected = false;

  public boolean fragmentContextFixDisabled;

  @CallSuper
  @MainThread
  @Override
  public void onAttach(@NonNull Activity activity) {
    super.onAttach(activity);
    ContextWrapper componentContext = this.componentContext;
    // A fragment reattached to a different activity would keep a wrapper around the old one, so a
    // mismatch fails the state check instead of injecting against a stale context.
    Preconditions.checkState(componentContext == null
            || FragmentComponentManager.findActivity(componentContext) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    ensureContextWrapper();
    inject();
  }

  private void ensureContextWrapper() {
    if (componentContext == null) {
      componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      // Read only when the wrapper is first built, so it reflects the first host context.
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
    return new FragmentComponentManager(this);
  }

  @NonNull
  @Override
  public final FragmentComponentManager componentManager() {
    if (componentManager == null) {
      // The second null test under the lock stops two threads from each creating a manager.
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
    // Both onAttach overloads call inject, and the flag is set before injecting, so any repeated
    // or reentrant call does nothing.
    if (!injected) {
      injected = true;
      ((UnityModuleRegCheckRegistrationFragment_GeneratedInjector) generatedComponent()).injectUnityModuleRegCheckRegistrationFragment(UnsafeCasts.<UnityModuleRegCheckRegistrationFragment>unsafeCast(this));
    }
  }

  @NonNull
  @Override
  public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
  }

  @Nullable
  @Override
  public Context getContext() {
    // A detached fragment gets null, as Fragment would return, unless the fix is disabled; in that
    // case the cached wrapper is still returned.
    if (super.getContext() == null && !fragmentContextFixDisabled) {
      return null;
    }
    ensureContextWrapper();
    return componentContext;
  }

  @NonNull
  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }

  public Hilt_UnityModuleRegCheckRegistrationFragment() {
    super();
  }

  public Hilt_UnityModuleRegCheckRegistrationFragment(@LayoutRes int contentLayoutId) {
    // Passes the layout to Fragment, whose default onCreateView inflates it.
    super(contentLayoutId);
  }
}
