/*
 * Provides Hilt injection for the Wi-Fi credential sending fragment by lazily creating a
 * FragmentComponentManager. It wraps the fragment's context and layout inflater with this
 * fragment, so the context and inflated views carry the wrapper. Both onAttach overloads first
 * build the context wrapper and then call inject, which runs only once per instance. The default
 * ViewModel factory is wrapped by Hilt's fragment factory. The component manager is published
 * through a volatile field and a lock; the other fields are plain and are set from the attach
 * path.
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

public abstract class Hilt_SendWifiCredentialFragment extends BaseFragment implements GeneratedComponentManagerHolder {
  /**
   * Filled lazily by componentManager(); volatile so a thread reading it without the lock never
   * sees a partly built object.
   */
  public volatile FragmentComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  /**
   * Created on the first ensureContextWrapper call and kept after that, even if the host context
   * later changes.
   */
  public ContextWrapper contextWrapper;

  /**
   * When true, getContext keeps returning the wrapper after detachment instead of null.
   */
  public boolean contextFixDisabled;

  /**
   * Shared guard for both onAttach overloads, so a second attach does not inject again.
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
    // The first check avoids locking on the common path; the second, under the lock, ensures only
    // one manager is ever assigned.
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
      // Marked before the injector call, so re-entry during injection cannot repeat it.
      injected = true;
      ((SendWifiCredentialFragment_GeneratedInjector) generatedComponent())
          .injectSendWifiCredentialFragment((SendWifiCredentialFragment) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  @CallSuper
  @MainThread
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A retained fragment re-attached to a new activity would still hold the old wrapper;
    // checkState rejects that mismatch.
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
    // A null real context means the fragment is detached; null is returned unless the context fix
    // is disabled.
    if (super.getContext() == null && !contextFixDisabled) {
      return null;
    }
    ensureContextWrapper();
    return contextWrapper;
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle bundle) {
    LayoutInflater inflater = super.onGetLayoutInflater(bundle);
    // Each inflater request gets a clone bound to a context wrapper, so inflated views can reach
    // this fragment's component.
    LayoutInflater wrappedInflater = inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    return wrappedInflater;
  }

  private void ensureContextWrapper() {
    // Both values are captured only on the first call, from the context available at that moment.
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      contextFixDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // The superclass factory is passed in as the fallback for ViewModels not handled by Hilt.
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
