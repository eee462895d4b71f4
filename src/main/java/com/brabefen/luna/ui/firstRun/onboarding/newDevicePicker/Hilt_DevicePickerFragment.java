/*
 * Base class that gives DevicePickerFragment Hilt injection. When the fragment attaches, it wraps
 * the host context once and then injects the fragment once through the lazily created component
 * manager. getContext and the layout inflater both hand out that wrapped context, and the default
 * ViewModel factory is routed through Hilt. The component manager is created at most once, using
 * double-checked locking on a volatile field.
 */
package com.brabefen.luna.ui.firstRun.onboarding.newDevicePicker;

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

public abstract class Hilt_DevicePickerFragment extends BaseFragment implements GeneratedComponentManagerHolder {
  /**
   * Created on the first attach and reused afterwards. getContext returns this wrapper rather than
   * the raw host context.
   */
  public ContextWrapper contextWrapper;

  /**
   * Read from the flag once, at the same moment the wrapper is created.
   */
  public boolean disableGetContextFix;

  public volatile FragmentComponentManager fragmentComponentManager;

  public final Object lock = new Object();

  public boolean injected = false;

  /**
   * Only the first call builds the wrapper, so later attaches keep it. onAttach(Activity) checks
   * that they come from the same activity.
   */
  private void ensureContextWrapper() {
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      disableGetContextFix = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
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
  public Context getContext() {
    // While detached, super.getContext() is null and this returns null. Only when the fix flag is
    // disabled does it go on to return the stored wrapper.
    if (super.getContext() == null && !disableGetContextFix) {
      return null;
    }
    ensureContextWrapper();
    return contextWrapper;
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
    LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
    // The cloned inflater carries a context that leads back to this fragment, so views inflated
    // through it can reach the fragment component.
    return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
  }

  @CallSuper
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    ensureContextWrapper();
    inject();
  }

  @MainThread
  @CallSuper
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper wrapper = contextWrapper;
    // A second attach is allowed only to the same activity as the existing wrapper. Otherwise the
    // precondition fails with the given message.
    Preconditions.checkState(wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
    ensureContextWrapper();
    inject();
  }

  /**
   * Both onAttach overloads call this, and the injected flag keeps injection to a single run per
   * instance.
   */
  public void inject() {
    if (!injected) {
      injected = true;
      ((DevicePickerFragment_GeneratedInjector) this.generatedComponent()).injectDevicePickerFragment(UnsafeCasts.<DevicePickerFragment>unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Wraps the default factory so Hilt can supply view models, and passes the default one to it.
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }

  /**
   * Lazily creates the component manager for this Fragment.
   */
  @SuppressWarnings("ManualMemoization")
  @Override
  public final FragmentComponentManager componentManager() {
    // The first null check skips locking once the manager exists. The second check inside the lock
    // stops two threads from both creating it.
    if (fragmentComponentManager == null) {
      synchronized (lock) {
        if (fragmentComponentManager == null) {
          fragmentComponentManager = createComponentManager();
        }
      }
    }
    return fragmentComponentManager;
  }
}
