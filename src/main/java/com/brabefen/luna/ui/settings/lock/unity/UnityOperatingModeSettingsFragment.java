/*
 * Lets the user pick the lock's operating mode from three toggles and shows an HTML explanation
 * for the chosen mode. onCreate loads the explanation arrays. onStart observes settings and
 * capabilities from the activity-scoped view model and requests only the operating-mode parameter,
 * and onStop removes both observers. Capabilities decide which toggles are visible, while
 * showSettings pushes loaded settings into the toggles, and its setChecked calls re-enter
 * onOpModeChecked. The settingFromModel flag lets onOpModeChecked update the text for those model
 * writes but send only user choices back to the view model.
 */
package com.brabefen.luna.ui.settings.lock.unity;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;
import com.quabevan.ble2.proto.UnityParameterIndex;
import com.quabevan.ble2.proto.UnitySettings;
import com.brabefen.luna.R;
import com.brabefen.luna.databinding.FragmentUnityOperatingModeBinding;
import com.brabefen.luna.framework.Capabilities;
import com.brabefen.luna.model.capability.HostLockOpModes;
import com.brabefen.luna.model.capability.LockCapabilities;
import com.brabefen.luna.ui.BaseFragment;
import com.brabefen.luna.utils.Truss;
import com.brabefen.luna.utils.libextensions.Lunabar;
import com.brabefen.luna.viewmodel.UnitySettingsViewModel;

import java.util.EnumSet;
import java.util.List;

public class UnityOperatingModeSettingsFragment extends BaseFragment {
    public FragmentUnityOperatingModeBinding binding;
    /**
     * True while showSettings checks a toggle, so the onOpModeChecked call it triggers does not
     * write the mode back.
     */
    public boolean settingFromModel = false;
    public UnitySettingsViewModel settingsViewModel;
    public UnitySettings settings = new UnitySettings();
    public LockCapabilities capabilities;

    /**
     * Explanation lines for each mode, loaded from string arrays in onCreate; each entry is one
     * HTML line.
     */
    public String[] normalExplanation;
    public String[] vacationExplanation;
    /**
     * Used for vacation mode in place of vacationExplanation when the lock supports master code
     * setup.
     */
    public String[] vacationMasterExplanation;
    public String[] privacyExplanation;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = FragmentUnityOperatingModeBinding.inflate(inflater, container, false);

        binding.unityOpModeNormal.setOnCheckedChangeListener(this::onOpModeChecked);
        binding.unityOpModePrivacy.setOnCheckedChangeListener(this::onOpModeChecked);
        binding.unityOpModeVacation.setOnCheckedChangeListener(this::onOpModeChecked);

