/*
 * Records push-to-talk voice clips as AMR files and hands each finished clip to a send listener. A
 * touch listener on the root view drives the flow. Pressing on the speak image posts START_RECORD,
 * sliding over the delete image arms deletion, and lifting either deletes the file or reports its
 * path and length in seconds. mHandler runs the timer: START_RECORD opens the recorder and
 * schedules a RECORDING tick each second, RECORDING advances mSecond and ends the take at 60, and
 * STOP_RECORD clears the timer display. mHasRecord marks a take as in progress from the press
 * until the release, the 60-second limit or a cancel.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.fragment.BaseFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioRecordSendFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The file of the current take, set by startRecording; it is null if the directory was missing
     * when the take began.
     */
    private File myRecAudioFile;
    /**
     * Directory under AppConfig.appDir, created in onAttach and checked again before each take.
     */
    private File myRecAudioDir;
    private TextView mPressText;
    private TextView mAudioDurationText;
    private ImageView mSpeak;
    private ImageView mDel;
    private MediaRecorder mRecorder;
    private View mAddView;
    private View mKeyBoardView;

    private final String SUFFIX = ".amr";
    public static final int START_RECORD = 0;
    public static final int RECORDING = 1;
    public static final int STOP_RECORD = 2;
    /**
     * Whole seconds recorded in the current take, counted by RECORDING ticks; set to 0 on start
     * and again by STOP_RECORD.
     */
    private int mSecond;
    private int mShowType = 0; //0. none; 1. add clicked; 2. keyboard clicked
    private OnAudioFragmentHideListener mOnAudioFragmentHideListener;
    private OnAudioFragmentInitListener mOnAudioFragmentInitListener;
    /**
     * True from a press on the speak image until the take is sent, deleted, cancelled or cut at 60
     * seconds; the release and limit paths send only while it is set.
     */
    private boolean mHasRecord = false;
    private OnAudioSendListener mOnAudioSendListener;

    public interface OnAudioFragmentHideListener {
        public void OnAudioFragmentHide(int showType);
    }

    public interface OnAudioFragmentInitListener {
        public void OnAudioFragmentInit();
    }

    public interface OnAudioSendListener {
        public void OnAudioSend(String absolutePath, int second);
    }

    /**
     * All timer and state messages go through this handler, so the per-second ticks and the stop
     * reset are handled in the order they were posted.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_RECORD:
                    // The duration text doubles as a running flag: it is visible only between a
                    // start and the next STOP_RECORD, so a repeated START_RECORD during a take is
                    // ignored.
                    if (mAudioDurationText.getVisibility() == View.INVISIBLE) {
                        mAudioDurationText.setVisibility(View.VISIBLE);
                        mSecond = 0;
                        // The first tick comes one second after the start, so a release within
                        // that second leaves mSecond at 0 and the take counts as too short.
                        mHandler.sendEmptyMessageDelayed(RECORDING, 1000);
                        startRecording();
                    }
                    break;
                case RECORDING:
                    mSecond++;
                    updateTime();
                    // 录音60秒以上结束录音
                    if (mSecond >= 60) {
                        // At the limit the take ends as if released outside the delete image: the
                        // images reset, the recorder stops and the clip is sent, and no further
                        // tick is scheduled.
                        mSpeak.setImageResource(R.drawable.audio_press_img_normal);
                        mDel.setImageResource(R.drawable.audio_del_img_normal);
                        mDel.setVisibility(View.INVISIBLE);
                        // STOP_RECORD is only queued here, so mHasRecord and mSecond still hold
                        // this take's values for the send check below; the handler clears them
                        // afterwards.
                        mHandler.sendEmptyMessage(STOP_RECORD);
                        stopRecording();
                        if (mOnAudioSendListener != null && (myRecAudioFile != null) && mHasRecord)
                            mOnAudioSendListener.OnAudioSend(myRecAudioFile.getAbsolutePath(), mSecond);
                        mHasRecord = false;
                        mPressText.setText(R.string.press_speak);
                        ToastUtils.show(mContext, "您的语音超过一分钟，自动完成录音了哦，亲");
                    } else {
                        mHandler.sendEmptyMessageDelayed(RECORDING, 1000);
                    }
                    break;
                case STOP_RECORD:
                    // Removing pending ticks ends the per-second loop; the display then falls back
                    // to 00:00.
                    mHandler.removeMessages(RECORDING);
                    mAudioDurationText.setVisibility(View.INVISIBLE);
                    mHasRecord = false;
                    mSecond = 0;
                    updateTime();
                    break;
            }
        }

        ;
    };

    /**
     * Pads to two digits: 0 gives "00", 7 gives "07", 42 gives "42".
     */
    private String formatTime(int i) {
        if (i == 0) {
            return "00";
        } else if (i < 10) {
            return "0" + i;
        } else {
            return "" + i;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.audio_operate_layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The result of mkdirs is not checked here; startRecording tests the directory again
        // before each take.
        String path = AppConfig.appDir + "/YYT";
        myRecAudioDir = new File(path);
        if (!myRecAudioDir.exists()) {
            myRecAudioDir.mkdirs();
        }
    }

    /**
     * Asks the package manager about RECORD_AUDIO and shows a toast with the result either way.
     */
    private boolean hasRecordingRight() {
        if (mContext.getPackageManager().checkPermission("android.permission.RECORD_AUDIO", "packageName") == PackageManager.PERMISSION_GRANTED) {
            ToastUtils.show2(mContext, "有这个权限");
            return true;
        }
        ToastUtils.show2(mContext, "木有这个权限");
        return false;
    }

    private void playAudio(String filePath) {
        MediaPlayer mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(filePath);
            mPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPlayer.start();
    }

    /**
     * Each take goes to a new file, audio_<millis>.amr, so earlier takes are kept. Any previous
     * recorder is released first. If the directory is missing, this returns with no recorder, and
     * myRecAudioFile is cleared.
     */
    private void startRecording() {
        try {
            if (!myRecAudioDir.exists()) {
                myRecAudioFile = null;
                ToastUtils.show2(getActivity(), "SD卡不可用");
                return;
            }
            if (mRecorder != null) {
                mRecorder.reset();
                mRecorder.release();
                mRecorder = null;
            }
            mRecorder = new MediaRecorder();
            myRecAudioFile = new File(myRecAudioDir, "audio_" + System.currentTimeMillis() + SUFFIX);
            // 设置录音来源，通常为麦克风
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // 设置音频文件输出格式
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            // 设置音频编码为AMR_NB
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
            // prepare must follow the source, format, encoder and output file settings, and start
            // must follow prepare; an IOException from prepare leaves the recorder created but not
            // started.
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resetting before release stops an active take; afterwards mRecorder is null, so repeated
     * calls do nothing.
     */
    private void stopRecording() {
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void updateTime() {
        // Splits mSecond into minutes and seconds: 75 gives "01:15", and the 60-second limit shows
        // as "01:00".
        String szTime = String.format("%1$s:%2$s", formatTime(mSecond / 60), formatTime(mSecond % 60));
        mAudioDurationText.setText(szTime);
    }


    @Override
    protected void setupViews(LayoutInflater inflater, View v) {
        mPressText = (TextView) v.findViewById(R.id.press_ind);
        mAudioDurationText = (TextView) v.findViewById(R.id.audio_duration);
        mAddView = v.findViewById(R.id.audio_add_img);
        mAddView.setOnClickListener(this);
        mKeyBoardView = v.findViewById(R.id.audio_keyboard_img);
        mKeyBoardView.setOnClickListener(this);
        mDel = (ImageView) v.findViewById(R.id.audio_del_img);
        mDel.setVisibility(View.INVISIBLE);
        mSpeak = (ImageView) v.findViewById(R.id.audio_press_img);
        // The listener covers the whole root view and returns true for every event, so it keeps
        // receiving the move, up and cancel events of a gesture that began anywhere in the view.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event, not only the first one, notifies the init listener.
                if (mOnAudioFragmentInitListener != null)
                    mOnAudioFragmentInitListener.OnAudioFragmentInit();
                int x_down = (int) event.getX();
                int y_down = (int) event.getY();
                // The delete image's bounds come in its parent's coordinates and are compared with
                // the event position in the root view's coordinates.
                Rect f = new Rect();
                mDel.getHitRect(f);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Rect r = new Rect();
                    mSpeak.getHitRect(r);
                    // Only a press inside the speak image starts a take; a press elsewhere resets
                    // the image and leaves mHasRecord as it was.
                    if (r.contains(x_down, y_down)) {
                        mDel.setVisibility(View.VISIBLE);
                        mPressText.setText(R.string.unhold_speak);
                        mHasRecord = true;
                        mSpeak.setImageResource(R.drawable.audio_press_img_focus);
                        mHandler.sendEmptyMessage(START_RECORD);
                    } else {
                        mSpeak.setImageResource(R.drawable.audio_press_img_normal);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    Rect r = new Rect();
                    mSpeak.getHitRect(r);
                    if (r.contains(x_down, y_down))
                        mSpeak.setImageResource(R.drawable.audio_press_img_focus);
                    else
                        mSpeak.setImageResource(R.drawable.audio_press_img_normal);

                    // The delete prompt appears only while the delete image is visible, which is
                    // only during a take.
                    if (f.contains(x_down, y_down)) {
                        if (mDel.getVisibility() == View.VISIBLE) {
                            mPressText.setText(R.string.unhold_delete_speak);
                            mDel.setImageResource(R.drawable.audio_del_img_focus);
                        }
                    } else {
                        mDel.setImageResource(R.drawable.audio_del_img_normal);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mSpeak.setImageResource(R.drawable.audio_press_img_normal);
                    if (mHasRecord) {
                        mDel.setImageResource(R.drawable.audio_del_img_normal);
                        mDel.setVisibility(View.INVISIBLE);
                        // The recorder stops before the STOP_RECORD reset runs, and that reset is
                        // queued, so mSecond still holds the take length for the checks below.
                        stopRecording();
                        mHandler.sendEmptyMessage(STOP_RECORD);
                        // Releasing over the delete image discards the take by deleting its file,
                        // and nothing is sent.
                        if (f.contains(x_down, y_down)) {
                            if (myRecAudioFile != null)
                                myRecAudioFile.delete();
                        } else {
                            // Less than one tick means under one second of audio; this is reported
                            // as too short and not sent, and the file stays on disk.
                            if (mSecond < 1) {
                                ToastUtils.show2(mContext, R.string.record_time_short);
                            } else {
                                if (mOnAudioSendListener != null && (myRecAudioFile != null) && mHasRecord) {
                                    // An empty file means the recorder wrote no audio, for example
                                    // when prepare failed, so nothing is sent.
                                    if (getAudioSize() <= 0) ToastUtils.show2(mContext, R.string.can_not_record);
                                    else
                                        mOnAudioSendListener.OnAudioSend(myRecAudioFile.getAbsolutePath(), mSecond);
                                }
                            }
                        }
                        mHasRecord = false;
                        mPressText.setText(R.string.press_speak);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mSpeak.setImageResource(R.drawable.audio_press_img_normal);
                    // A cancelled gesture stops and resets like a release, but it neither sends
                    // nor deletes the file.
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
    }

    /**
     * Uses the bytes available from a fresh stream on the current take's file as its size, and
     * returns 0 if the file is missing or cannot be read; myRecAudioFile must not be null.
     */
    public int getAudioSize() {
        if (myRecAudioFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(myRecAudioFile);
                try {
                    return fis.available();
                } finally {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Ids other than the two images keep the previous mShowType, which is still passed to the
        // listener.
        switch (v.getId()) {
            case R.id.audio_add_img:
                mShowType = 1;
                break;
            case R.id.audio_keyboard_img:
                mShowType = 2;
                break;
        }
        if (mOnAudioFragmentHideListener != null)
            mOnAudioFragmentHideListener.OnAudioFragmentHide(mShowType);
    }

    /**
     * Hides only the add image; the keyboard image stays as it is.
     */
    public void hideKeyboardAndAdd() {
        mAddView.setVisibility(View.GONE);
    }

    public void setAudioFragmentHideListener
            (OnAudioFragmentHideListener audioFragmentHideListener) {
        mOnAudioFragmentHideListener = audioFragmentHideListener;
    }

    public void setOnAudioFragmentInitListener
            (OnAudioFragmentInitListener mOnAudioFragmentInitListener) {
        this.mOnAudioFragmentInitListener = mOnAudioFragmentInitListener;

    }

    public void setOnAudioSendListener
            (OnAudioSendListener mOnAudioSendListener) {
        this.mOnAudioSendListener = mOnAudioSendListener;
    }

}
