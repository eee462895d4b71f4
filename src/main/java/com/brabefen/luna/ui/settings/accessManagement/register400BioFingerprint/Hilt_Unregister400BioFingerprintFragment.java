/*
 * Connects Unregister400BioFingerprintFragment to a Hilt fragment component. Either onAttach
 * overload wraps the host context on first call and then injects the fragment's fields once. The
 * component manager comes from double-checked locking. getContext returns the cached wrapper,
 * layout inflation uses a cloned inflater with its own wrapper, and the default view-model factory
 * goes through Hilt.
 */
package com.brabefen.luna.ui.settings.accessManagement.register400BioFingerprint;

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

public abstract class Hilt_Unregister400BioFingerprintFragment extends BaseFragment implements GeneratedComponentManagerHolder {
  public ContextWrapper contextWrapper;

  public boolean fragmentGetContextFixDisabled;

  /**
   * volatile makes a manager created on one thread visible to the lock-free read on another.
   */
  public volatile FragmentComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  /**
   * Flipped before the injector call, so repeat attaches do not inject twice and an injection that
   * throws is not attempted again.
   */
  public boolean injected = false;

  @Override
  public Context getContext() {
    // Returns null while detached, except when the fix flag captured at first wrap is true, in
    // which case the old wrapper is returned.
    if (super.getContext() == null && !fragmentGetContextFixDisabled) {
      return null;
    }
    initializeContextWrapper();
    return contextWrapper;
  }

  private void initializeContextWrapper() {
    // Runs its body only while no wrapper exists, so the first host context and flag stay fixed
    // for the fragment's life.
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      fragmentGetContextFixDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  public FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final FragmentComponentManager componentManager() {
    // The first null test avoids locking on every call; the second, under the lock, keeps two
    // racing threads from each making a manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  @CallSuper
  @MainThread
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper wrappedActivity = contextWrapper;
    // Because the first wrapper is never replaced, attaching to another activity fails this check
    // with an IllegalStateException.
    Preconditions.checkState(wrappedActivity == null
        || FragmentComponentManager.findActivity(wrappedActivity) == activity,
        "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    initializeContextWrapper();
    inject();
  }

  @CallSuper
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    initializeContextWrapper();
    inject();
  }

  public void inject() {
    if (!injected) {
      injected = true;
      ((Unregister400BioFingerprintFragment_GeneratedInjector) this.generatedComponent()).injectUnregister400BioFingerprintFragment(UnsafeCasts.<Unregister400BioFingerprintFragment>unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Hands the default factory from the superclass to Hilt's fragment factory, which builds the
    // factory this fragment uses.
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater localInflater = super.onGetLayoutInflater(savedInstanceState);
    // Clones the inflater so views it inflates see a context wrapped for this fragment's
    // component.
    return localInflater.cloneInContext(FragmentComponentManager.createContextWrapper(localInflater, this));
  }
}
