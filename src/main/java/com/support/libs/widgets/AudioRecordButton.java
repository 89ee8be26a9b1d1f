/*
 * A button that records while it is held. Each touch gesture runs one recording from DOWN to UP or
 * CANCEL. mRecording ties the two ends together, so release only stops what press actually
 * started. The cancel test is made on every event: DOWN does not read it, MOVE uses it to update
 * the label, and release uses it to decide whether the recording is kept.
 */
package com.support.libs.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.support.libs.media.VoiceRecorder;

/**
 * Hold-to-talk button: pressing starts VoiceRecorder, releasing hands the length in seconds and
 * the file to the listener. Releasing above the button, or after less than a second, discards
 * the recording.
 */
public class AudioRecordButton extends Button {

    public interface AudioFinishListener {
        void onAudioFinish(float seconds, String filePath);
    }

    private AudioFinishListener mListener;
    private long mStart;
    private boolean mRecording;
    private CharSequence mIdleText;

    public AudioRecordButton(Context context) {
        this(context, null);
    }

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps text set in XML as the idle label, and uses the default text only when none was
        // given.
        mIdleText = getText().length() > 0 ? getText() : "按住 说话";
        setText(mIdleText);
    }

    public void setAudioFinishListener(AudioFinishListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        VoiceRecorder recorder = VoiceRecorder.getInstance();
        // Event y is measured from the button's top, so this means more than one button height
        // above it. For a 100 px button, y = -150 cancels and y = -50 does not.
        boolean cancel = event.getY() < -getHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                setText("松开 结束");
                mStart = SystemClock.elapsedRealtime();
                recorder.startRecording();
                // A non-null output path is taken to mean recording started. Without one, release
                // does nothing.
                mRecording = recorder.getOutputPath() != null;
                return true;
            case MotionEvent.ACTION_MOVE:
                setText(cancel ? "松开手指，取消发送" : "松开 结束");
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                setText(mIdleText);
                if (!mRecording)
                    return true;
                mRecording = false;
                // Wall time since DOWN, for example 1500 ms gives 1.5.
                float seconds = (SystemClock.elapsedRealtime() - mStart) / 1000f;
                try {
                    // A system CANCEL, a slide-up release, or a press under one second all discard
                    // the recording.
                    if (cancel || event.getAction() == MotionEvent.ACTION_CANCEL || seconds < 1f) {
                        recorder.cancelRecording();
                        // The "too short" toast is skipped when the user slid away on purpose.
                        if (seconds < 1f && !cancel)
                            Toast.makeText(getContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
                    } else {
                        // The recorder is released before the listener reads the output path.
                        recorder.releaseRecorder();
                        if (mListener != null)
                            mListener.onAudioFinish(seconds, recorder.getOutputPath());
                    }
                } catch (Exception e) {
                    // mRecording is already false, so a failure still leaves the button ready for
                    // the next press.
                    Toast.makeText(getContext(), "录音失败", Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        // Any other action falls back to the normal Button handling.
        return super.onTouchEvent(event);
    }
}
