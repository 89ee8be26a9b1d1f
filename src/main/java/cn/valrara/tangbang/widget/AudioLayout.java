/*
 * Records a voice clip through the shared VoiceRecorder while the user holds the view. ACTION_DOWN
 * starts recording and a self-reposting tick on the Handler of the thread that built the view.
 * ACTION_UP or ACTION_CANCEL removes the tick and either cancels the clip or keeps the file.
 * setReady(true) must come first, but a press that has started recording still ends normally if
 * ready is later turned off.
 */
package cn.valrara.tangbang.widget;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.support.libs.media.VoiceRecorder;

/**
 * Press-and-hold area that records a voice clip while ready: the listener gets onStart with the
 * elapsed seconds once a second, then onFinish with the length and file on release, or onCancel
 * when the finger leaves upwards or the clip is under a second.
 */
public class AudioLayout extends LinearLayout {

    public interface AudioFinishRecorderListener {
        void onStart(int seconds);

        void onCancel();

        void onFinish(int seconds, String filePath);
    }

    private AudioFinishRecorderListener mListener;
    private boolean mReady, mRecording;
    private long mStart;
    private final Handler mHandler = new Handler();
    /**
     * Runs once straight from ACTION_DOWN, so onStart(0) fires at once, then reposts itself every
     * 1000 ms until removed.
     */
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mListener != null)
                mListener.onStart(seconds());
            mHandler.postDelayed(this, 1000);
        }
    };

    public AudioLayout(Context context) {
        super(context);
    }

    public AudioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAudioFinishListener(AudioFinishRecorderListener listener) {
        mListener = listener;
    }

    public void setReady(boolean ready) {
        mReady = ready;
    }

    /**
     * Whole seconds since mStart, truncated: 2.9 s gives 2.
     */
    private int seconds() {
        return (int) ((SystemClock.elapsedRealtime() - mStart) / 1000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // mRecording lets a started press end normally even if setReady(false) came in between.
        if (!mReady && !mRecording)
            return super.onTouchEvent(event);
        VoiceRecorder recorder = VoiceRecorder.getInstance();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStart = SystemClock.elapsedRealtime();
                recorder.startRecording();
                mRecording = true;
                mTick.run();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mRecording)
                    return true;
                mRecording = false;
                mHandler.removeCallbacks(mTick);
                int seconds = seconds();
                try {
                    // Cancel when the system cancels the gesture, when the finger lifts above the
                    // view's top edge (negative y), or when under 1000 ms have passed; e.g. a 0.8
                    // s press is discarded.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getY() < 0 || SystemClock.elapsedRealtime() - mStart < 1000) {
                        recorder.cancelRecording();
                        if (mListener != null)
                            mListener.onCancel();
                    } else {
                        recorder.releaseRecorder();
                        if (mListener != null)
                            mListener.onFinish(seconds, recorder.getOutputPath());
                    }
                } catch (Exception e) {
                    if (mListener != null)
                        mListener.onCancel();
                }
                return true;
        }
        // Other actions, such as moves, are consumed so the view keeps receiving the gesture.
        return true;
    }
}
