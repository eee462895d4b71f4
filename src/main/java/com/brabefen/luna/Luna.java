package com.brabefen.luna;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.work.Configuration;

import dagger.hilt.android.HiltAndroidApp;

import com.brabefen.ble2.BrabeFenBluetoothManager;
import com.brabefen.luna.ble2.BluetoothAgentFactory;
import com.brabefen.luna.system.PrivacyConsentInitiatorDelegate;
import com.brabefen.luna.utils.NotificationHelper;
import com.raizlabs.android.dbflow.config.FlowManager;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application. Start-up work is done in levels, on demand: whoever needs the app ready to a
 * level calls {@link #initToLevel(int)} (1 for background work, 2 before a screen is shown).
 */
@HiltAndroidApp
public class Luna extends Application implements Configuration.Provider {

    private static final Logger log = LoggerFactory.getLogger(Luna.class);

    public static Luna app;

    @Inject
    public HiltWorkerFactory workerFactory;

    /** Starts analytics, logging and the device services before the first screen. */
    @Inject
    public PrivacyConsentInitiatorDelegate privacyConsentInitiator;

    private int initLevel = 0;

    public static Luna getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        app = this;
        super.onCreate();
    }

    /** Brings start-up to at least {@code level}; levels already reached are not run again. */
    public synchronized void initToLevel(int level) {
        while (initLevel < level) {
            initLevel++;
            log.debug("Initialising to level {}", initLevel);
            if (initLevel == 1) {
                FlowManager.init(this);
                new NotificationHelper(this);
                // The Bluetooth manager outlives an app instance; a factory already given stays.
                BrabeFenBluetoothManager bluetooth = BrabeFenBluetoothManager.getInstance();
                if (bluetooth.getConnectionFactory() == null) {
                    bluetooth.setConnectionFactory(new BluetoothAgentFactory(this));
                }
            }
            if (initLevel == 2) {
                privacyConsentInitiator.initWithoutPrivacyConsent(this);
            }
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setWorkerFactory(workerFactory).build();
    }
}
