/*
 * Welcome screen of onboarding. onCreateView inflates the view binding. onViewCreated then builds
 * the upgrade helper and view model, observes upgrade info and wires three buttons. Sign-in opens
 * LoginActivity. The "invited" and "device setup" options both open SetupActivity for a new user,
 * each with a different code. Any upgrade response that asks for action shows the upgrade dialog
 * over this fragment.
 */
package com.brabefen.luna.ui.firstRun.onboarding;

import base.FragmentBase;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.brabefen.luna.R;
import com.brabefen.luna.databinding.FragmentOnboardWelcomeBinding;
import com.brabefen.luna.model.upgrade.UpgradeInfoResponse;
import com.brabefen.luna.model.upgrade.UpgradeType;
import com.brabefen.luna.ui.common.UpgradeVersionHelper;
import com.brabefen.luna.onboard.login.LoginActivity;
import com.brabefen.luna.ui.setup.SetupActivity;
import com.brabefen.luna.viewmodel.OnboardWelcomeViewModel;

import dagger.hilt.android.AndroidEntryPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AndroidEntryPoint
public class OnboardWelcomeFragment extends FragmentBase {

    public static final Logger LOG = LoggerFactory.getLogger(OnboardWelcomeFragment.class);

    public UpgradeVersionHelper upgradeVersionHelper;
    public OnboardWelcomeViewModel viewModel;
    public FragmentOnboardWelcomeBinding binding;

    /**
     * Shows the dialog only when the upgrade type is set and is not OK. A null type is treated
     * like OK and only logged.
     */
    public final void onUpgradeInfoChanged(UpgradeInfoResponse upgradeInfoResponse) {
        if (upgradeInfoResponse.getUpgradeType() != null &&
                upgradeInfoResponse.getUpgradeType() != UpgradeType.OK) {
            upgradeVersionHelper.displayUpgradeVersionDialog(requireContext(), upgradeInfoResponse, this);
        } else {
            LOG.debug("No update required");
        }
    }

    public final void onSignInClicked(View view) {
        navigateToLogin();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToParent is false because the fragment manager adds the returned root itself.
        binding = FragmentOnboardWelcomeBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created per view. The observer is bound to the view lifecycle, so it stops when the view
        // is destroyed and is registered again if the view is recreated.
        upgradeVersionHelper = new UpgradeVersionHelper();
        viewModel = new ViewModelProvider(this).get(OnboardWelcomeViewModel.class);
        viewModel.getUpgradeLiveData().observe(getViewLifecycleOwner(), response -> onUpgradeInfoChanged(response));
        binding.welcomeSignIn.setOnClickListener(view1 -> onSignInClicked(view1));
        binding.welcomeInvited.setOnClickListener(this::onOptionClicked);
        binding.welcomeDeviceSetup.setOnClickListener(this::onOptionClicked);
    }

    /**
     * Shared by the two option buttons and dispatched on the clicked view's id. Any other id falls
     * through and does nothing.
     */
    public void onOptionClicked(View view) {
        Intent intent;
        switch (view.getId()) {

            case R.id.welcome_invited:
                // Code 101 matches OnboardInvitationFragment's first button.
                intent = SetupActivity.createIntentForNewUser(this.getActivity(), 101);
                startActivity(intent);
                break;

            case R.id.welcome_device_setup:
                // Code 226 is used only for this device-setup option.
                intent = SetupActivity.createIntentForNewUser(this.getActivity(), 226);
                startActivity(intent);
                break;
        }
    }

    /**
     * Opens the login screen as a new activity. This fragment is left in place underneath.
     */
    public void navigateToLogin() {
        Intent intent = new Intent(requireActivity(), LoginActivity.class);
        startActivity(intent);
    }
}
