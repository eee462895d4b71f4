/*
 * Binds two seek bars to a lock's keypad lockout settings through an activity-scoped
 * UnitySettingsViewModel. onStart subscribes to the settings and asks for the two parameters, and
 * onSettingsLoaded moves each bar to the value the lock sent. A Writer on each bar sends the new
 * value when the user lets go. The bars start at zero, so each bar stores its value minus the
 * range's minimum and every read adds the minimum back. Writes edit the last loaded UnitySettings
 * in place.
 */
package com.brabefen.luna.ui.settings.lock.unity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.quabevan.ble2.proto.UnityParameterIndex;
import com.quabevan.ble2.proto.UnitySettings;
import com.brabefen.luna.R;
import com.brabefen.luna.databinding.FragmentUnityKeypadSecurityBinding;
import com.brabefen.luna.ui.BaseFragment;
import com.brabefen.luna.viewmodel.UnitySettingsViewModel;

import java.util.EnumSet;

/**
 * Keypad security: how many wrong codes in a row the keypad takes (3 to 10) and for how long it then
 * shuts down (10 to 180 seconds). The keypad settings' security row opens it.
 */
public class UnityKeypadSecuritySettingsFragment extends BaseFragment {

    public static final int MIN_WRONG_CODES = 3;
    public static final int MAX_WRONG_CODES = 10;
    public static final int MIN_SHUTDOWN_SECONDS = 10;
    public static final int MAX_SHUTDOWN_SECONDS = 180;

    public FragmentUnityKeypadSecurityBinding binding;
    public UnitySettingsViewModel settingsViewModel;
    /**
     * Starts empty so that a drag before the first load still has an object to write into. Each
     * load replaces it.
     */
    public UnitySettings settings = new UnitySettings();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the activity, so fragments that ask the activity for this view model share it
        // and the lock set on it.
        settingsViewModel = ViewModelProviders.of(requireActivity()).get(UnitySettingsViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = FragmentUnityKeypadSecurityBinding.inflate(inflater, container, false);
        // The bars run from 0 to max minus min. The wrong-code bar's 0..7 stands for 3..10 codes,
        // and the shutdown bar's 0..170 stands for 10..180 seconds.
        binding.unityKeypadWrongCodeLimit.setMax(MAX_WRONG_CODES - MIN_WRONG_CODES);
        binding.unityKeypadShutdownTime.setMax(MAX_SHUTDOWN_SECONDS - MIN_SHUTDOWN_SECONDS);
        binding.unityKeypadWrongCodeLimit.setOnSeekBarChangeListener(
                new Writer(UnityParameterIndex.WRONG_CODE, MIN_WRONG_CODES));
        binding.unityKeypadShutdownTime.setOnSeekBarChangeListener(
                new Writer(UnityParameterIndex.SHUTDOWN_TIMER, MIN_SHUTDOWN_SECONDS));
        return binding.getRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removes an observer left by an earlier onStart, so coming back to the screen doesn't add
        // a second one.
        settingsViewModel.getSettings().removeObservers(this);
        settingsViewModel.getSettings().observe(this, this::onSettingsLoaded);
        settingsViewModel.requestSettings(EnumSet.of(UnityParameterIndex.WRONG_CODE, UnityParameterIndex.SHUTDOWN_TIMER));
    }

    /** Shows the lock's values; a setting the lock didn't send leaves its row as it is. */
    public void onSettingsLoaded(UnitySettings uSettings) {
        if (uSettings == null) return;
        settings = uSettings;
        Integer wrongCodes = uSettings.getValue(UnityParameterIndex.WRONG_CODE);
        if (wrongCodes != null) show(binding.unityKeypadWrongCodeLimit, MIN_WRONG_CODES, wrongCodes);
        Integer shutdown = uSettings.getValue(UnityParameterIndex.SHUTDOWN_TIMER);
        // The lock sends the time as one unsigned byte.
        if (shutdown != null) show(binding.unityKeypadShutdownTime, MIN_SHUTDOWN_SECONDS, shutdown & 0xFF);
    }

    private void show(SeekBar bar, int min, int value) {
        // Converts a lock value to bar progress, so 60 seconds becomes 50. SeekBar clamps anything
        // outside 0..max.
        bar.setProgress(value - min);
        // The labels are drawn from the bars, so a clamped value shows the same way the bar does.
        showValues();
    }

    private void showValues() {
        binding.unityKeypadWrongCodeLimitValue.setText(getString(R.string.unity_keypad_wrong_code_limit_value,
                binding.unityKeypadWrongCodeLimit.getProgress() + MIN_WRONG_CODES));
        binding.unityKeypadShutdownTimeValue.setText(getString(R.string.unity_keypad_shutdown_time_value,
                binding.unityKeypadShutdownTime.getProgress() + MIN_SHUTDOWN_SECONDS));
    }

    /** Writes the row's value to the lock when the user lets go of its bar. */
    private final class Writer implements SeekBar.OnSeekBarChangeListener {
        private final UnityParameterIndex index;
        private final int min;

        Writer(UnityParameterIndex index, int min) {
            this.index = index;
            this.min = min;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for every drag step and for setProgress calls, so the labels follow the bar
            // without writing to the lock.
            showValues();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Writes once per release. For example, wrong-code progress 4 stores 7 codes, which is
            // sent with the whole settings object.
            settings.setValue(index, seekBar.getProgress() + min);
            settingsViewModel.setSettings(index, settings);
        }
    }
}
