/*
 * Manages one P2P session to a camera device through XP2P. It plays live or playback video in an
 * IjkMediaPlayer from a local HTTP-FLV URL that XP2P hands out, sends commands to the device, and
 * runs talk. During talk, microphone audio (and, in video talk, camera frames fed through a
 * YuvEncoder) is packed into FLV and sent with XP2P.dataSend. The call order is fixed: setupPlayer
 * or initPlayer must come first, because connect needs the TextureView and player. connect then
 * queues startServiceTask, which sets serviceId, and almost every other method returns -1 until
 * that happens. XP2P events pass through p2pCallback before reaching the caller's callback.
 * pauseTask doubles as the lock around starting and stopping the XP2P service, flvListener guards
 * the shared FLVPacker, and the static idle flag is shared by all instances.
 */
package com.jalvivia.xm_iot_sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.libyuv.util.YuvBean;
import com.libyuv.util.YuvUtil;
import com.tencent.iot.thirdparty.flv.FLVListener;
import com.tencent.iot.thirdparty.flv.FLVPacker;
import com.tencent.xnet.XP2P;
import com.tencent.xnet.XP2PCallback;
import com.xm.xm_log_lib.LogFileManager;
import com.jalvivia.encode.IHanlderCallback;
import com.jalvivia.encode.YuvEncoder;
import com.jalvivia.xm_audio.AudioRecordManager;
import com.jalvivia.xm_audio.bean.AudioParams;
import com.jalvivia.xm_audio.bean.AudioType;
import com.jalvivia.xm_audio.bean.XMSoundTouchParameters;
import com.jalvivia.xm_audio.bean.XMVoiceChangerType;
import com.jalvivia.xm_audio.listener.RecordCallback;
import com.jalvivia.xm_iot_sdk.bean.IotConfig;
import com.jalvivia.xm_iot_sdk.bean.IotSecretConfig;
import com.jalvivia.xm_iot_sdk.impl.CustomXP2PCallback;
import com.jalvivia.xm_iot_sdk.playper.IJKPlayerListener;
import com.jalvivia.xm_iot_sdk.utils.Command;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.misc.IAndroidIO;

public class IotStreamManager implements PlayerControl {

    /**
     * Set by setupPlayer; connect refuses to run (-1) while it is null, and release detaches the
     * surface listener and clears it.
     */
    private TextureView textureView;
    // IJK 播放器
    private IjkMediaPlayer player;
    // 是否正在在播放
    private boolean running;
    /**
     * Stored by startConnect and read by every command builder for channel, username and password.
     */
    private IotConfig config;
    // 连接次数
    private int connectCount;
    /**
     * The caller's callback; XP2P itself is given p2pCallback, which logs, filters and forwards to
     * this one.
     */
    private XP2PCallback callback;
    /**
     * True between startVideoTalk and stopVideoTalk; encoded video frames are packed only while it
     * is set, and sendAudioFlv uses it as the video flag of a newly created FLVPacker.
     */
    private boolean talking;
    // 服务Id
    private String serviceId;
    // 状态监听
    private IJKPlayerListener playerListener;
    private PreviewManager.FrameCallback previewCallback;
    /**
     * Created lazily by the first audio or video data; every creation, use and release happens
     * while holding the flvListener lock.
     */
    private volatile FLVPacker flvPacker;
    /**
     * Wall-clock millisecond time at which the current packer was created; FLV timestamps are
     * measured from it.
     */
    private long flvStartTime;
    /**
     * Derived from the music stream volume in setupPlayer and from the factor passed to setVolume.
     */
    protected boolean volumeOn = true;
    /**
     * Optional listener that surfaceListener forwards every TextureView surface event to.
     */
    private TextureView.SurfaceTextureListener userSurfaceListener;
    /**
     * Set only when player.startRecord returns 0, and cleared by stopRecordVideo whatever its
     * outcome.
     */
    private boolean videoRecording;
    private Context context;
    /**
     * Result of the XP2P start call; reported to a CustomXP2PCallback and logged.
     */
    private int connectCode;
    /**
     * Set by release and cleared by setupPlayer; a set flag stops startConnect and makes
     * startServiceTask quit or tear the service down again.
     */
    private boolean released;
    /**
     * True after startPlayBack and false after startLive; only a playback stream reports
     * completion to the listener.
     */
    private boolean playback;

    /**
     * Becomes true on the first rendered frame (info code 3); startPlayerUrl and stopService reset
     * it, and completion is ignored while it is false.
     */
    private boolean rendering;
    /**
     * When both this and config.device_name are non-empty they must match, or connect returns -3.
     */
    private String deviceSn;
    private YuvEncoder yuvEncoder;
    /**
     * Closed and cleared by stopVideoTalk; an IOException on close is ignored and the field then
     * stays set.
     */
    FileOutputStream dumpStream;
    /**
     * Source of the six-digit nonces, each digit 0–9, so a nonce looks like "048213"; each nonce
     * is hashed together with the credentials.
     */
    private final SecureRandom nonceRandom = new SecureRandom();

