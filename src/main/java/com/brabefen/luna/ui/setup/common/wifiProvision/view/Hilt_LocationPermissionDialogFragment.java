/*
 * Supplies Hilt dependency injection for the location permission dialog fragment. It lazily
 * creates a FragmentComponentManager and wraps the host context and the layout inflater with this
 * fragment, so the context it returns and any view it inflates carry the wrapper. It also injects
 * dependencies once, on attach. Both onAttach overloads build the context wrapper before calling
 * inject. The ViewModel factory is routed through Hilt's fragment factory. Only componentManager
 * is guarded for cross-thread access; the other fields are plain and are set from the attach path.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.view;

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

public abstract class Hilt_LocationPermissionDialogFragment extends BaseFragment implements GeneratedComponentManagerHolder {
  /**
   * Created on first use by componentManager(); volatile so the unlocked first read sees a fully
   * built manager.
   */
  public volatile FragmentComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  /**
   * Built once by ensureContextWrapper and then reused, so getContext keeps returning the same
   * wrapper object.
   */
  public ContextWrapper contextWrapper;

  /**
   * Read together with the wrapper's creation; when true, getContext returns the cached wrapper
   * even after the real context has gone null.
   */
  public boolean contextFixDisabled;

  /**
   * One flag shared by both onAttach overloads, so injection happens at most once per instance.
   */
  public boolean injected = false;

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  public FragmentComponentManager createComponentManager() {
    return new FragmentComponentManager(this);
  }

  @Override
  public final FragmentComponentManager componentManager() {
    // Double-checked locking: the outer check skips the lock once the manager exists, and the
    // inner check stops two racing threads from each creating one.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /**
   * Injects this fragment's dependencies; only the first call has an effect.
   */
  public void inject() {
    if (!injected) {
      // Set before injecting, so a nested or repeated call returns without injecting a second
      // time.
      injected = true;
      ((LocationPermissionDialogFragment_GeneratedInjector) generatedComponent()).injectLocationPermissionDialogFragment(UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  @CallSuper
  @MainThread
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // If a wrapper already exists, it must belong to the activity passed now; attaching to a
    // different activity fails the checkState.
    ContextWrapper wrappedContext = this.contextWrapper;
    Preconditions.checkState(wrappedContext == null || FragmentComponentManager.findActivity(wrappedContext) == activity, "onAttach called multiple times with different Context! Hilt Fragments" +
        " should not be retained.");
    ensureContextWrapper();
    inject();
  }

  @Override
  @CallSuper
  public void onAttach(Context context) {
    super.onAttach(context);
    ensureContextWrapper();
    inject();
  }

  @Override
  public Context getContext() {
    // With the fix enabled (flag false), a detached fragment reports null like a plain fragment;
    // with it disabled, the stale wrapper is returned instead.
    if (super.getContext() == null && !contextFixDisabled) {
      return null;
    }
    ensureContextWrapper();
    return contextWrapper;
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle bundle) {
    LayoutInflater inflater = super.onGetLayoutInflater(bundle);
    // Cloning the inflater with a wrapped context lets views inflated for this fragment reach its
    // component.
    LayoutInflater wrappedInflater = inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    return wrappedInflater;
  }

  private void ensureContextWrapper() {
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      contextFixDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Wraps the default factory, which remains the fallback for ViewModels not handled by Hilt.
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
