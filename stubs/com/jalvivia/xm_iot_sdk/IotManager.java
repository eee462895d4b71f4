package com.jalvivia.xm_iot_sdk;

import android.view.TextureView;

import com.jalvivia.xm_audio.bean.AudioParams;
import com.jalvivia.xm_iot_sdk.bean.IotConfig;
import com.jalvivia.xm_iot_sdk.impl.CustomXP2PCallback;
import com.jalvivia.xm_iot_sdk.playper.IJKPlayerListener;

/**
 * Stand-in for the video-lock vendor's IoT video SDK (its P2P link to the lock's camera, player and
 * talk-back; a device SDK that no registry serves). No camera can be reached here: a connect
 * reports the SDK's P2P init failure (event 1005) to its callback, no stream or talk starts, and a
 * channel check gets no answer. It keeps what it is given (player view, listener, audio settings,
 * the last connection) so that the app's code runs through its own error paths.
 */
public final class IotManager {

    /** The SDK's event code for a P2P link that could not be set up. */
    private static final int EVENT_P2P_INIT_ERROR = 1005;

    private static IotManager instance;

    private boolean log;
    private TextureView textureView;
    private IJKPlayerListener playerListener;
    private AudioParams audioParams;
    private int sampleRate;
    private IotConfig config;
    private CustomXP2PCallback callback;
    private int voiceChangerPitch;

    private IotManager() {
    }

    public static synchronized IotManager getInstance() {
        if (instance == null) {
            instance = new IotManager();
        }
        return instance;
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    public void initPlayer(TextureView textureView, IJKPlayerListener listener) {
        this.textureView = textureView;
        this.playerListener = listener;
    }

    public void setAudioParams(AudioParams params, int sampleRate) {
        this.audioParams = params;
        this.sampleRate = sampleRate;
    }

    /** No camera answers: the callback hears at once that the P2P link could not be set up. */
    public int startConnect(IotConfig config, CustomXP2PCallback callback) {
        this.config = config;
        this.callback = callback;
        callback.xp2pEventNotify(config.device_name, "no P2P service", EVENT_P2P_INIT_ERROR);
        return -1;
    }

    /** Ends the connection; returns 0, or -1 when none was made. */
    public int stopService() {
        boolean connected = callback != null;
        config = null;
        callback = null;
        return connected ? 0 : -1;
    }

    /** Drops the player and the connection; the player listener hears that the player is gone. */
    public void release() {
        stopService();
        IJKPlayerListener listener = playerListener;
        playerListener = null;
        textureView = null;
        audioParams = null;
        voiceChangerPitch = 0;
        if (listener != null) {
            listener.onDestroy();
        }
    }

    /** No stream plays without a P2P link. */
    public boolean isLiving() {
        return false;
    }

    public int startLive() {
        return -1;
    }

    public int stopStream() {
        return -1;
    }

    public int pause(int type) {
        return -1;
    }

    public int start(int type) {
        return -1;
    }

    public int startPlayBack(String startTime, String endTime) {
        return -1;
    }

    /** A channel check needs a P2P link; without one there is no answer (empty text). */
    public String sendCommandRequestSync(int channelType) {
        return "";
    }

    public int startTalk() {
        return -1;
    }

    public int stopTalk() {
        return -1;
    }

    public boolean isTalking() {
        return false;
    }

    public void voiceChangerPitch(int pitch) {
        this.voiceChangerPitch = pitch;
    }
}
