/*
 * Feeds NV21 frames from YuvBean into an Android MediaCodec H.264 encoder and passes each encoded
 * chunk to an IHanlderCallback. Callers first run initEncoder, which configures and starts the
 * codec at 15 fps by default, then call toEnCoder once per frame. Each call queues one input frame
 * without waiting and drains every output buffer already ready, so output may lag input by some
 * calls. release frees the codec and clears the encoding flag, and isEncodeing reports whether
 * setup succeeded with no release since.
 */
package com.jalvivia.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.libyuv.util.YuvBean;

import java.nio.ByteBuffer;

public class YuvEncoder {
    MediaCodec mEncorder;
    private boolean isEncodeing = false;

    private int mWidth;
    private int mHeight;

    private IHanlderCallback mCallback;
    private int mBufferSize;


    public int initEncoder(int width, int height,
                           IHanlderCallback mCallback) {
        return this.initEncoder(width, height, 15, mCallback);
    }


    public boolean isEncodeing() {
        return this.isEncodeing;
    }

    public void release() {
        if (mEncorder == null) {
            return;
        }

        mEncorder.release();
        mEncorder = null;
        isEncodeing = false;
    }


    /**
     * Requires a successful initEncoder and no release since. If no input buffer is free at once,
     * this frame is dropped rather than waited for.
     */
    public void toEnCoder(YuvBean mYuvBean) {

        byte[] inyuv = mYuvBean.yuv_nv21;

        ByteBuffer mBuffer = ByteBuffer.wrap(inyuv);

        int inputBufferId = mEncorder.dequeueInputBuffer(0);

        MediaFormat mFormat = mEncorder.getOutputFormat();

        if (inputBufferId >= 0) {
            ByteBuffer inputBuffer = null;
            inputBuffer = mEncorder.getInputBuffer(inputBufferId);
            inputBuffer.clear();
            inputBuffer.put(mBuffer);
            // The timestamp is wall-clock time in microseconds, not derived from a frame count.
            mEncorder.queueInputBuffer(inputBufferId, 0, inyuv.length, System.nanoTime() / 1000, 0);
        }


        MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
        int outBuffId = mEncorder.dequeueOutputBuffer(mBufferInfo, 0);

        // Any negative status, such as no output ready yet or a format-change notice, ends the
        // drain until the next call.
        while (outBuffId >= 0) {
            ByteBuffer outbuffer = mEncorder.getOutputBuffer(outBuffId);
            byte[] h264 = new byte[outbuffer.limit()];
            outbuffer.get(h264, 0, outbuffer.limit());
            if (mCallback != null) {
                mCallback.onEncoder(mYuvBean, h264, mBufferInfo.flags, mBufferInfo.presentationTimeUs);
            }

            // The bytes are copied out first, because the codec reuses this buffer once it is
            // released.
            mEncorder.releaseOutputBuffer(outBuffId, false);

            outBuffId = mEncorder.dequeueOutputBuffer(mBufferInfo, 0);
        }


    }


    private int initEncoder(int width, int height, int framerate,
                            IHanlderCallback mCallback) {
        mWidth = width;
        mHeight = height;
        this.mCallback = mCallback;
        // NV21 uses 12 bits per pixel, so 640x480 gives 460800 bytes.
        mBufferSize = mWidth * mHeight * 3 / 2;
        Log.e("encoder init:", "mWidth:" + mWidth + "  mHeight:" + mHeight + " buffesize=" + mBufferSize + " nbsample=" + mBufferSize / 4);
        try {
            mEncorder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat mMediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
            mMediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            mMediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel32);
            // The bit rate scales with frame area, so 640x480 gives 307200 bits per second.
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mWidth * mHeight);
            mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, framerate);
            mMediaFormat.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 3);
            mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mEncorder.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mEncorder.start();
            isEncodeing = true;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        isEncodeing = false;
        return -1;
    }
}
