/*
 * Records microphone audio as AMR into one fixed temporary file, capped near MAX_TIME seconds, and
 * shows the elapsed time as mm:ss. The begin button toggles recording and asks for confirmation
 * before overwriting an existing take. Cancel deletes the file and resets the counter, and
 * complete stops recording and reports the path and length to OnVoiceChangeListener. A
 * self-rescheduling Handler message ticks once per second, and the click handlers, the ticker and
 * onDestroy all share mRecording, mRecorder and mVoicesLength.
 */
package cn.valrara.tangbang.fragment;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.util.StorageUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.fragment.BaseFragment;

import java.io.File;

public class VoiceFragment extends BaseFragment {
	private static final int MAX_TIME = 60;
	private static final String VOICE_PATH = AppConfig.voiceDir + "tmp.amr";
	private static final int HANDLER_UPDATE_TIME = 0;
	private OnVoiceChangeListener mChangeListener;
	private int mVoicesLength;
	private TextView mTimeText;
	private TextView mRecordText;
	private File mVoiceFile;	
	private ImageButton mRecordBeginBtn;
	private String mVoice;
	private boolean mRecording;
	private MediaRecorder mRecorder;

	/**
	 * Each tick shows the current count and then increments it. Starting from 0, the tick that
	 * displays 01:00 raises the count to 61, which passes MAX_TIME and stops recording. Otherwise
	 * the next tick is queued one second later.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_UPDATE_TIME:
				updateTime();
				mVoicesLength++;
				if (mVoicesLength > MAX_TIME) {
					mRecordText.setText(R.string.chat_record_begin);
					mRecordBeginBtn
							.setBackgroundResource(R.drawable.icon_chat_input_record_begin);
					stopRecording();
				} else {
					mHandler.sendEmptyMessageDelayed(HANDLER_UPDATE_TIME, 1000);
				}
				break;
			}
		}

	};	

	/**
	 * Deletes whatever file mVoice names. Any exception is swallowed, including the one from a
	 * null mVoice.
	 */
	private void deleteRecord() {
		try {
			File file = new File(mVoice);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Pads to two digits, for example 7 becomes "07" and 12 stays "12". Values of 100 or more are
	 * not cut.
	 */
	private String formatTime(int time) {
		String value = "00";
		if (time == 0) {
			value = "00";
		} else if (time < 10) {
			value = "0" + time;
		} else {
			value = "" + time;
		}
		return value;
	}

	/**
	 * The voice path and length are stored only when the length is non-zero, so a length of 0
	 * leaves onCreate with a null voice and 0. The layout is passed under layoutResId.
	 */
	public static VoiceFragment newInstance(String paramString, int paramInt) {
		VoiceFragment localVoiceFragment = new VoiceFragment();
		Bundle localBundle = new Bundle(3);
		if (paramInt != 0) {
			localBundle.putString("voice", paramString);
			localBundle.putInt("voice_length", paramInt);
		}
		localBundle.putInt("layoutResId", R.layout.fragment_chat_audio);
		localVoiceFragment.setArguments(localBundle);
		return localVoiceFragment;
	}

	/**
	 * Prepares synchronously on the calling thread.
	 */
	private void playAudio(String path) {
		// 播放音频
		MediaPlayer mPlayer = new MediaPlayer();
		try {
			// 设置要播放的文件
			mPlayer.setDataSource(path);
			mPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPlayer.start();
	}

	/**
	 * Any previous recorder is reset and released before a new one is made. The setters run in the
	 * order MediaRecorder requires: source, then output format, then encoder and file, then
	 * prepare and start. mRecording is set before prepare, and if a later call throws,
	 * stopRecording clears it again because mRecorder is already assigned.
	 */
	private void start() {
		try {
			if (StorageUtils.isExternalStorageMounted()) {
				if (mRecorder != null) {
					mRecorder.reset();
					mRecorder.release();
					mRecorder = null;
				}
				mRecorder = new MediaRecorder();
				File file = new File(AppConfig.voiceDir);
				if (!file.exists()) {
					file.mkdirs();
				}
				mRecording = true;
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile(VOICE_PATH);
				mRecorder.prepare();
				mRecorder.start();
				
				// Sends the first tick at once, so the timer shows the starting count straight
				// away.
				mHandler.sendEmptyMessage(HANDLER_UPDATE_TIME);
			} else {
				ToastUtils.show2(getActivity(), "SD卡不存在");
			}
		} catch (Exception e) {
			e.printStackTrace();
			stopRecording();
			mRecordText.setText(R.string.chat_record_begin);
			mRecordBeginBtn
					.setBackgroundResource(R.drawable.icon_chat_input_record_begin);
		}
	}	

	private void startRecording() {
		mVoice = VOICE_PATH;
		mRecordText.setText(R.string.record_pause);
		mRecordBeginBtn
				.setBackgroundResource(R.drawable.icon_chat_input_record_icon_pause);
		start();
	}

	/**
	 * Does nothing if no recorder exists. Removing pending ticks freezes the counter at the
	 * recorded length.
	 */
	private void stopRecording() {
		if (mRecorder != null) {
			mRecording = false;
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			mHandler.removeMessages(HANDLER_UPDATE_TIME);
		}
	}

	/**
	 * Splits seconds into minutes and seconds, for example 75 shows as "01:15".
	 */
	private void updateTime() {
		int minute = mVoicesLength / 60;
		int second = mVoicesLength % 60;
		String time = String.format("%1$s:%2$s", formatTime(minute),
				formatTime(second));
		mTimeText.setText(time);
	}

	public void clear() {
		deleteRecord();
		mVoice = null;
		mVoicesLength = 0;
		updateTime();
	}

	public int getAudioLength() {
		return mVoicesLength;
	}
	
	/**
	 * Always returns the fixed temporary path, whatever mVoice holds.
	 */
	public String getVoicePath() {
		return VOICE_PATH;
	}

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		default:
			break;
		// Cancel always resets the counter and the file, and tells the listener there is no voice
		// with (null, 0).
		case R.id.cancel_record_btn: {
			if (mRecording) {
				mRecordBeginBtn
						.setBackgroundResource(R.drawable.icon_chat_input_record_begin);
				stopRecording();
			}
			mRecordText.setText(R.string.chat_record_begin);
			deleteRecord();
			mVoice = null;
			mVoicesLength = 0;
			updateTime();
			if (mChangeListener != null) {
				mChangeListener.onVoiceChange(null, 0);
			}
			break;
		}
		// While recording, this stops it. After a stop, mVoice is still set, so the next press
		// asks before restarting from zero and overwriting the same file.
		case R.id.record_begin_btn: {
			if (mRecording) {
				mRecordText.setText(R.string.chat_record_pause);
				mRecordBeginBtn
						.setBackgroundResource(R.drawable.icon_chat_input_record_begin);
				stopRecording();
				break;
			}
			if (!(TextUtils.isEmpty(mVoice))) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						dialog.cancel();
						switch (buttonId) {
						case DialogInterface.BUTTON_POSITIVE:
							mVoice = null;
							mVoicesLength = 0;
							updateTime();
							startRecording();
							break;
						default:
							break;
						}
					}
				};
				DialogHelper
						.createAlertDialog(mContext, "提示", getString(R.string.override_alert), "确定",
								listener);
				break;
			}
			startRecording();
			break;
		}
		// Reports the fixed path and the current count even if recording was still running when
		// the button was pressed.
		case R.id.record_complete_btn: {
			if (mRecording) {
				mRecordBeginBtn
						.setBackgroundResource(R.drawable.icon_chat_input_record_begin);
				stopRecording();
			}
			mRecordText.setText(R.string.chat_record_begin);
			if (mChangeListener != null) {
				mChangeListener.onVoiceChange(VOICE_PATH, mVoicesLength);
			}
			break;
		}
		}
	}

	/**
	 * Expects arguments set by newInstance, because getArguments is dereferenced directly.
	 */
	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		mVoice = getArguments().getString("voice");
		mVoicesLength = getArguments().getInt("voice_length");
		mRecording = false;
	}

	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater,
			ViewGroup paramViewGroup, Bundle paramBundle) {
		View localView = super.onCreateView(paramLayoutInflater, paramViewGroup,
				paramBundle);
		mRecordText = ((TextView) localView.findViewById(R.id.record_begin_text));
		mTimeText = ((TextView) localView.findViewById(R.id.cm_record_duration));
		mRecordBeginBtn = ((ImageButton) localView
						.findViewById(R.id.record_begin_btn));
		localView.findViewById(R.id.cancel_record_btn).setOnClickListener(this);
		localView.findViewById(R.id.record_begin_btn).setOnClickListener(this);
		localView.findViewById(R.id.record_complete_btn).setOnClickListener(this);
		// Shows any length restored from the arguments before recording starts.
		updateTime();
		return localView;
	}	
	
	/**
	 * Releases the recorder and drops pending ticks so that neither outlives the fragment.
	 */
	@Override
	public void onDestroy() {
		stopRecording();
		super.onDestroy();
	}

	public void setOnVoiceChangeListener(
			OnVoiceChangeListener paramOnVoiceChangeListener) {
		mChangeListener = paramOnVoiceChangeListener;
	}

	public static interface OnVoiceChangeListener {
		public void onVoiceChange(String paramString, int paramInt);
	}
}
