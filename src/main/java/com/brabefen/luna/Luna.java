package com.brabefen.luna;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.hilt.work.HiltWorkerFactory;
import androidx.work.Configuration;

import dagger.hilt.android.HiltAndroidApp;

import com.brabefen.ble2.BrabeFenBluetoothManager;
import com.brabefen.luna.ble2.BluetoothAgentFactory;
import com.brabefen.luna.network.dataStream.RxDataStreamMediator;
import com.brabefen.luna.system.PrivacyConsentInitiatorDelegate;
import com.brabefen.luna.utils.NotificationHelper;
import com.raizlabs.android.dbflow.config.FlowManager;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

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

    /** The live data stream (lock, camera, hub and house channels): connected while a screen of the app is started. */
    @Inject
    public dagger.Lazy<RxDataStreamMediator> dataStream;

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
                registerActivityLifecycleCallbacks(new DataStreamForeground());
            }
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setWorkerFactory(workerFactory).build();
    }

    /**
     * Brings the live data stream to the foreground when the first screen starts, and to the background when the last
     * one has been stopped for a while (the mediator's background timer), so that moving between screens keeps it open.
     */
    private class DataStreamForeground implements ActivityLifecycleCallbacks {
        private static final long BACKGROUND_DELAY_SECONDS = 30;
        private int started = 0;
        private boolean foreground = false;

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            if (started++ > 0) return;
            RxDataStreamMediator mediator = dataStream.get();
            if (foreground) {
                mediator.backgroundTimer.dispose();
            } else {
                foreground = true;
                mediator.onForeground();
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            if (--started > 0) return;
            RxDataStreamMediator mediator = dataStream.get();
            mediator.backgroundTimer = Completable.timer(BACKGROUND_DELAY_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        foreground = false;
                        mediator.onBackground();
                    });
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    }
}
