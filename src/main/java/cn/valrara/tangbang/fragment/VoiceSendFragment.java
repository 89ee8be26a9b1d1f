/*
 * Push-to-talk voice recorder fragment. Pressing the speak image starts an AMR-NB microphone
 * recording into a fixed file in an external-storage folder, and a Handler ticks a duration label
 * once per second. Releasing the press either hands the file path and tick count to a send
 * listener or, when released over the delete image, deletes the file. Touch events on the root
 * view drive START_RECORD, RECORDING and STOP_RECORD messages, which share mSecond, mHasRecord and
 * the recorder with the touch code. onAttach must run before recording so the storage flag and
 * folder exist, and a recording ends and is sent by itself after sixty ticks.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.fragment.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VoiceSendFragment extends BaseFragment implements View.OnClickListener{
    /**
     * Extension for the single recording file; startRecording always writes "audio" plus this
     * name, so each new recording overwrites the previous one.
     */
    private final String SUFFIX = ".amr";
    //    說話狀態（按下，彈起，說話過程中
    public static final int START_RECORD = 0;
    public static final int RECORDING = 1;
    public static final int STOP_RECORD = 2;

    /**
     * Last value reported to the hide listener: 1 after the add image is clicked, 2 after the
     * keyboard image, 0 before either.
     */
    private int mShowType = 0;

    private TextView mPressText;
    private View mAddView;
    private View mKeyBoardView;
    private ImageView mDel;
    private ImageView mSpeak;

    private File myRecAudioFile;
    private File myRecAudioDir;

    private OnAudioFragmentHideListener      mOnAudioFragmentHideListener;
    private OnAudioFragmentInitListener      mOnAudioFragmentInitListener;
    private OnAudioSendListener              mOnAudioSendListener;

    private MediaRecorder mRecorder;
    /**
     * Set in onAttach from the external-storage state; startRecording refuses to record while it
     * is false.
     */
    private boolean sdcardExit;

    private TextView mAudioDurationText;

    /**
     * True from a press on the speak image until the recording is stopped or sent; release and
     * cancel handling do nothing while it is false, which prevents a second send after the
     * sixty-tick auto-stop.
     */
    private boolean mHasRecord = false;

    /**
     * Count of RECORDING ticks, including the immediate first one, so it is 1 as soon as recording
     * starts and 60 after about 59 seconds; it is reset to 0 by STOP_RECORD.
     */
    private int mSecond;

    public VoiceSendFragment() {
    }

    public static VoiceSendFragment newInstance(){
        VoiceSendFragment fragment = new VoiceSendFragment();
        return fragment;
    }



    /**
     * Asks the PackageManager whether this package holds RECORD_AUDIO and shows a toast with the
     * result either way.
     */
    private boolean hasRecordingRight() {
        boolean hasRight = false;
        String permission = "android.permission.RECORD_AUDIO";
        String packageName = mContext.getPackageName();
        int res = mContext.getPackageManager().checkPermission(permission, packageName);
        if (res == PackageManager.PERMISSION_GRANTED) {
            hasRight = true;
            ToastUtils.show2(mContext, "有这个权限");
        } else {
            hasRight = false;
            ToastUtils.show2(mContext, "木有这个权限");
        }
        return hasRight;
    }

    /**
     * Pads to two digits: 0 gives "00", 5 gives "05", 12 gives "12".
     */
    private String formatTime(int time) {
        return time == 0 ? "00" : (time < 10 ? "0" + time : "" + time);
    }

    public void  hideKeyboardAndAdd(){
        mAddView.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a mounted external storage counts as usable; the folder "YYT" under its root is
        // created with any missing parents.
        sdcardExit = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if(sdcardExit) {
            String myRecAudioDirString = Environment.getExternalStorageDirectory().getPath() + "/" + "YYT";
            myRecAudioDir = new File(myRecAudioDirString);
            if (!myRecAudioDir.exists()) {
                myRecAudioDir.mkdirs();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks on other views leave mShowType unchanged, so the listener then receives the
        // previous value again.
        switch (view.getId()){
            case R.id.audio_add_img:
                mShowType = 1;
                break;
            case R.id.audio_keyboard_img:
                mShowType = 2;
                break;
        }
        if(mOnAudioFragmentHideListener != null){
            mOnAudioFragmentHideListener.OnAudioFragmentHide(mShowType);
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.audio_operate_layout, null);
        mPressText = (TextView) view.findViewById(R.id.press_ind);
        mAudioDurationText = (TextView) view.findViewById(R.id.audio_duration);
        mAddView = view.findViewById(R.id.audio_add_img);
        mAddView.setOnClickListener(this);
        mKeyBoardView = view.findViewById(R.id.audio_keyboard_img);
        mKeyBoardView.setOnClickListener(this);
        mDel = (ImageView) view.findViewById(R.id.audio_del_img);
        mDel.setVisibility(View.INVISIBLE);
        mSpeak = (ImageView) view.findViewById(R.id.audio_press_img);

        // Coordinates come from the root view and are tested against the hit rectangles of the
        // delete and speak images. Returning true keeps the whole gesture, so move, up and cancel
        // events arrive here.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (mOnAudioFragmentInitListener!=null)
                  mOnAudioFragmentInitListener.OnAudioFragmentInit();

                int x = (int) event.getX();
                int y = (int) event.getY();

                Rect rect = new Rect();
                mDel.getHitRect(rect);

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect speakRect = new Rect();
                    mSpeak.getHitRect(speakRect);
                    // A press outside the speak image starts nothing, and mHasRecord stays false,
                    // so the later release is ignored.
                    if (speakRect.contains(x, y)) {
                        mDel.setVisibility(View.VISIBLE);
                        mPressText.setText(R.string.unhold_speak);
                        mHasRecord = true;

                        mSpeak.setImageResource(R.drawable.audio_press_img_focus);
                        // Only queues the start; the handler begins recording only while the
                        // duration label is invisible, which prevents a second press from
                        // restarting a running recording.
                        mHandler.sendEmptyMessage(START_RECORD);
                    } else {
                        mSpeak.setImageResource(R.drawable.audio_press_img_normal);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    Rect speakRect = new Rect();
                    mSpeak.getHitRect(speakRect);
                    if (speakRect.contains(x, y)) {
                        mSpeak.setImageResource(R.drawable.audio_press_img_focus);
                    } else {
                        mSpeak.setImageResource(R.drawable.audio_press_img_normal);
                    }
                    // The delete highlight and its hint appear only while a recording is in
                    // progress, which is shown by the visible delete image.
                    if (rect.contains(x, y)) {
                        if (mDel.getVisibility() == View.VISIBLE) {
                            mPressText.setText(R.string.unhold_delete_speak);
                            mDel.setImageResource(R.drawable.audio_del_img_focus);
                        }
                    } else {
                        mDel.setImageResource(R.drawable.audio_del_img_normal);
                        if (mDel.getVisibility() == View.VISIBLE) {
                            mPressText.setText(R.string.unhold_speak);
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mSpeak.setImageResource(R.drawable.audio_press_img_normal);
                    if (mHasRecord) {
                        mDel.setImageResource(R.drawable.audio_del_img_normal);
                        mDel.setVisibility(View.INVISIBLE);
                        // STOP_RECORD is only queued and runs after this callback returns, so
                        // mSecond below still holds the tick count rather than the reset 0.
                        stopRecording();
                        mHandler.sendEmptyMessage(STOP_RECORD);
                        // Releasing over the delete image discards the recording instead of
                        // sending it.
                        if (rect.contains(x, y)) {
                            // 删除录音
                            if (myRecAudioFile != null) {
                                myRecAudioFile.delete();
                            }
                        } else {
                            // mSecond is below 1 only if the release comes before the first
                            // RECORDING tick has run.
                            if (mSecond < 1) {
                                ToastUtils.show2(mContext, R.string.record_time_short);
                            } else if (mOnAudioSendListener != null &&  myRecAudioFile != null && mHasRecord){
                                // An existing but empty file means the recorder produced no audio,
                                // so nothing is sent.
                                if(getAudioSize() <= 0){
                                    ToastUtils.show2(mContext, R.string.can_not_record);
                                } else {
                                    mOnAudioSendListener.OnAudioSend(myRecAudioFile.getAbsolutePath(), mSecond);
                                }
                            }
                        }
                        mHasRecord = false;
                        mPressText.setText(R.string.press_speak);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mSpeak.setImageResource(R.drawable.audio_press_img_normal);
                    if (mHasRecord) {
                        mDel.setImageResource(R.drawable.audio_del_img_normal);
                        mDel.setVisibility(View.INVISIBLE);
                        stopRecording();
                        mHandler.sendEmptyMessage(STOP_RECORD);
                        mPressText.setText(R.string.press_speak);
                    }
                }

                return true;
            }
        });
        return view;
    }


    /**
     * Created with the fragment, so it handles messages on that thread's looper, in order, after
     * the touch callback that posted them.
     */
    private Handler  mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case START_RECORD:
                    if(mAudioDurationText.getVisibility() == View.INVISIBLE) {
                        mAudioDurationText.setVisibility(View.VISIBLE);
                        // The first tick is sent immediately, so the label shows 00:00 and mSecond
                        // becomes 1 before the recorder even starts.
                        mSecond = 0;
                        mHandler.sendEmptyMessage(RECORDING);
                        startRecording();
                    }
                    break;
                case RECORDING:
                    // Shows the count before incrementing: tick n displays n-1 seconds, so the
                    // label reads 00:59 when the 60th tick triggers the auto-stop.
                    updateTime();
                    mSecond++;
                    if(mSecond >= 60) {
                        mSpeak.setImageResource(R.drawable.audio_press_img_normal);
                        mDel.setImageResource(R.drawable.audio_del_img_normal);
                        mDel.setVisibility(View.INVISIBLE);
                        mHandler.sendEmptyMessage(STOP_RECORD);
                        stopRecording();
                        // Sends with mSecond equal to 60; clearing mHasRecord afterwards makes the
                        // user's later release a no-op.
                        if (mOnAudioSendListener != null && myRecAudioFile != null && mHasRecord) {
                            mOnAudioSendListener.OnAudioSend(myRecAudioFile.getAbsolutePath(), mSecond);
                        }
                        mHasRecord = false;
                        mPressText.setText(R.string.press_speak);
                        ToastUtils.show(mContext, "您的语音超过一分钟，自动完成录音了哦，亲");
                        // Returning skips rescheduling, so ticking ends here; the queued
                        // STOP_RECORD then resets the label and counter.
                        return;
                    }
                    mHandler.sendEmptyMessageDelayed(RECORDING,1000);
                    break;
                case STOP_RECORD:
                    // 1 is the RECORDING value, so this drops the pending one-second tick and
                    // stops the counter.
                    mHandler.removeMessages(1);
                    mAudioDurationText.setVisibility(View.INVISIBLE);
                    mHasRecord = false;
                    mSecond = 0;
                    updateTime();
                break;

            }
        }
    };

    private void startRecording() {
        try {
            if(!sdcardExit){
                ToastUtils.show2(getActivity(),"SD卡不可用");
            } else {
                // A leftover recorder is released first so that only one MediaRecorder holds the
                // microphone.
                if (mRecorder != null) {
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                }
                mRecorder = new MediaRecorder();
                myRecAudioFile = new File(myRecAudioDir, "audio" + SUFFIX);
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());

                    mRecorder.prepare();

                mRecorder.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
            stopRecording();
            if (myRecAudioFile != null) {
                myRecAudioFile.delete();
                myRecAudioFile = null;
            }
            ToastUtils.show2(mContext, R.string.can_not_record);
        }
    }

    /**
     * Null-guarded and clears the field, so repeated calls, as in auto-stop followed by a cancel,
     * do nothing after the first.
     */
    private void stopRecording() {
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void updateTime(){
        // For example, mSecond 75 gives minute 1 and second 15, displayed as "01:15".
        int minute = mSecond / 60;
        int second = mSecond % 60;
        String text = String.format("%1$s:%2$s", formatTime(minute), formatTime(second));
        mAudioDurationText.setText(text);
    }

    /**
     * Builds a new MediaPlayer for the given path, prepares it synchronously and starts playback;
     * exceptions thrown while preparing are only printed.
     */
    private void playAudio(String filePath){

        MediaPlayer mplayer = new MediaPlayer();

        try {
            mplayer.setDataSource(filePath);
            mplayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mplayer.start();
    }

    /**
     * Expects myRecAudioFile to be non-null and returns 0 when the file is missing or an I/O error
     * occurs; otherwise it returns available() from a freshly opened stream.
     */
    public int  getAudioSize() {
        int length = 0;
        if (myRecAudioFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(myRecAudioFile);
                try {
                    length = fis.available();
                } finally {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return 0;
        }
        return length;
    }

    public void setAudioFragmentHideListener(OnAudioFragmentHideListener onAudioFragmentHideListener) {
        this.mOnAudioFragmentHideListener = onAudioFragmentHideListener;
    }

    public void setOnAudioFragmentInitListener(OnAudioFragmentInitListener onAudioFragmentInitListener) {
        this.mOnAudioFragmentInitListener = onAudioFragmentInitListener;
    }

    public void setOnAudioSendListener(OnAudioSendListener onAudioSendListener) {
        this.mOnAudioSendListener = onAudioSendListener;
    }

    public interface  OnAudioFragmentHideListener{
        /**
         * Receives 1 when the add image is clicked and 2 when the keyboard image is clicked.
         */
        public void OnAudioFragmentHide(int mShowType);
    }

    public interface OnAudioFragmentInitListener{
        /**
         * Called at the start of every touch event on the fragment's root view, before the event
         * is handled.
         */
        public void OnAudioFragmentInit();
    }

    public interface OnAudioSendListener{
        /**
         * Receives the absolute path of the recorded AMR file and the tick count from mSecond,
         * which is at least 1 and at most 60.
         */
        public void OnAudioSend(String fileName,int audioTimeSecond);
    }
}