    /**
     * Runs on TaskExecutor. It builds serviceId, returns early if released or if a stop is in
     * progress, and otherwise starts the XP2P service under the pauseTask lock and reports the
     * start code.
     */
    private Runnable startServiceTask = new Runnable() {
        @Override
        public void run() {
            log("start service 1");
            if (connectCount == 1) {
                if (config.device_name == null) {
                    config.device_name = "";
                }
                if (config.product_id == null) {
                    config.product_id = "";
                }
                if (config.xp2p_info == null) {
                    config.xp2p_info = "";
                }
            }
            // serviceId is assigned before the released and idle checks, so it stays set even when
            // the task returns early below.
            serviceId = config.product_id + "/" + config.device_name;
            log("start service 2");
            if (released) {
                log("flag is released");
                return;
            }
            // idle is static and false while any instance is inside stopService, so a start during
            // that window is dropped instead of racing the stop.
            if (!idle) {
                log("----------  please release first ----------");
                return;
            }
            // pauseTask serves as the lock here and in stopService, so starting and stopping the
            // XP2P service never overlap.
            synchronized (pauseTask) {
                // A secret config starts the service first and then passes the secret pair with
                // the xp2p info; the plain config does both in one call.
                if (config instanceof IotSecretConfig) {
                    final IotSecretConfig iotSecretConfig = (IotSecretConfig) config;

                    XP2P.startService(context, serviceId, iotSecretConfig.product_id, iotSecretConfig.device_name);

                    connectCode = XP2P.setParamsForXp2pInfo(serviceId, iotSecretConfig.secretId,
                            iotSecretConfig.secretKey, iotSecretConfig.xp2p_info);
                } else {
                    connectCode = XP2P.startServiceWithXp2pInfo(context, serviceId,
                            config.product_id, config.device_name,
                            config.xp2p_info);
                }
            }

            // A local copy is taken so the instanceof check and the call see the same object even
            // if the field changes meanwhile.
            XP2PCallback callback = IotStreamManager.this.callback;
            if (callback != null && callback instanceof CustomXP2PCallback) {
                ((CustomXP2PCallback) callback).onConnectStatus(connectCode);
            }
            log("Connect_code=" + connectCode + " count=" + connectCount);

            // released while connecting: tear the service down again
            if (released) {
                // Zeroing the stamp lets stopService pass its 500 ms guard, which would otherwise
                // reject this teardown with -4.
                lastEventTime = 0;
                stopService(3);
            }
        }
    };

    /**
     * Asks the device to pause its stream; run on TaskExecutor because postCommandSync blocks
     * until the reply or timeout.
     */
    private Runnable pauseTask = new Runnable() {
        @Override
        public void run() {
            String pauseCmd = Command.pauseCommand(0);
            // postCommandSync multiplies the timeout by 1000, so 10000 reaches XP2P as 10,000,000.
            String result = postCommandSync(pauseCmd.getBytes(), 10000);

            log("Pause result:" + result);
        }
    };

    /**
     * Counterpart of pauseTask, posted by start(type 2 or 3), with the same blocking call and
     * timeout.
     */
    private Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            String resumeCmd = Command.resumeCommand(0);
            String result = postCommandSync(resumeCmd.getBytes(), 10000);

