/*
 * Shows and edits a lock's device settings: language, volume, ringtone, inside indicator light and
 * delivery box mode. Capabilities, read once from the activity-scoped UnitySettingsViewModel,
 * decide which rows are visible and which popup menu entries exist when the view is built. onStart
 * subscribes to the view model's settings and requests six parameters. Each non-null UnitySettings
 * it emits replaces the local copy, and refreshViews then redraws the rows. A user change mutates
 * that same object, sends it back through setSettings tagged with the changed parameter index and
 * shows a short confirmation bar. The settingsUpdating flag stops switch changes made by
 * refreshViews from being saved as user edits.
 */
package com.brabefen.luna.ui.settings.lock.unity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.google.android.material.snackbar.Snackbar;
import com.quabevan.ble2.proto.UnityParameterIndex;
import com.quabevan.ble2.proto.UnitySettings;
import com.brabefen.luna.R;
import com.brabefen.luna.analytics.LunaEvent;
import com.brabefen.luna.databinding.FragmentUnityDeviceSettingsBinding;
import com.brabefen.luna.model.capability.LockCapabilities;
import com.brabefen.luna.model.capability.response.SupportedLockLanguagesModel;
import com.brabefen.luna.model.capability.response.SupportedRingtoneModel;
import com.brabefen.luna.model.capability.response.SupportedRingtoneVolumeModel;
import com.brabefen.luna.ui.BaseFragment;
import com.brabefen.luna.ui.settings.lock.unity.ringtone.UnityRingtoneSettingsFragmentArgs;
import com.brabefen.luna.utils.libextensions.Lunabar;
import com.brabefen.luna.viewmodel.UnitySettingsViewModel;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UnityDeviceSettingsFragment extends BaseFragment {

    public FragmentUnityDeviceSettingsBinding binding;
    public UnitySettingsViewModel settingsViewModel;

    /**
     * Starts as a fresh object so the handlers have something to mutate before the first emission
     * arrives; each non-null emission replaces it.
     */
    public UnitySettings settings = new UnitySettings();

    public PopupMenu languagePopupMenu;
    public PopupMenu volumePopupMenu;

    public List<SupportedLockLanguagesModel> languages;
    public List<SupportedRingtoneModel> ringtones;
    public List<SupportedRingtoneVolumeModel> ringtoneVolumes;
    /**
     * Maps each language's menu text to its getBleValue() number, so a clicked item can be
     * resolved from its title.
     */
    public Map<String, Integer> languageBleValues;

    public LockCapabilities lockCapabilities;

    /**
     * True only while refreshViews sets the switch states, so the change handlers record the value
     * but skip the save.
     */
    public boolean settingsUpdating = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so this fragment shares the view model, with its capabilities
        // and settings, with other fragments of the same activity.
        settingsViewModel = ViewModelProviders.of(requireActivity()).get(UnitySettingsViewModel.class);
        // Capabilities are read once here. onCreateView dereferences them without a check, so they
        // must already be loaded when this fragment is created.
        lockCapabilities = settingsViewModel.getCapabilities().getValue();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        binding = FragmentUnityDeviceSettingsBinding.inflate(inflater, container, false);

        languages = lockCapabilities.getSupportedLockLanguages();
        // The row shows when either the plain language list or the supported-language list has
        // entries, but the popup below is built only from the supported-language list.
        binding.unityDeviceLanguage.setVisibility(!lockCapabilities.getLanguages().isEmpty() || (languages != null && !languages.isEmpty()) ? View.VISIBLE : View.GONE);

        ringtoneVolumes = lockCapabilities.getSupportedRingtoneVolumes();
        ringtones = lockCapabilities.getSupportedRingtones();
        // The ringtone row shows when either the ringtone list or the ringtone volume list has
        // entries; refreshViews prefers the ringtone list when both are present.
        binding.unityDeviceRingtone.setVisibility(!ringtoneVolumes.isEmpty() || !ringtones.isEmpty() ? View.VISIBLE : View.GONE);

        binding.unityDeviceVolume.setVisibility(!lockCapabilities.getVolume().isEmpty() ? View.VISIBLE : View.GONE);

        binding.unityDeviceInsideIndicatorSwitch.setVisibility(lockCapabilities.getInsideLED() ? View.VISIBLE : View.GONE);

        binding.unityDeviceDeliveryBoxMode.setVisibility(lockCapabilities.getSupportsDeliveryMode() ? View.VISIBLE : View.GONE);

        // Populate language options
        if (languages != null && !languages.isEmpty()) {
            // Entries missing text or a value are left out of this map but still get a menu item
            // below, so clicking such an item saves nothing.
            languageBleValues = new HashMap<>();
            for (SupportedLockLanguagesModel language : languages) {
                if (language != null && language.getText() != null && language.getBleValue() != null) {
                    languageBleValues.put(language.getText(), language.getBleValue());
                }
            }
            languagePopupMenu = new PopupMenu(getActivity(), binding.unityDeviceLanguage, Gravity.START | Gravity.CENTER_VERTICAL);
            Menu popupMenu = languagePopupMenu.getMenu();
            // Each item's id and order is its list index, e.g. the third language gets id 2, which
            // matches its position in languages.
            for (int i = 0, n = languages.size(); i < n; i++) {
                SupportedLockLanguagesModel l = languages.get(i);
                popupMenu.add(Menu.NONE, i, i, l.getText());
            }
            languagePopupMenu.setOnMenuItemClickListener(this::onLanguageMenuItemClicked);
        }

        // Populate volume options
        List<String> volumes = lockCapabilities.getVolume();
        if (volumes != null && !volumes.isEmpty()) {
            volumePopupMenu = new PopupMenu(getActivity(), binding.unityDeviceVolume, Gravity.START | Gravity.CENTER_VERTICAL);
            Menu popupMenu = volumePopupMenu.getMenu();
            for (int i = 0, n = volumes.size(); i < n; i++) {
                popupMenu.add(Menu.NONE, i, i, volumes.get(i));
            }
            // The lambda captures this volumes list, so the clicked item's id indexes the same
            // list the menu was built from.
            volumePopupMenu.setOnMenuItemClickListener(item -> onVolumeMenuItemClicked(volumes, item));
        }

        binding.unityDeviceVolume.setOnClickListener(this::onVolumeClicked);
        binding.unityDeviceLanguage.setOnClickListener(this::onLanguageClicked);
        binding.unityDeviceRingtone.setOnClickListener(this::onRingtoneClicked);
        binding.unityDeviceInsideIndicatorSwitch.setOnCheckedChangeListener(this::onIndicatorSwitchChanged);
        binding.unityDeviceDeliveryBoxModeSwitch.setOnCheckedChangeListener(this::onDeliveryBoxSwitchChanged);

        return binding.getRoot();
    }


    @Override
    public void onStart() {
        super.onStart();

        // Drops any earlier observer first, because onStart runs again each time the fragment
        // restarts and each method reference would otherwise be registered once more.
        settingsViewModel.getSettings().removeObservers(this);
        settingsViewModel.getSettings().observe(this, this::onSettingsChanged);
        // Asks for each parameter this screen shows; the replies arrive through onSettingsChanged.
        settingsViewModel.requestSettings(EnumSet.of(UnityParameterIndex.LANGUAGE,
                UnityParameterIndex.VOLUME, UnityParameterIndex.INDICATOR_LIGHT,
                UnityParameterIndex.DELIVERY_MODE, UnityParameterIndex.RINGTONE, UnityParameterIndex.DOORBELL_VOLUME));
    }


    private void onVolumeClicked(View v) {
        showVolumeMenu();
    }

    private void onLanguageClicked(View v) {
        showLanguageMenu();
    }

    private void onRingtoneClicked(View v) {
        openRingtoneSettings();
    }

    public void refreshViews() {
        // Stays 0 when the volume matches none of the three cases below.
        @StringRes int volumeText = 0;
        switch (settings.getVolume()) {
            case HIGH:
                volumeText = R.string.unity_device_volume_high;
                break;
            case LOW:
                volumeText = R.string.unity_device_volume_low;
                break;
            case SILENT:
                volumeText = R.string.unity_device_volume_silent;
                break;
        }

        if (languages != null && !languages.isEmpty()) {
            for (SupportedLockLanguagesModel language : languages) {
                // Sets the row text from the matching supported language; with no match the row
                // keeps its previous text.
                if (language.getBleValue() == settings.getLanguageBleValue()) {
                    binding.unityDeviceLanguage.setValue(language.getText());
                }
            }
        }

        // Ringtones take precedence. Ringtone volumes are searched only when the ringtone list is
        // null or empty, so a lock that reports both lists shows the ringtone name.
        if (ringtones != null && !ringtones.isEmpty()) {
            for (SupportedRingtoneModel ringtone : ringtones) {
                if (ringtone.getBleValue() == settings.getRingtoneBleValue()) {
                    binding.unityDeviceRingtone.setValue(ringtone.getName());
                }
            }
        } else if (ringtoneVolumes != null && !ringtoneVolumes.isEmpty()) {
            for (SupportedRingtoneVolumeModel ringtone : ringtoneVolumes) {
                if (ringtone.getBleValue() == settings.getRingtoneVolumeBleValue()) {
                    binding.unityDeviceRingtone.setValue(ringtone.getName());
                }
            }
        }

        binding.unityDeviceVolume.setValue(volumeText);

        // setChecked fires the change listeners. While this flag is set, they update settings and
        // return before saving.
        settingsUpdating = true;
        binding.unityDeviceInsideIndicatorSwitch.setChecked(settings.isIndicatorLightEnabled());
        binding.unityDeviceDeliveryBoxModeSwitch.setChecked(settings.isDeliveryBoxModeEnabled());
        if (settings.isDeliveryBoxModeEnabled()) {
            binding.unityDeviceDeliveryBoxModeText.setText(R.string.unity_device_delivery_mode_on);
        } else {
            binding.unityDeviceDeliveryBoxModeText.setText(R.string.unity_device_delivery_mode_off);
        }
        settingsUpdating = false;
    }

    public final void onSettingsChanged(UnitySettings settings) {
        // Ignores null emissions, so the previous settings stay on screen.
        if (settings == null) {
            return;
        }

        this.settings = settings;

        refreshViews();
    }

    public final void onIndicatorSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        onIndicatorLightChanged(isChecked);
    }

    public final void onDeliveryBoxSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        onDeliveryBoxModeChanged(isChecked);
    }

    public void onIndicatorLightChanged(boolean isOn) {
        // The local copy is updated even during refreshViews, which keeps it equal to the switch
        // state.
        settings.setIndicatorLight(isOn);

        if (settingsUpdating) {
            return;
        }

        // Sends the whole settings object, tagged with the one parameter that changed.
        settingsViewModel.setSettings(UnityParameterIndex.INDICATOR_LIGHT, settings);

        Lunabar.with(binding.coordinatorLayoutF)
                .message(R.string.undo_view_confirmation_settings_saved)
                .duration(Snackbar.LENGTH_SHORT)
                .show();
    }


    public void showVolumeMenu() {
        volumePopupMenu.show();
    }

    public final boolean onVolumeMenuItemClicked(List<String> volumes, MenuItem item) {
        // Uppercases the menu text to match a UnityVolume constant name, e.g. "Low" becomes LOW.
        // Text with no matching constant makes valueOf throw IllegalArgumentException.
        settings.setVolume(UnitySettings.UnityVolume.valueOf(volumes.get(item.getItemId()).toUpperCase(Locale.ROOT)));

        settingsViewModel.setSettings(UnityParameterIndex.VOLUME, settings);

        Lunabar.with(binding.coordinatorLayoutF)
                .message(R.string.confirmation_settings_saved)
                .duration(Snackbar.LENGTH_SHORT)
                .show();
        return true;
    }

    public void showLanguageMenu() {
        // Null when the capabilities list no supported languages, in which case a click does
        // nothing.
        if (languagePopupMenu != null) {
            languagePopupMenu.show();
        }
    }

    public void openRingtoneSettings() {
        // Send analytic for clicking ringtone settings
        LunaEvent.log("clickRingtone");

        String lockId = "";
        // Reads "com.brabefen.lock_extras_key", not the "lockId" key defined by this screen's
        // generated args.
        if (getArguments() != null && getArguments().getString("com.brabefen.lock_extras_key") != null) {
            lockId = getArguments().getString("com.brabefen.lock_extras_key");
        }

        // Navigation.findNavController finds the controller from the ringtone row's view
        // hierarchy. The ringtone screen's own args Builder packs the lock id into the bundle sent
        // with the action.
        Navigation.findNavController(binding.unityDeviceRingtone).navigate(
                R.id.action_nav_unity_settings_device_to_nav_unity_settings_ringtone,
                new UnityRingtoneSettingsFragmentArgs.Builder(lockId).build().toBundle());
    }

    public final boolean onLanguageMenuItemClicked(MenuItem item) {
        // Matches the item's string form against the language texts stored as keys; a language is
        // saved only on a match.
        if (languageBleValues.containsKey(item.toString())) {
            settings.setLanguageBleValue(languageBleValues.get(item.toString()));

            settingsViewModel.setSettings(UnityParameterIndex.LANGUAGE, settings);
        }

        Lunabar.with(binding.coordinatorLayoutF)
                .message(R.string.confirmation_language_saved)
                .duration(Snackbar.LENGTH_SHORT)
                .show();
        return true;
    }

    public void onDeliveryBoxModeChanged(boolean isOn) {
        // Follows the same pattern as the indicator light: the local state always follows the
        // switch, and the change is saved only when the user made it.
        settings.setDeliveryBoxMode(isOn);

        if (settingsUpdating) {
            return;
        }

        // Updates the label at once instead of waiting for the next settings emission.
        if (isOn) {
            binding.unityDeviceDeliveryBoxModeText.setText(R.string.unity_device_delivery_mode_on);
        } else {
            binding.unityDeviceDeliveryBoxModeText.setText(R.string.unity_device_delivery_mode_off);
        }

        settingsViewModel.setSettings(UnityParameterIndex.DELIVERY_MODE, settings);

        Lunabar.with(binding.coordinatorLayoutF)
                .message(R.string.undo_view_confirmation_settings_saved)
                .duration(Snackbar.LENGTH_SHORT)
                .show();
    }
}
