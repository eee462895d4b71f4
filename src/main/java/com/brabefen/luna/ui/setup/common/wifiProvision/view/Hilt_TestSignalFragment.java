/*
 * Connects the signal test fragment to Hilt by lazily creating a FragmentComponentManager. It
 * injects the fragment once when it attaches, and wraps its context and layout inflater with this
 * fragment. Both onAttach overloads build the context wrapper before calling inject. getContext
 * returns the wrapper instead of the host context, and the default ViewModel factory is decorated
 * by Hilt's fragment factory. The componentManager field is safe to read across threads through
 * volatile double-checked locking; the remaining state is plain and is set from the attach path.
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

public abstract class Hilt_TestSignalFragment extends BaseFragment implements GeneratedComponentManagerHolder {
  /**
   * Assigned once inside the lock in componentManager(); volatile makes the unlocked null check
   * reliable.
   */
  public volatile FragmentComponentManager componentManager;

  public final Object componentManagerLock = new Object();

  /**
   * The single context wrapper this fragment hands out; it is never rebuilt once set.
   */
  public ContextWrapper contextWrapper;

  /**
   * When true, getContext returns the wrapper after detachment; when false it returns null then.
   */
  public boolean contextFixDisabled;

  /**
   * Guards inject so that either onAttach overload, or both, inject only on the first attach.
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
    // Checking again under the lock keeps two threads that both saw null from creating separate
    // managers.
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
      // Flipped before the injector runs, so a repeated call during or after injection does
      // nothing.
      injected = true;
      ((TestSignalFragment_GeneratedInjector) generatedComponent()).injectTestSignalFragment(UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  @CallSuper
  @MainThread
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    ContextWrapper wrappedContext = this.contextWrapper;
    // Fails the checkState if an existing wrapper points to an activity other than the one now
    // attaching.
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
    // Matches the plain fragment's null when detached, unless the context fix flag is disabled.
    if (super.getContext() == null && !contextFixDisabled) {
      return null;
    }
    ensureContextWrapper();
    return contextWrapper;
  }

  @Override
  public LayoutInflater onGetLayoutInflater(Bundle bundle) {
    LayoutInflater inflater = super.onGetLayoutInflater(bundle);
    // The cloned inflater uses a wrapped context, so views inflated for this fragment can reach
    // its component.
    LayoutInflater wrappedInflater = inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    return wrappedInflater;
  }

  private void ensureContextWrapper() {
    // Runs its body once; the fix flag is read from the same context used to build the wrapper.
    if (contextWrapper == null) {
      contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this);
      contextFixDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Hilt's factory wraps the default one, which stays the fallback for ViewModels not handled by
    // Hilt.
    return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
