/*
 * Invitation screen with two buttons, each of which starts SetupActivity for a new user with its
 * own request code.
 */
package com.brabefen.luna.ui.firstRun.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brabefen.luna.R;
import com.brabefen.luna.ui.BaseFragment;
import com.brabefen.luna.ui.setup.SetupActivity;

public class OnboardInvitationFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragment = inflater.inflate(R.layout.fragment_onboard_invitation, container, false);
        fragment.findViewById(R.id.new_user_one_button).
                setOnClickListener(this::onNewUserOneClicked);
        fragment.findViewById(R.id.new_user_two_button).
                setOnClickListener(this::onNewUserTwoClicked);
        return fragment;
    }

    private void onNewUserOneClicked(View v) {
        // Passes 101, the same value that the welcome screen's "invited" option passes.
        Intent intent = SetupActivity.createIntentForNewUser(this.getActivity(), 101);
        startActivity(intent);
    }

    private void onNewUserTwoClicked(View v) {
        // Passes 102. This is the only difference from the first button.
        Intent intent = SetupActivity.createIntentForNewUser(this.getActivity(), 102);
        startActivity(intent);
    }
}
