package com.jalvivia.xm_iot_sdk.playper;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/** Stand-in for the vendor IoT video SDK's player listener (see IotManager). */
public interface IJKPlayerListener {
    void onReady();

    void onDestroy();

    void onPrepared(IMediaPlayer player);

    void onBufferingUpdate(IMediaPlayer player, int percent);

    void onSeekComplete(IMediaPlayer player);

    void onVideoSizeChanged(IMediaPlayer player, int width, int height, int sarNum, int sarDen);

    void onError(IMediaPlayer player, int what, int extra);

    void onStatusChange(int status, Object obj);
}
