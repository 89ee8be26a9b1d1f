/*
 * Push-to-talk voice recorder panel. A touch listener on the root view tests the finger against
 * the delete and speak buttons. Entering the speak button posts START_RECORD to mHandler, which
 * starts a MediaRecorder writing AMR audio into a YYT folder on external storage and ticks
 * RECORDING once a second to show the duration. Lifting the finger stops recording and either
 * deletes the file, when released over delete, or hands its path and tick count to
 * OnAudioSendListener. The duration text's visibility serves as the shared "recording" flag
 * between the handler and the touch listener.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AudioRecordSendFragment1 extends BaseFragment implements OnClickListener {


	/**
	 * Message codes for mHandler: the touch listener posts START_RECORD and STOP_RECORD, and
	 * RECORDING reposts itself every second.
	 */
	public static final int START_RECORD = 0;
	public static final int RECORDING = 1;
	public static final int STOP_RECORD = 2;


	OnAudioSendListener mOnAudioSendListener;

	private View mAddView;
	
	private View mKeyBoardView;

	private OnAudioFragmentHideListener mOnAudioFragmentHideListener;
	private OnAudioFragmentInitListener mOnAudioFragmentInitListener;
	
	private MediaRecorder mRecorder;


	ImageView mDel;
	ImageView mSpeak;

	TextView mAudioDurationText;
	TextView mPressText;
	
	// 录音文件
	File myRecAudioFile;
	// 录音文件目录
	private File myRecAudioDir;
	
	/**
	 * Count of RECORDING ticks since the last start; it is reset to 0 on start and on stop.
	 */
	int mSecond;
	
	// 是否有SD卡
	private boolean sdcardExit;
	
	/**
	 * Every recording uses the same name, audio.amr, so each one overwrites the previous file.
	 */
	private final String SUFFIX = ".amr";
	
	/**
	 * Set to 2 when the keyboard button is clicked, then passed to the hide listener.
	 */
	private int mShowType = 0;
	
    /**
     * A Handler built without a Looper binds to the constructing thread, so these messages run
     * after the current touch callback returns.
     */
    Handler mHandler = new Handler() {
	     public void handleMessage(Message msg) {
	    	 switch (msg.what) {
			case START_RECORD:
				// Invisible duration text means nothing is recording; the speak button sends
				// START_RECORD on every move event, so this check starts recording only once.
				if (mAudioDurationText.getVisibility() == View.INVISIBLE) {
					mAudioDurationText.setVisibility(View.VISIBLE);
					mSecond = 0;
					mHandler.sendEmptyMessage(RECORDING);
					startRecording();
				}
				break;
			case RECORDING:
				// The label is updated before the increment, so it shows one less than mSecond.
				// For example, 3 s after start four ticks have run: the label reads 00:03 and
				// mSecond is 4.
				updateTime();
				mSecond++;
				mHandler.sendEmptyMessageDelayed(RECORDING, 1000);
				break;
			case STOP_RECORD:
				// Removing the pending ticks first ends the once-a-second loop, which would
				// otherwise keep rescheduling itself.
				mHandler.removeMessages(RECORDING);
				mAudioDurationText.setVisibility(View.INVISIBLE);
				stopRecording();
				// Resetting and then redrawing leaves 00:00 ready for the next recording.
				mSecond = 0;
				updateTime();
				break;
			}
	     }
    };
	
	
	
	/**
	 * 时间格式化
	 * 
	 */
	private String formatTime(int time) {

		// Pads to two digits: 0 gives "00", 7 gives "07" and 42 gives "42"; values above 99 keep
		// all their digits.
		return time == 0 ? "00" : time < 10 ? "0" + time : "" + time;
	}

	private void playAudio(String audioPath) {
		// Creates a new MediaPlayer on each call and prepares it synchronously before starting;
		// setup exceptions are only printed.
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(audioPath);
			mp.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mp.start();
	}
	
	 final void startRecording() {
        try {
            // Without mounted storage only a toast is shown and no recorder is created.
            if (!sdcardExit) {
                ToastUtils.show(getActivity(), "SD卡不可用");
            } else {
                // Any earlier recorder is reset and released first, so at most one MediaRecorder
                // is held.
                if (mRecorder != null) {
                    mRecorder.reset();
                    mRecorder.release();
                    mRecorder = null;
                }
                mRecorder = new MediaRecorder();
                myRecAudioFile = new File(myRecAudioDir,"audio" + SUFFIX);
                // MediaRecorder needs the source, then the output format, then the encoder and the
                // output file, all before prepare and start; this order is kept here.
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                mRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
                mRecorder.prepare();
                mRecorder.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // If prepare fails, queuing STOP_RECORD hides the duration text and ends the tick
            // loop.
            mHandler.sendEmptyMessage(STOP_RECORD);
        }
    }

    final void stopRecording() {
        // The null check lets this run twice in one gesture: once directly from the touch listener
        // and once through STOP_RECORD.
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
           
        }
    }
	
	 final void updateTime()
     {
         // For example, mSecond 75 gives formatTime(1) and formatTime(15), which displays "01:15".
         String strSeconds = String.format("%1$s:%2$s", formatTime(mSecond / 60),formatTime(mSecond % 60));
         mAudioDurationText.setText(strSeconds);
     }
	 
	 /**
	 * 获取录音文件的大小
	 * 
	 */
	public int getAudioSize() {
		// myRecAudioFile must be non-null, which the caller checks. The size comes from
		// available() on a freshly opened stream, and a missing or unreadable file yields 0.
		if (myRecAudioFile.exists()) {
			InputStream ins;
			try {
				ins = new FileInputStream(myRecAudioFile);
				try {
					return ins.available();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	public void hideKeyboardAndAdd() {
		mAddView.setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Activity activity) {
		// Runs before onCreateView, so the storage flag and folder are set before any touch can
		// start recording; if storage is not mounted, myRecAudioDir stays null.
		super.onAttach(activity);
		// 初始化sdcard状态
		sdcardExit = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));

		if (sdcardExit) {
			String path = Environment.getExternalStorageDirectory().getPath() + "/YYT";
			myRecAudioDir = new File(path);
			if (!myRecAudioDir.exists()) {
				myRecAudioDir.mkdirs();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Only the keyboard button is handled here; clicks on mAddView reach this method and do
		// nothing.
		case R.id.send_keyboard:
			mShowType = 2;
			if (mOnAudioFragmentHideListener != null) {
				mOnAudioFragmentHideListener.OnAudioFragmentHide(mShowType);
			}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_audio_record, null);

		mPressText = (TextView) rootView.findViewById(R.id.send_press_text);

		mAudioDurationText = (TextView) rootView.findViewById(R.id.record_time);
		
		mAddView = rootView.findViewById(R.id.send_keyboard_add);
		mAddView.setOnClickListener(this);

		mKeyBoardView = rootView.findViewById(R.id.send_keyboard);
		mKeyBoardView.setOnClickListener(this);
		
		mDel = (ImageView) rootView.findViewById(R.id.delete_talk);
		mSpeak = (ImageView) rootView.findViewById(R.id.start_talk);

		// Returning true keeps move, up and cancel events coming for the whole gesture. Each event
		// re-tests its root-relative coordinates against both buttons' hit rects, which are in
		// parent coordinates.
		rootView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				int x = (int)event.getX();
				int y = (int)event.getY();

				Rect mRect = new Rect();
				mDel.getHitRect(mRect);
				if (mRect.contains(x, y)) {
					mPressText.setText(R.string.cancel_talk);
					mDel.setImageResource(R.drawable.delete_talk_hover);
				} else {
					mDel.setImageResource(R.drawable.delete_talk_normal);
				}

				Rect mSpeakRect = new Rect();
				mSpeak.getHitRect(mSpeakRect);

				if (mSpeakRect.contains(x, y)) {
					mPressText.setText(R.string.recording);
					mSpeak.setImageResource(R.drawable.start_talk_hover);
					// This message is sent on every event inside the speak button; the
					// START_RECORD guard ignores the repeats.
					mHandler.sendEmptyMessage(START_RECORD);
				} else {
					mSpeak.setImageResource(R.drawable.start_talk_normal);
				}

				// 代表着手指抬起
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mSpeak.setImageResource(R.drawable.start_talk_normal);
					mDel.setImageResource(R.drawable.delete_talk_normal);
					mHandler.sendEmptyMessage(STOP_RECORD);
					// This is read before the queued STOP_RECORD runs, so it still shows whether
					// this gesture started a recording. mSecond likewise keeps its count until
					// that message runs.
					boolean recording = mAudioDurationText.getVisibility() == View.VISIBLE;
					// Stopping synchronously closes the file before its size is checked and before
					// it is sent or deleted.
					stopRecording();
					if (mRect.contains(x, y)) {
						// 松开在删除按钮上时丢弃录音
						if (myRecAudioFile != null) {
							myRecAudioFile.delete();
						}
					} else {
						if (recording && mOnAudioSendListener != null && null != myRecAudioFile) {
							// A size of zero shows the too-short toast instead of sending.
							if (getAudioSize() <= 0) {
								ToastUtils.show(context, R.string.string_send_record_too_short);
							} else {
								// The second argument is the tick count, one more than the seconds
								// shown on the label.
								mOnAudioSendListener.OnAudioSend(myRecAudioFile.getAbsolutePath(), mSecond);
							}
						}
					}
					mPressText.setText(R.string.push_to_talk);

				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					mSpeak.setImageResource(R.drawable.start_talk_normal);
					mDel.setImageResource(R.drawable.delete_talk_normal);
					stopRecording();
					mHandler.sendEmptyMessage(STOP_RECORD);
					mPressText.setText(R.string.push_to_talk);
				}

				return true;
			}
		});
		
		// Called only after every view and the touch handling have been set up.
		if (mOnAudioFragmentInitListener != null) {
			mOnAudioFragmentInitListener.OnAudioFragmentInit();
		}

		return rootView;
	}

	public void setAudioFragmentHideListener(OnAudioFragmentHideListener l) {
		this.mOnAudioFragmentHideListener = l;
	}
	
	public void setOnAudioFragmentInitListener(OnAudioFragmentInitListener l) {
		this.mOnAudioFragmentInitListener = l;
	}

	public void setOnAudioSendListener(OnAudioSendListener l) {
		mOnAudioSendListener = l;
	}

	public interface OnAudioSendListener {
		
		/**
		 * second receives mSecond at release, the RECORDING tick count.
		 */
		void OnAudioSend(String audioPath, int second);
	}
	
	public interface OnAudioFragmentHideListener {
		void OnAudioFragmentHide(int showtype);
	}
	
	public interface OnAudioFragmentInitListener{
		void OnAudioFragmentInit();
	}

}