        return binding.getRoot();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        settingsViewModel = ViewModelProviders.of(requireActivity()).get(UnitySettingsViewModel.class);
        // This snapshot is used by pickVacationExplanation; onCapabilitiesChanged receives later
        // values for visibility but does not replace this field.
        capabilities = settingsViewModel.getCapabilities().getValue();
        normalExplanation = res.getStringArray(R.array.unity_opmode_normal);
        vacationExplanation = res.getStringArray(R.array.unity_vacation_opmode);
        vacationMasterExplanation = res.getStringArray(R.array.unity_vacationmaster_opmode);
        privacyExplanation = res.getStringArray(R.array.unity_opmode_privacy);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Observers are added on every start and removed in onStop, so each visible period has one
        // pair registered.
        settingsViewModel.getSettings().observe(this, this::onSettingsChanged);
        settingsViewModel.requestSettings(EnumSet.of(UnityParameterIndex.OPERATING_MODE));
        settingsViewModel.getCapabilities().observe(this, this::onCapabilitiesChanged);
    }

    @Override
    public void onStop() {
        super.onStop();
        settingsViewModel.getSettings().removeObservers(this);
        settingsViewModel.getCapabilities().removeObservers(this);
    }

    public void onCapabilitiesChanged(@NonNull Capabilities caps) {
        // The cast expects the view model to deliver LockCapabilities. A mode missing from the
        // list hides its toggle, and an empty list hides all three.
        List<HostLockOpModes> supportedModes = ((LockCapabilities) caps).getOperatingModes();
        binding.unityOpModeNormal.setVisibility(supportedModes.contains(HostLockOpModes.NORMAL) ? View.VISIBLE : View.GONE);
        binding.unityOpModeVacation.setVisibility(supportedModes.contains(HostLockOpModes.VACATION) ? View.VISIBLE : View.GONE);
        binding.unityOpModePrivacy.setVisibility(supportedModes.contains(HostLockOpModes.PRIVACY) ? View.VISIBLE : View.GONE);
    }

    public void onOpModeChecked(@NonNull CompoundButton buttonView, boolean isChecked) {
        // Unchecked events are ignored, so only the toggle being turned on sets the mode.
        if (!isChecked) return;
        UnitySettings.UnityOperatingMode opMode;
        String[] opModeExplanation;
        // An unknown id returns before anything is changed.
        switch (buttonView.getId()) {
            case R.id.unity_op_mode_normal:
                opMode = UnitySettings.UnityOperatingMode.NORMAL;
                opModeExplanation = normalExplanation;
                break;

            case R.id.unity_op_mode_privacy:
                opMode = UnitySettings.UnityOperatingMode.PRIVACY;
                opModeExplanation = privacyExplanation;
                break;

            case R.id.unity_op_mode_vacation:
                opMode = UnitySettings.UnityOperatingMode.VACATION;
                opModeExplanation = pickVacationExplanation(capabilities);
                break;

            default:
                return;
        }
        // The mode and explanation are updated even for model-driven calls, so the text follows
        // the toggle in both directions.
        settings.setOperatingMode(opMode);
        binding.unityOpModeExplanation.setText(toExplanation(opModeExplanation));
        if (settingFromModel)
            return;

        // A user choice shows the warning and then sends the whole settings object, tagged with
        // the operating-mode parameter, to the view model.
        Lunabar.with(binding.coordinatorLayoutF).message(R.string.settings_lock_unityOperatingMode_warning).duration(Snackbar.LENGTH_SHORT).show();
        settingsViewModel.setSettings(UnityParameterIndex.OPERATING_MODE, settings);
    }

    public static CharSequence toExplanation(String[] explanation) {
        // Each line is parsed as HTML and followed by a newline; a two-line array gives two lines
        // plus a trailing newline, and an empty array gives empty text.
        Truss truss = new Truss();
        // explanation strings are html
        for (String explanationLine : explanation) {
            truss.append(Html.fromHtml(explanationLine)).append('\n');
        }
        return truss.build();
    }

    public final String[] pickVacationExplanation(LockCapabilities caps) {
        // Chooses the master-code text only when the lock supports master code setup.
        return caps.getSupportsMasterCodeSetup()
                ? vacationMasterExplanation
                : vacationExplanation;
    }

    public final void onSettingsChanged(UnitySettings uSettings) {
        if (uSettings == null)
            return;

        showSettings(uSettings);
    }

    public void showSettings(UnitySettings uSettings) {
        // The observed object becomes the local copy that later user choices edit and send back.
        settings = uSettings;
        settingFromModel = true;
        String[] opModeExplanation;
        // setChecked on a toggle that is already checked does not call its listener, so the
        // explanation is also set after the switch to cover that case.
        switch (uSettings.getOperatingMode()) {
            case NORMAL:
                binding.unityOpModeNormal.setChecked(true);
                opModeExplanation = normalExplanation;
                break;

            case VACATION:
                binding.unityOpModeVacation.setChecked(true);
                opModeExplanation = pickVacationExplanation(capabilities);
                break;

            case PRIVACY:
                binding.unityOpModePrivacy.setChecked(true);
                opModeExplanation = privacyExplanation;
                break;

            default:
                return;
        }
        binding.unityOpModeExplanation.setText(toExplanation(opModeExplanation));
        // Cleared only after the toggle update, so any listener call it triggered counted as
        // model-driven.
        settingFromModel = false;
    }

}
