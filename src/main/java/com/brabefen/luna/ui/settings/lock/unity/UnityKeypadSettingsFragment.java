/*
 * Displays the lock's keypad settings, held in a UnitySettingsViewModel shared at activity scope.
 * onCreate takes a snapshot of the capabilities. onCreateView hides rows the lock does not support
 * and wires the listeners. onStart subscribes to settings and asks for the one-touch and
 * operating-mode parameters. Loaded settings reach the views through onSettingsLoaded and
 * showSettings, while a user toggle goes back through applyOneTouch, and the settingFromModel flag
 * tells these two directions apart. The security and operating-mode rows both navigate away
 * through navigateFromView.
 */
package com.brabefen.luna.ui.settings.lock.unity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavDirections;
import androidx.navigation.Navigation;

import com.google.android.material.snackbar.Snackbar;
import com.quabevan.ble2.proto.UnityParameterIndex;
import com.quabevan.ble2.proto.UnitySettings;
import com.brabefen.luna.R;
import com.brabefen.luna.commons.ResOrString;
import com.brabefen.luna.databinding.FragmentUnityKeypadSettingsBinding;
import com.brabefen.luna.model.capability.LockCapabilities;
import com.brabefen.luna.ui.BaseFragment;
import com.brabefen.luna.utils.libextensions.Lunabar;
import com.brabefen.luna.viewmodel.UnitySettingsViewModel;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keypad settings fragment
 */
public class UnityKeypadSettingsFragment extends BaseFragment {

    public static final Logger LOG = LoggerFactory.getLogger(UnityKeypadSettingsFragment.class);

    public FragmentUnityKeypadSettingsBinding binding;
    /**
     * True only while showSettings writes model values into the switch, so the switch listener
     * does not send them back to the view model.
     */
    public boolean settingFromModel = false;
    public UnitySettingsViewModel settingsViewModel;
    /**
     * The local copy that applyOneTouch edits; showSettings replaces it with the object delivered
     * by the view model, so an edit made before the first load goes into this empty instance.
     */
    public UnitySettings settings = new UnitySettings();
    public LockCapabilities capabilities;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsViewModel = ViewModelProviders.of(requireActivity()).get(UnitySettingsViewModel.class);
        // This is the value current at creation and is read once; onCreateView dereferences it
        // without a null check, so capabilities must already be loaded when the fragment is
        // created.
        capabilities = settingsViewModel.getCapabilities().getValue();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = FragmentUnityKeypadSettingsBinding.inflate(inflater);
        // The security row needs both wrong-code and shutdown-time support, and either one missing
        // hides it.
        binding.unityKeypadSecurityButtonInner.setVisibility((capabilities.getWrongCode() && capabilities.getShutdownTime()) ? View.VISIBLE : View.GONE);
        binding.unityKeypadOneTouchSwitch.setVisibility(capabilities.getOneTouch() ? View.VISIBLE : View.GONE);
        binding.unityOperatingMode.setVisibility(capabilities.getOperatingModes().isEmpty() ? View.GONE : View.VISIBLE);

        binding.unityOperatingMode.setOnClickListener(this::onOperatingModeClick);
        binding.unityKeypadSecurityButton.setOnClickListener(this::onSecurityClick);
        binding.unityKeypadOneTouchSwitch.setOnCheckedChangeListener(this::onOneTouchChecked);

        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Removing earlier observers first keeps a repeated onStart from registering this fragment
        // twice on the same LiveData.
        settingsViewModel.getSettings().removeObservers(this);
        settingsViewModel.getSettings().observe(this, this::onSettingsLoaded);
        settingsViewModel.requestSettings(EnumSet.of(UnityParameterIndex.ONE_TOUCH_LOCK, UnityParameterIndex.OPERATING_MODE));
    }

    public final void onOneTouchChecked(CompoundButton buttonView, boolean isChecked) {
        applyOneTouch(isChecked);
    }

    public final void onSettingsLoaded(UnitySettings uSettings) {
        if (uSettings == null)
            return;

        showSettings(uSettings);
    }

    public void showSettings (UnitySettings uSettings) {
        settings = uSettings;
        // The flag is set before setChecked because setChecked calls onOneTouchChecked when the
        // state changes; applyOneTouch then stores the value but skips the write-back and the
        // snackbar.
        settingFromModel = true;

        binding.unityKeypadOneTouchSwitch.setChecked(uSettings.isOneTouchLockEnabled());
        settingFromModel = false;

        ResOrString opModeText = describeOperatingMode(uSettings.getOperatingMode());
        binding.unityOperatingMode.setValue(opModeText.resolve(requireContext()));
    }

    public void applyOneTouch(boolean isEnabled) {
        // The local copy is updated even for model-driven calls, but only user changes reach the
        // view model, which receives the whole settings object tagged with the one-touch
        // parameter, and show a short warning.
        settings.setOneTouchLock(isEnabled);
        if (settingFromModel)
            return;
        settingsViewModel.setSettings(UnityParameterIndex.ONE_TOUCH_LOCK, settings);
        Lunabar.with(binding.coordinatorLayoutF).message(R.string.settings_lock_oneTouch_warning).duration(Snackbar.LENGTH_SHORT).show();
    }

    /**
     * A null mode falls back to a string resource; otherwise the enum's toString text is shown as
     * it is.
     */
    public static ResOrString describeOperatingMode(UnitySettings.UnityOperatingMode operatingMode) {
        if (operatingMode != null) {
            return new ResOrString(operatingMode.toString());
        }
        return new ResOrString(R.string.settings_lock_lockSettings_description);
    }

    public void navigateFromView(@NonNull View view) {
        NavDirections directions;
        // Maps the clicked row's view id to a navigation action; any other id is logged at debug
        // level and nothing happens.
        switch (view.getId()) {
            case R.id.unity_keypad_security_button:
                directions = UnityKeypadSettingsFragmentDirections.actionKeypadToSecurity();
                break;

            case R.id.unity_operating_mode:
                directions = UnityKeypadSettingsFragmentDirections.actionKeypadToOperatingMode();
                break;

            default:
                LOG.debug("I have no idea what {} is", view.getId());
                return;

        }
        // The navigation controller is looked up from the clicked view itself.
        Navigation.findNavController(view).navigate(directions);
    }


    private void onOperatingModeClick(@NonNull View view) {
        navigateFromView(view);
    }

    private void onSecurityClick(@NonNull View view) {
        navigateFromView(view);
    }

}
