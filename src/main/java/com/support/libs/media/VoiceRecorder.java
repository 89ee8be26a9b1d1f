/*
 * Process-wide recorder that writes AMR narrowband audio from the microphone into a new
 * timestamped file in the temp directory. startRecording prepares and starts a MediaRecorder, then
 * notifies the listener, and getAmplitudeLevel samples loudness while recording runs.
 * releaseRecorder stops and frees the recorder but keeps the file, while cancelRecording also
 * deletes the file. Release assumes a recorder already created by startRecording.
 */
package com.support.libs.media;

import android.media.MediaRecorder;
import android.text.TextUtils;

import com.support.libs.config.StoragePaths;

import java.io.File;
import java.io.IOException;

/**
 * 说明 ：录音管理器
 */
public class VoiceRecorder {
    private static VoiceRecorder sInstance;
    private MediaRecorder recorder;

    // 音频输出文件路径
    private String outputPath;

    // 录音是否已经准备就绪
    private boolean recording;

    // 录音开启的监听
    public OnPreparedListener listener;

    /**
     * Creates the single instance lazily, taking the lock only while none exists yet.
     */
    public static VoiceRecorder getInstance() {
        if (sInstance == null) {
            synchronized (VoiceRecorder.class) {
                if (sInstance == null)
                    sInstance = new VoiceRecorder();
            }
        }
        return sInstance;
    }

    /**
     * 当前音量
     *
     * @param maxLevel 最大分级等级
     * @return <=maxLevel
     */
    public int getAmplitudeLevel(int maxLevel) {
        if (recording) {
            try {
                int value = recorder.getMaxAmplitude();
                // getMaxAmplitude is at most 32767, so the result runs from 1 to maxLevel. With
                // maxLevel 7, a value of 16384 gives 3 + 1 = 4, and 32767 gives 6 + 1 = 7.
                return (maxLevel * value / 32768) + 1;
            } catch (Exception e) {
            }
        }

        // When not recording, or when a sample fails, the lowest level is reported.
        return 1;
    }

    public void setListener(OnPreparedListener listener) {
        this.listener = listener;
    }

    /**
     * 开启录音
     */
    public void startRecording() {
        try {
            // Cleared first, so levels read during setup report 1 and a failed start leaves the
            // flag false.
            recording = false;

            // 创建临时目录
            File tempDir = new File(StoragePaths.tempDir);
            if (!tempDir.exists())
                tempDir.mkdirs();

            // A millisecond timestamp keeps file names distinct for starts at least 1 ms apart.
            String fileName = System.currentTimeMillis() + ".amr";
            File outFile = new File(tempDir, fileName);
            outputPath = outFile.getAbsolutePath();
            recorder = new MediaRecorder();
            recorder.setOutputFile(outFile.getAbsolutePath());
            // MediaRecorder accepts the source, then the format, then the encoder, followed by
            // prepare and then start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.prepare();
            recorder.start();

            // 录音就绪
            recording = true;

            if (null != listener) {
                listener.wellPrepared();
            }

        } catch (IllegalStateException e) {
            // On failure the error is printed and the listener is not called, but outputPath still
            // names the planned file.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 释放录音工具
     */
    public void releaseRecorder() {
        // Requires a recorder from startRecording, since the field is set to null at the end.
        recorder.reset();
        recorder.release();
        recorder = null;
    }

    /**
     * 取消录音
     */
    public void cancelRecording() {
        releaseRecorder();

        // 删除录音文件
        if (!TextUtils.isEmpty(outputPath)) {
            // The delete result is not checked, and the path is cleared so that getOutputPath
            // returns null afterwards.
            File emptyFile = new File(outputPath);
            emptyFile.delete();
            outputPath = null;
        }
    }

    public String getOutputPath() {
        return outputPath;
    }

    public interface OnPreparedListener {
        void wellPrepared();
    }
}