            log("Resume result:" + result);
        }
    };
    private Surface surface;
    private AudioRecordManager audioRecordManager;

    @Override
    public String requestSync(final int channel_type) {
        if (TextUtils.isEmpty(serviceId)) {
            return "";
        }
        String cmd = Command.requestCommand(config.channel, channel_type);
        log("RequestSync:" + cmd);
        byte[] bytes = cmd.getBytes();
        String result = XP2P.postCommandRequestSync(serviceId, bytes, bytes.length, 6000000);
        log("result:" + result);
        return result;
    }

    @Override
    public int startRecordVideo(String videoFile) {
        int result = -1;
        if (player != null) {
            result = player.startRecord(videoFile);
            log("startVideo:" + result);
            videoRecording = result == 0;
        } else {
            log("startVideo:" + (player == null));
        }
        return result;
    }

    @Override
    public int pause(final int type) {
        log("pause:id=" + serviceId);
        if (serviceId == null) {
            return -1;
        }
        running = false;
        if (type == 1 || type == 3) {
            player.pause();
        }
        if (type == 2 || type == 3) {
            // Removing the task before posting it leaves at most one pending pause command in the
            // queue.
            TaskExecutor.remove(pauseTask);
            TaskExecutor.post(pauseTask);
        }
        return 1;
    }


    @Override
    public boolean isPlaying() {
        if (player == null) {
            return false;
        }
        return player.isPlaying();
    }

    @Override
    public int stopRecordVideo() {
        if (videoRecording && player != null) {
            videoRecording = false;
            return player.stopRecord();
        }
        videoRecording = false;
        return -1;
    }

    @Override
    public int requestAsync(final int channel_type) {
        if (TextUtils.isEmpty(serviceId)) {
            return -1;
        }
        String cmd = Command.requestCommand(config.channel, channel_type);
        log("RequestWithAsync:" + cmd);
        byte[] bytes = cmd.getBytes();
        return XP2P.postCommandRequestWithAsync(serviceId, bytes, bytes.length);
    }

    @Override
    public int connect(IotConfig config, XP2PCallback callback) {
        if (config == null || callback == null) {
            log("params can not be null");
            return -1;
        }

        if (textureView == null) {
            log("please initPlayer()");
            return -1;
        }

        if (player == null) {
            log("Please initialize the player：player=null");
            return -2;
        } else if (surface != null) {
            // stopService resets the player, so the Surface kept from onSurfaceTextureAvailable is
            // attached again before reconnecting.
            player.setSurface(surface);
        }

        if (!TextUtils.isEmpty(deviceSn) && !TextUtils.isEmpty(config.device_name)
                && !config.device_name.equals(deviceSn)) {
            log("sn error");
            return -3;
        }

        this.callback = callback;

        log("XP2P.setCallback:" + (this.callback == null));
        // XP2P gets the internal relay rather than the caller's callback, so events can be
        // stamped, and event 1004 can be held back, before they are forwarded.
        XP2P.setCallback(p2pCallback);
        log("setCallback");
        return startConnect(config, 1);
    }

    @Override
    public int startVideoTalk(final TextureView textureView) {
        if (TextUtils.isEmpty(serviceId)) {
            return -1;
        }
        log("startVideoTalk  id=" + serviceId);

        // Notify devices to receive audio
        String cmd = Command.talkCommand(this.config.channel);
        XP2P.runSendService(serviceId, cmd, false);
        log("startVideoTalk 1");
        // start audio talk
        int result = startTalk(false);
        if (result < 0) {
            return result;
        }
        // The preview is 480x270, while the encoder gets 270x480, because frames are rotated by 90
        // or 270 degrees into portrait before encoding.
        int previewWidth = 480;
        int previewHeight = 270;

        // 270 * 480
        initEncoder(previewHeight, previewWidth);

        // init UI
        PreviewManager.getInstance().setTextureView(textureView);

        PreviewManager.getInstance().setPreviewSize(previewWidth, previewHeight);
        // Converts each NV21 camera frame with fixed 1920x1080 dimensions to I420, rotates it to
        // 1080x1920, scales it to 270x480, mirrors it, converts it to NV12 and hands it to the
        // encoder.
        previewCallback = new PreviewManager.FrameCallback() {
            // 1920 * 1080
            int oreationWidth = 1920;
            int oreationHeight = 1080;
            byte[] rotateBuffer;
            YuvBean yuvBean;

            byte[] yuvi420;

            @Override
            public void onFrame(byte[] data, boolean isFacing) {
                long start = System.currentTimeMillis();

                // Buffers are allocated once, on the first frame; rotateBuffer takes that frame's
                // length, and each YUV buffer holds 270*480*3/2 = 194,400 bytes.
                if (yuvBean == null) {
                    rotateBuffer = new byte[data.length];

                    yuvBean = new YuvBean();
                    yuvBean.width = previewHeight; // 270
                    yuvBean.height = previewWidth;// 480

                    yuvBean.yuv_i420 = new byte[(yuvBean.width * yuvBean.height * 3) / 2];
                    yuvBean.yuv_nv21 = new byte[(yuvBean.width * yuvBean.height * 3) / 2];
                }
                yuvi420 = YuvUtil.yuvNV21_yuvI420(data, oreationWidth, oreationHeight);

                // The front-facing camera is rotated by 270 degrees and the back camera by 90.
                YuvUtil.rotateYuv420(yuvi420, oreationWidth, oreationHeight, rotateBuffer, isFacing ? 270 : 90);

                // After rotation the source is 1080 wide and 1920 high, hence the swapped width
                // and height arguments.
                YuvUtil.yuvScale(rotateBuffer, yuvBean.yuv_nv21, oreationHeight, oreationWidth, yuvBean.width, yuvBean.height, 1);

                // The yuv_nv21 buffer is reused as scratch: it holds the scaled I420 image, which
                // is mirrored into yuv_i420 and then converted back into yuv_nv21 as NV12 for the
                // encoder.
                YuvUtil.mirrorI420(yuvBean.yuv_nv21, yuvBean.width, yuvBean.height, yuvBean.yuv_i420);

                YuvUtil.yuvI420_yuvNV12(yuvBean.yuv_i420, yuvBean.yuv_nv21, yuvBean.width, yuvBean.height);

                // A local copy is taken because stopVideoTalk may null the field from another
                // thread while frames are still arriving.
                YuvEncoder encoder = IotStreamManager.this.yuvEncoder;
                if (encoder != null) {
                    encoder.toEnCoder(yuvBean);
                }
                log("previewFrame:" + (System.currentTimeMillis() - start));
            }
        };
        PreviewManager.getInstance().setFrameCallback(previewCallback);
        PreviewManager.getInstance().startPreview();

        talking = true;

        return 1;
    }

    @Override
    public void init(Context context) {

    }


    @Override
    public void release() {
        log("release");
        released = true;

        voiceChangerType = XMVoiceChangerType.XMVoiceChangerTypeNone;
        audioParams = null;
        // The 500 ms rule is lifted here, so release always stops the service.
        lastEventTime = 0;
        stopService(2);

        stopVideoTalk();

        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            if (player != null) {
                player.release();
            }
            player = null;
        }
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            textureView = null;
        }
        userSurfaceListener = null;

        // 清空 任务队列
        if (startServiceTask != null) {
            TaskExecutor.remove(startServiceTask);
        }
    }

    @Override
    public void switchCamera() {
        if (TextUtils.isEmpty(serviceId)) {
            return;
        }
        if (talking) {
            PreviewManager.getInstance().toggleFacing();
            PreviewManager.getInstance().restartPreview();
        }
    }

    @Override
    public int stopStream() {
        log("stopStream:id=" + serviceId);
        if (serviceId == null) {
            return -1;
        }
        running = false;
        player.pause();
        return 1;
    }

    @Override
    public int stopAvRecvService() {
        if (serviceId == null) {
            return -1;
        }
        XP2P.stopAvRecvService(serviceId, null);
        return 1;
    }

    @Override
    public boolean isAudioRecording() {
        if (audioRecordManager == null) {
            return false;
        }
        return audioRecordManager.isRecording();
    }

    /**
     * Stops the camera preview, releases the encoder and closes the dump stream, then stops audio
     * talk. Returns -1 without a service id, otherwise the stopTalk result.
     */
    @Override
    public int stopVideoTalk() {
        if (TextUtils.isEmpty(serviceId)) {
            return -1;
        }

        // Clearing talking first makes the encoder callback stop packing frames before the encoder
        // is released below.
        talking = false;
        // free UI
        PreviewManager.getInstance().stopPreview();

        previewCallback = null;
        if (yuvEncoder != null) {
            yuvEncoder.release();
            yuvEncoder = null;
        }

        if(dumpStream != null){
            try {
                dumpStream.close();
                dumpStream = null;
            } catch (IOException e) {
            }
        }
        // stop talk
        return stopTalk(10);
    }

    @Override
    public int sendDefaultCommand() {
        if (TextUtils.isEmpty(serviceId)) {
            return -1;
        }
        String cmd = Command.requestCommand(config.channel, 1);
        byte[] bytes = cmd.getBytes();
        return XP2P.postCommandRequestWithAsync(serviceId, bytes, bytes.length);
    }

    @Override
    public boolean isVolumeOn() {
        return volumeOn;
    }

    @Override
    public boolean isVideoRecording() {
        return videoRecording;
    }

    @Override
    public void setDeviceSn(final String deviceSn) {
        this.deviceSn = deviceSn;
    }

    @Override
    public void initPlayer(TextureView textureView) {
        setupPlayer(textureView, null);
    }

    @Override
    public IjkMediaPlayer getPlayer() {
        return player;
    }

    @Override
    public int stopService(final int channel_type) {
        if (serviceId == null) {
            return -1;
        }

        // ignore stop requests right after a connection event
        if (System.currentTimeMillis() - lastEventTime < 500) {
            return -4;
        }

        idle = false;
        XP2P.setCallback(null);

        TaskExecutor.remove(pauseTask);
        TaskExecutor.remove(resumeTask);
        rendering = false;
        log("stopService start  flag:" + channel_type);
        // 关闭预览
        stopVideoTalk();
        running = false;
        // stopVideoTalk has usually already ended audio talk, in which case this second stop just
        // returns -2.
        stopTalkSafely();
        // 停止播放
        if (player != null) {
            player.stop();
            // reset keeps the player object so startPlayerUrl can give it a new data source after
            // reconnecting.
            player.reset();
        }
        log("stopService id:" + serviceId);
        try {
            synchronized (pauseTask) {
                // Checked again inside the lock, because serviceId may have changed since the
                // check at the top.
                if (serviceId != null) {
                    XP2P.stopService(serviceId);
                    serviceId = null;
                    idle = true;
                    log("stopService end:" + serviceId);
                    return 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log("stopService error:" + e.getMessage());
        }
        // Reached when serviceId was already null inside the lock or XP2P.stopService threw; idle
        // is still restored so later connects are not blocked.
        idle = true;
        log("stopService end:" + serviceId);
        return 1;
    }

    @Override
    public void setupPlayer(TextureView textureView, final IJKPlayerListener listener) {
        if (textureView == null) {
            return;
        }
        this.playerListener = listener;
        context = textureView.getContext();
        // 初始化播放器

        log("initPlayer");
        stopTalkSafely();
        updateVolumeState(textureView.getContext());
        this.textureView = textureView;
        this.player = new IjkMediaPlayer();
        this.textureView.setSurfaceTextureListener(surfaceListener);
        released = false;
        IjkMediaPlayer.native_setLogLevel(8);

        // The custom IO callbacks only log and report 0 for every operation.
        player.setAndroidIOCallback(new IAndroidIO() {
            @Override
            public int open(String url) {
                log("open");
                return 0;
            }

            @Override
            public int read(byte[] data, int size) {
                log("read");
                return 0;
            }

            @Override
            public long seek(long offset, int whence) {
                log("seek");
                return 0;
            }

            @Override
            public int close() {
                log("close");
                return 0;
            }
        });
        player.setOnMediaCodecSelectListener(new IjkMediaPlayer.OnMediaCodecSelectListener() {
            @Override
            public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
                log("onMediaCodecSelect:" + mimeType + "  " + profile + "  " + level);
                return null;
            }
        });

        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                log("setOnInfoListener:" + what + " " + extra + " code:" + this.hashCode());
                // In IMediaPlayer, 3 is the video-rendering-start info code, so from here on a
                // completion counts as a real end of stream.
                if (what == 3) {
                    rendering = true;
                }

                if (playerListener != null) {
                    playerListener.onStatusChange(what, extra);
                }
                return false;
            }

            @Override
            public boolean onInfoSEI(IMediaPlayer iMediaPlayer, int i, int i1, String s) {
                return false;
            }

            @Override
            public void onInfoAudioPcmData(IMediaPlayer iMediaPlayer, byte[] buffers, int istatus) {

                // Decoded playback audio is passed to the recorder only while a talk recording is
                // running.
                if (buffers != null) {
                    if (audioRecordManager != null && audioRecordManager.isRecording()) {
                        audioRecordManager.putPlayAudio(buffers);
                    }
                }
            }

        });

        player.setOnControlMessageListener(new IjkMediaPlayer.OnControlMessageListener() {
            @Override
            public String onControlResolveSegmentUrl(int i) {
                log("onControlResolveSegmentUrl:" + i);
                return null;
            }
        });

        // 缓冲 回调
        player.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
                log("onBufferingUpdate:" + percent);

                if (playerListener != null) {
                    playerListener.onBufferingUpdate(iMediaPlayer, percent);
                }
            }
        });

        // 错误 回调
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                log("onError:" + what);

                if (playerListener != null) {
                    playerListener.onError(iMediaPlayer, what, extra);
                }
                return false;
            }
        });

        // 播放完成 回调
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // A completion before any frame was rendered is dropped, so a stream that never
                // showed video reports no end.
                if (!rendering) {
                    return;
                }

                if (playerListener != null) {
                    // Only playback streams report completion, as status 200; the end of a live
                    // stream is not forwarded.
                    if (playback) {
                        playerListener.onStatusChange(200, 0);
                    }

                }
            }
        });

        //监听准备
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                log("onPrepared width:" + iMediaPlayer.getVideoWidth());

                if (playerListener != null) {
                    playerListener.onPrepared(iMediaPlayer);
                }
            }
        });

        // 跳转完成  回调
        player.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                log("onSeekComplete:");

                if (playerListener != null) {
                    playerListener.onSeekComplete(iMediaPlayer);
                }
            }
        });

        player.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
                log("onVideoSizeChanged:" + width + " " + height + " " + sarNum + " " + sarDen + " ");

                if (playerListener != null) {
                    playerListener.onVideoSizeChanged(iMediaPlayer, width, height,
                            sarNum, sarDen);
                }
            }
        });

    }

    /**
     * Microphone sample rate in Hz, applied by startTalk when it creates the recorder, so a change
     * affects only the next talk session.
     */
    private int sampleRate = 16000;

    @Override
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }


    @Override
    public int startAvRecvService(String liveType, boolean useVodService) {
        if (serviceId == null) {
            log("startAvRecvService: no server");
            return -1;
        }
        if (player == null) {
            log("player error");
            return -1;
        }
        if (running) {
            log("startAvRecvService isRunning:" + running);
            return -2;
        }
        running = true;
        String nonce = "";
        for (int i = 0; i < 6; ++i) {
            nonce = nonce + String.valueOf(nonceRandom.nextInt(10));
        }
        String live_urlPrefix = XP2P.delegateHttpFlv(serviceId);
        // The credential field is the hex MD5 of "username:nonce:password", so the password itself
        // is never placed in the URL.
        String live_url = live_urlPrefix + Command.liveParams(0, nonce, config.username, computeMd5(config.username + ":" + nonce + ":" + config.password));
        log("live_url=" + live_url);

        XP2P.startAvRecvService(serviceId, live_url, useVodService);

        return 0;
    }

    @Override
    public int startDownload(String fileName, int offset) {
        if (serviceId == null) {
            return -1;
        }
        String cmd = String.format("action=download&channel=0&file_name=%s&offset=%d", fileName, offset);
        XP2P.startAvRecvService(serviceId, cmd, false);
        return 1;
    }

    @Override
    public void postCommandAsync(byte[] bytes) {
        XP2P.postCommandRequestWithAsync(serviceId, bytes, bytes.length);
    }


    /**
     * An encoder whose init returns non-zero is dropped, so the frame callback then skips
     * encoding.
     */
    private void initEncoder(int width, int height) {
        this.yuvEncoder = new YuvEncoder();
        // An encoder whose codec could not be set up is dropped, so the frame callback skips it.
        if (this.yuvEncoder.initEncoder(width, height, encoderCallback) != 0) {
            this.yuvEncoder = null;
        }
    }

    /**
     * onSuccess and onFail do nothing. onEncoder packs each encoded frame into the shared
     * FLVPacker with type 1 while talking, and creates the packer with both flags true if no audio
     * has created it yet.
     */
    IHanlderCallback encoderCallback = new IHanlderCallback() {
        @Override
        public void onSuccess(Object... obj) {

        }

        @Override
        public void onFail(Object... obj) {

        }

        @Override
        public void onEncoder(YuvBean yuvBean, byte[] buffer, int keyFrame, long timestamp) {

            if (serviceId == null) {
                return;
            }

            long nowTime = System.currentTimeMillis();
            if (talking) {
                synchronized (flvListener) {
                    if (flvPacker == null) {
                        log("onVideoEncoded new FLVPacker");
                        flvPacker = new FLVPacker(flvListener, true, true);
                        flvStartTime = nowTime;
                    }
                    // Video is packed as type 1 and audio as type 0, and both share the same start
                    // time, so their timestamps line up.
                    flvPacker.encodeFlv(buffer, 1, nowTime - flvStartTime);
                }
            }
        }
    };

    /**
     * Used during setup and teardown, where a failure to stop talk must not abort the rest of the
     * sequence.
     */
    private void stopTalkSafely() {
        try {
            stopTalk(2);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prevents overlapping signature requests; startConnect also clears it for each new
     * connection.
     */
    boolean signatureRunning;

    private Runnable signatureTask = new Runnable() {
        @Override
        public void run() {
            log("toSignature");
            requestSignature();
        }
    };
    /**
     * Time of the last event 1003, 1008 or 1009, used by stopService's 500 ms guard.
     */
    private long lastEventTime;

    /**
     * Blocks on a signature command, using config.sign_time_us unscaled as the timeout, and reads
     * "code" from the JSON reply. On code 0 while still connected, it sends the caller the 1004
     * "ready" event that p2pCallback held back. Returns -1 if a request is already running, and 0
     * for an empty or unparsable reply.
     */
    private int requestSignature() {
        int code = 0;
        if (signatureRunning) {
            log("Signature running");
            return -1;
        }
        signatureRunning = true;
        // make nonce
        String nonce = "";
        for (int i = 0; i < 6; ++i) {
            nonce = nonce + String.valueOf(nonceRandom.nextInt(10));
        }


        String signature = Command.signatureCommand(0, nonce, config.username, computeMd5(config.username + ":" + nonce + ":" + config.password));
        log(String.format("Signature url:%s", signature));
        byte[] bytes = signature.getBytes();
        String result = XP2P.postCommandRequestSync(serviceId, bytes, bytes.length, config.sign_time_us);
        // The flag is cleared before parsing, so a parse error cannot leave it stuck.
        signatureRunning = false;
        log("Signature Ret:" + result);
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has(JsonKeys.CODE)) {
                    code = jsonObject.getInt(JsonKeys.CODE);
                    if (code == 0 && callback != null && !released && serviceId != null) {
                        callback.xp2pEventNotify(serviceId, "{\"mode\":\"ready\"}", 1004);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Hex-encodes the MD5 digest of the string's default-charset bytes as 32 lowercase characters;
     * returns null if MD5 is unavailable.
     */
    private String computeMd5(String str) {
        String result = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(str.getBytes());
            StringBuffer sb = new StringBuffer();
            byte[] bytes = messageDigest.digest();
            int digital;
            for (int i = 0; i < bytes.length; i++) {
                digital = bytes[i];
                // Java bytes are signed, so -1 becomes 255 ("ff"), and values below 16 get a
                // leading zero, so 10 becomes "0a".
                if (digital < 0) {
                    digital += 256;
                }
                if (digital < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(digital));
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Logs each XP2P event and forwards it to the caller's callback when one is set; device
     * messages and the events handled in xp2pEventNotify get special treatment.
     */
    private XP2PCallback p2pCallback = new XP2PCallback() {
        @Override
        public void avDataCloseHandle(final String id, final String msg, final int errorCode) {
            log("call_avDataCloseHandle errorCode:" + errorCode);
            if (callback != null) {
                callback.avDataCloseHandle(id, msg, errorCode);
            }
        }

        @Override
        public void avDataRecvHandle(final String id, final byte[] data, final int len) {
            log("call_avDataRecvHandle len:" + len);
            if (callback != null) {
                callback.avDataRecvHandle(id, data, len);
            }
        }

        @Override
        public void commandRequest(final String id, final String msg) {
            log("call_commandRequest msg:" + msg);
            if (callback != null) {
                callback.commandRequest(id, msg);
            }
        }

        @Override
        public void fail(final String id, final int type) {
            log("call_fail msg:" + id + " errorCode:" + type);
            if (callback != null) {
                callback.fail(id, type);
            }
        }

        @Override
        public String onDeviceMsgArrived(final String id, final byte[] data, final int len) {
            log("onDeviceMsgArrived:" + id + " " + len + " data:" + (data == null ? "" : new String(data)));
            if (callback != null) {
                // A CustomXP2PCallback answers device messages through onCustomMsg instead; with
                // no callback the reply is "".
                if (callback instanceof CustomXP2PCallback) {
                    return ((CustomXP2PCallback) callback).onCustomMsg(id, data, len);
                }
                return callback.onDeviceMsgArrived(id, data, len);
            }
            return "";
        }

        @Override
        public void xp2pEventNotify(final String id, final String msg, final int event) {
            log("call_xp2pEventNotify msg:" + msg + " event:" + event + " sign_type:" + config.sign_type);
            // With sign_type 1, event 1004 is not forwarded; the signature request runs instead
            // and sends its own 1004 only after the device accepts the signature.
            if (config.sign_type == 1 && event == 1004) {
                TaskExecutor.remove(signatureTask);
                TaskExecutor.post(signatureTask);
            } else {
                // These three events stamp lastEventTime, so stopService rejects stops for the
                // next 500 ms.
                if (event == 1003 || event == 1008 || event == 1009) {
                    lastEventTime = System.currentTimeMillis();
                }
                if (callback != null) {
                    callback.xp2pEventNotify(id, msg, event);
                }
            }
        }
    };

    /**
     * Static, so it is shared by every instance: while any instance is inside stopService,
     * startServiceTask in any instance returns without starting.
     */
    private static boolean idle = true;

    /**
     * Returns -1 once the attempt count exceeds 3 or after release. Otherwise it stores the config
     * and count, replaces any queued start task and returns 1 before the service has actually
     * started.
     */
    private int startConnect(final IotConfig config, int connectCount) {
        log("startConnect: count=" + connectCount + " release:" + released + config.toString());
        if (connectCount > 3 || released) {
            return -1;
        }
        this.config = config;
        this.connectCount = connectCount;
        TaskExecutor.remove(startServiceTask);
        TaskExecutor.post(startServiceTask);
        signatureRunning = false;
        return 1;
    }

    @Override
    public int setXp2pInfo(final String value) {
        if (serviceId == null) {
            return -1;
        }
        return XP2P.setParamsForXp2pInfo(serviceId, null, null, value);
    }

    @Override
    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        userSurfaceListener = listener;
    }

    /**
     * Forwards each surface event to the user listener first, and in addition gives the player a
     * Surface and notifies the status listener.
     */
    private TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (userSurfaceListener != null) {
                userSurfaceListener.onSurfaceTextureAvailable(surface, width, height);
            }
            if (surface == null) {
                return;
            }
            // The previous Surface is released before the new texture is wrapped, so only one
            // Surface is held at a time.
            if (IotStreamManager.this.surface != null) {
                IotStreamManager.this.surface.release();
            }
            IotStreamManager.this.surface = new Surface(surface);

            // 设置surface
            player.setSurface(IotStreamManager.this.surface);
            log("onSurfaceTextureAvailable " + surface.hashCode());
            if (playerListener != null) {
                // 表面准备好
                playerListener.onReady();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (userSurfaceListener != null) {
                userSurfaceListener.onSurfaceTextureSizeChanged(surface, width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            log("onSurfaceTextureDestroyed:" + (surface == null ? 0 : surface.hashCode()));
            if (playerListener != null) {
                // 表面摧毁
                playerListener.onDestroy();
            }
            // The user listener's result decides whether the TextureView releases the
            // SurfaceTexture. Without a listener true is returned, and the texture is
            // released by the view.
            if (userSurfaceListener != null) {
                return userSurfaceListener.onSurfaceTextureDestroyed(surface);
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (userSurfaceListener != null) {
                userSurfaceListener.onSurfaceTextureUpdated(surface);
            }
        }
    };

    @Override
    public int start(int type) {
        log("start:id=" + serviceId + " type:" + type);
        if (serviceId == null) {
            return -1;
        }
        running = true;
        if (type == 1 || type == 3) {
            player.start();
        }
        if (type == 2 || type == 3) {
            TaskExecutor.remove(resumeTask);
            TaskExecutor.post(resumeTask);
        }
        return 1;
    }


    @Override
    public int startLive() {
        playback = false;
        if (serviceId == null) {
            log("startLive: no server");
            return -1;
        }
        if (player == null) {
            log("player error");
            return -1;
        }
        if (running) {
            log("startLive isRunning:" + running);
            return -2;
        }

        log("startLive:" + serviceId + "dateSource:" + (player == null ? "null" : player.getDataSource()));
        String live_urlPrefix = XP2P.delegateHttpFlv(serviceId);
        log("live_urlPrefix=" + live_urlPrefix);
        // An empty prefix means XP2P has no local proxy for this service yet, which the log
        // reports as not handshaked.
        if (!TextUtils.isEmpty(live_urlPrefix)) {
            String nonce = "";
            for (int i = 0; i < 6; ++i) {
                nonce = nonce + String.valueOf(nonceRandom.nextInt(10));
            }
            String live_url = live_urlPrefix + Command.liveParams(0, nonce, config.username, computeMd5(config.username + ":" + nonce + ":" + config.password));
            log("live_url=" + live_url);
            running = true;

            return startPlayerUrl(player, live_url);
        }
        log("未握手");
        return -1;
    }

    @Override
    public int startPlayBack(String startTime, String endTime) {
        log("startPlayBack:id=" + serviceId + "dateSource:" + (player == null ? "null" : player.getDataSource()));
        if (serviceId == null) {
            log("startPlayBack: no server");
            return -1;
        }
        if (player == null) {
            log("player error");
            return -1;
        }
        if (running) {
            log("startPlayBack isRunning:" + running);
            return -2;
        }
        playback = true;
        String playback_urlPrefix = XP2P.delegateHttpFlv(serviceId);
        if (!TextUtils.isEmpty(playback_urlPrefix)) {
            String nonce = "";
            for (int i = 0; i < 6; ++i) {
                nonce = nonce + String.valueOf(nonceRandom.nextInt(10));
            }

            String playback_url = playback_urlPrefix + Command.playbackParams(0, startTime, endTime, nonce, config.username, computeMd5(config.username + ":" + nonce + ":" + config.password));
            log("playback_url=" + playback_url);
            running = true;

            startPlayerUrl(player, playback_url);

            return 1;
        }

        log("未握手");
        return -1;
    }


    @Override
    public int stopTalk(final int stop) {
        return stopTalkInternal(true, stop);
    }


    @Override
    public int startTalk(boolean sendService) {
        if (TextUtils.isEmpty(serviceId)) {
            return -1;
        }
        if (audioRecordManager != null) {
            return -2;
        }
        log("startTalk  id=" + serviceId);
        if (sendService) {
            String cmd = Command.talkCommand(config.channel);
            XP2P.runSendService(serviceId, cmd, true);
        }

        audioRecordManager = new AudioRecordManager();
        audioRecordManager.setAudioParams(audioParams);
        audioRecordManager.setSampleRateInHz(sampleRate);
        audioRecordManager.setAudioOutputType(AudioType.AAC);

        int ret = audioRecordManager.voiceChangerParameters(voiceChangerType, soundTouchParams);

        audioRecordManager.setRecordCallback(recordCallback);

        // send  data
        audioRecordManager.start();

        log("audio start");

        log("audio voiceChangerParameters2 type:" + ret + " " + voiceChangerType + " params:" + (soundTouchParams == null ? "null" : soundTouchParams.toString()));
        return 1;
    }


    /**
     * Configures the player for low-latency start, then sets the data source and starts preparing.
     * It returns -1 if setDataSource throws any Exception or Error, otherwise 1; prepareAsync's
     * outcome arrives through the listeners.
     */
    private int startPlayerUrl(final IjkMediaPlayer player, final String dataSource) {
        rendering = false;
        player.setLogEnabled(false);

        // analyzemaxduration is in microseconds, so stream analysis is capped at one second.
        int preTimeOut = 1000 * 1000;
        // The probe reads at most 300*256 = 76,800 bytes before deciding on the stream format.
        int preSize = 300 * 256;
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", preTimeOut);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", preSize);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "threads", 1);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync-av-start", 0);


        player.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1);

        int result = 1;
        try {
            player.setDataSource(dataSource);
        } catch (java.lang.Exception e) {
            e.printStackTrace();
            result = -1;
        } catch (java.lang.Error error) {
            error.printStackTrace();
            result = -1;
        }
        if (result < 0) {
            return result;
        }
        player.prepareAsync();
        player.start();
        return result;
    }

    @Override
    public String postCommandSync(final byte[] bytes, long timeout) {
        if (TextUtils.isEmpty(serviceId)) {
            return null;
        }
        String result = XP2P.postCommandRequestSync(serviceId, bytes, bytes.length, timeout * 1000);
        log("result:" + result);
        return result;
    }


    @Override
    public boolean isVideoTalking() {
        return talking;
    }

    private void updateVolumeState(Context context) {
        // volumeOn is false only when the music stream volume is 0.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        volumeOn = am.getStreamVolume(AudioManager.STREAM_MUSIC) != 0;
    }

    /**
     * Forwards recorded data to the FLV packer only while recording. onStop releases the packer on
     * a new thread, holding the flvListener lock so it waits for any encodeFlv in progress.
     */
    private RecordCallback recordCallback = new RecordCallback() {
        @Override
        public void onCallbackRecordAudio(byte[] pcmData) {
            if (audioRecordManager != null && audioRecordManager.isRecording()) {
                sendAudioFlv(pcmData);
            }
        }

        @Override
        public void onStart() {
            log("callback: audio start ");
        }

        @Override
        public void onStop() {
            log("audio onStop");
            new Thread() {
                @Override
                public void run() {
                    try {
                        synchronized (flvListener) {
                            if (flvPacker != null) {
                                log("onFLV:release 1");
                                flvPacker.release();
                                flvPacker = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    };

    // sends packed FLV data to the device while talking
    private FLVListener flvListener = new FLVListener() {
        @Override
        public void onFLV(byte[] data) {
            String id = serviceId;
            // audioRecordManager is null once talk stops, so packets flushed after that are not
            // sent.
            if (id != null && audioRecordManager != null && data != null) {
                int ret = XP2P.dataSend(id, data, data.length);
                log("onFLV send:" + data.length + " ret:" + ret);
            }
        }
    };

    @Override
    public void setAudioParams(AudioParams audioParams) {
        this.audioParams = audioParams;
    }

    /**
     * Stops the recorder, clears it, optionally stops XP2P's send service and fires onStop so the
     * packer is released. Returns -1 without a service, -2 with no recorder, and 1 otherwise.
     */
    private int stopTalkInternal(boolean killTalk, final int stop) {
        if (TextUtils.isEmpty(serviceId)) {
            return -1;
        }
        log("stopTalk:" + serviceId);

        if (audioRecordManager != null) {
            audioRecordManager.stop(stop);
            audioRecordManager = null;
            if (killTalk) {
                XP2P.stopSendService(serviceId, null);
            }

            if (recordCallback != null) {
                // Calling onStop here releases the shared packer, so the next talk session creates
                // a fresh one with a new start time.
                recordCallback.onStop();
            }
            return 1;
        }
        return -2;
    }

    /**
     * Packs each audio chunk as type 0 with a timestamp relative to packer creation; a packer
     * created at 5000 ms stamps a chunk at 5040 ms as 40.
     */
    private void sendAudioFlv(byte[] data) {
        if (serviceId == null) {
            return;
        }
        synchronized (flvListener) {
            if (flvPacker == null) {
                log("toSendAudio new FLVPacker");
                // The video flag follows talking, so an audio-only talk session creates a packer
                // without video.
                flvPacker = new FLVPacker(flvListener, true, talking);
                flvStartTime = System.currentTimeMillis();
            }
            long nowTime = System.currentTimeMillis();
            log("encodeFlv:" + data.length);


            flvPacker.encodeFlv(data, 0, nowTime - flvStartTime);
        }
    }


    /**
     * Kept between sessions so the next startTalk applies them; release resets the type and audio
     * parameters but keeps soundTouchParams.
     */
    private XMVoiceChangerType voiceChangerType = XMVoiceChangerType.XMVoiceChangerTypeNone;
    private XMSoundTouchParameters soundTouchParams;
    private AudioParams audioParams;

    @Override
    public void setVoiceChanger(XMVoiceChangerType voiceChangerType, XMSoundTouchParameters params) {
        this.voiceChangerType = voiceChangerType;
        this.soundTouchParams = params;

        if (audioRecordManager != null) {
            audioRecordManager.voiceChangerParameters(voiceChangerType, params);
        }
        log("audio voiceChangerParameters2 type:" + this.voiceChangerType + " params:" + (this.soundTouchParams == null ? "null" : this.soundTouchParams.toString()));

    }

    @Override
    public void setPitchSemiTones(int type) {
        int mSemitones = type;

        XMSoundTouchParameters soundTouchParametersXM = new XMSoundTouchParameters();
        soundTouchParametersXM.setRate(1.f);
        soundTouchParametersXM.setTempo(1.f);
        soundTouchParametersXM.setPitch(0.f);

        soundTouchParametersXM.setPitchOctaves(0.f);

        soundTouchParametersXM.setTempoChange(0.f);
        soundTouchParametersXM.setRateChange(0.f);

        soundTouchParametersXM.setPitchSemiTones(mSemitones);

        this.voiceChangerType = XMVoiceChangerType.XMVoiceChangerTypeCustomize;

        this.soundTouchParams = soundTouchParametersXM;


        log("audio voiceChangerParameters2 type:" + this.voiceChangerType + " params:" + (this.soundTouchParams == null ? "null" : this.soundTouchParams.toString()));

        if (audioRecordManager != null) {
            audioRecordManager.voiceChangerParameters(this.voiceChangerType, this.soundTouchParams);
        }
    }

    @Override
    public int setVolume(Context context, float volume) {
        if (player == null) {
            return -1;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int curVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        player.setVolume((float) (curVolume) * volume, (float) (curVolume) * volume);
        volumeOn = volume != 0;
        return 1;
    }

    @Override
    public void setDebug(boolean debug) {
        debugLog = debug;
    }

    @Override
    public void log(String log) {
        if (debugLog) {
            Log.e(logTag, log);
        }
        // write to the log file only when the log library is present
        if (p2pLogState == -1) {
            try {
                Class.forName("com.xm.xm_log_lib.LogFileManager");
                p2pLogState = 1;
            } catch (ClassNotFoundException e) {
                p2pLogState = 0;
            }
        }
        if (p2pLogState == 1) {
            LogFileManager.get().putP2PLog(log);
        }
    }

    private String logTag = "xm_iot_sdk";
    private boolean debugLog = false;
    /**
     * -1 means not yet checked, 1 means the log library is present and 0 means it is absent, so
     * the reflection lookup in log runs only once.
     */
    int p2pLogState = -1;
}
