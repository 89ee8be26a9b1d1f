/*
 * Records microphone audio as a series of AMR segment files and merges them into one file. Each
 * start creates the next numbered segment, and each stop adds its path to mRecordFilePathLists. A
 * handler ticks once a second to show the running time and stops recording after 60 seconds in
 * total. Done merges the segments through getInputCollection and passes the merged path to
 * OnAudioChangeListener; cancel deletes everything and passes null.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AudioFragment extends BaseFragment implements View.OnClickListener {
	TextView mRecordText;
	ImageButton mRecordBeginBtn;
	ArrayList mRecordFilePathLists;

	private MediaRecorder mRecorder;
	private File myRecAudioDir;
	private File myRecAudioFile;
	private boolean isRecording, isPausing, sdcardExit, isStopRecord;

	private final String SUFFIX = ".amr";
	private int fileCount = 0;
	private Context mContext;

	private static final int UPDATE_TIME = 0x0;
	private static final int MAX_TIME = 60;
	int mSecond = 0;
	private TextView mTimeText;
	private OnAudioChangeListener onAudioChangeListener;
	/**
	 * Each tick shows mSecond and then increments it. start sends the first tick at once, so
	 * "01:00" is shown at mSecond 60 and the following increment to 61 ends the recording. mSecond
	 * is not reset by stopRecording, so the 60-second cap covers all segments together.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_TIME) {
				updateTime();
				mSecond++;
				if (mSecond > MAX_TIME) {
					mRecordText.setText(R.string.capture_record);
					mRecordBeginBtn.setBackgroundResource(R.drawable.ic_voice_default);
					stopRecording();
					if(mRecordFilePathLists.size() > 0){
						mFinalPath = getInputCollection(true);
					}
				} else mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 1000);
			}
		};
	};

	/**
	 * Absolute path of the merged file, or null when nothing has been merged since the last reset.
	 */
	String mFinalPath = null;

	/**
	 * 删除已录制的分段文件
	 */
	private void deleteListRecord(boolean includeCurrent) {
		for (int i = 0; i < mRecordFilePathLists.size(); i++) {
			File file = new File((String) mRecordFilePathLists.get(i));
			if (file.exists()) {
				file.delete();
			}
		}
		if (includeCurrent) {
			if (myRecAudioFile != null) {
				myRecAudioFile.delete();
			}
		}
		mRecordFilePathLists.clear();
	}

	/**
	 * Pads values to two digits, for example 7 gives "07"; values of 10 and above are returned
	 * unchanged.
	 */
	private String formatTime(int time) {
		if (time == 0)
			return "00";
		if (time < 10)
			return "0" + time;
		return time + "";
	}
	/**
	 * Creates a new MediaPlayer on each call and prepares it synchronously; setup failures are
	 * only printed.
	 */
	private void playAudio(String audioPath) {
		MediaPlayer mediaPlayer = new MediaPlayer();

		try {
			mediaPlayer.setDataSource(audioPath);

			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		mediaPlayer.start();
	}
	/**
	 * When storage is not mounted, only a toast is shown and no recorder or timer is started.
	 */
	private void start() {
		try {
			if (!sdcardExit) {
				ToastUtils.showToast(getActivity(), "SD卡不可用");
			} else {
				if (mRecorder != null) {
					mRecorder.reset();
					mRecorder.release();
					mRecorder = null;
				}
				mRecorder = new MediaRecorder();
				// Segment files are named 0.amr, 1.amr and so on from fileCount, so each start
				// writes a new file.
				myRecAudioFile = new File(myRecAudioDir, fileCount + SUFFIX);
				++fileCount;
				// MediaRecorder requires this order: source, format, encoder, output file,
				// prepare, start.
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile(myRecAudioFile.getAbsolutePath());
				mRecorder.prepare();
				mRecorder.start();
				isRecording = true;
				mHandler.sendEmptyMessage(UPDATE_TIME);
				isStopRecord = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	final void startRecording(){
		mRecordText.setText(R.string.input_record);
		mRecordBeginBtn.setBackgroundResource(R.drawable.ic_voice_pressed);
		start();
	}

	/**
	 * Does nothing when no recorder exists. Otherwise it records the segment path so that the
	 * merge includes it, and removes pending ticks, which pauses the timer without resetting
	 * mSecond.
	 */
	final void stopRecording() {
		if (mRecorder != null) {
			isRecording = false;
			mRecordFilePathLists.add(myRecAudioFile.getAbsolutePath());
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
			mHandler.removeMessages(UPDATE_TIME);
		}
	}

	final void updateTime() {

		// For example, mSecond 75 is shown as "01:15".
		String text = String.format("%1$s:%2$s", formatTime(mSecond / 60), formatTime(mSecond % 60));
		mTimeText.setText(text);
	}

	public void clearAudioPath() {
		deleteListRecord(true);
		mFinalPath = null;
		mSecond = 0;
		updateTime();
	}
	public int getAudioLength(){
		return mSecond;
	}

	public String getAudioPth() {
		return mFinalPath;
	}

	/**
	 * Writes all listed segments, in order, into a file named after the current fileCount. With
	 * segments 0.amr and 1.amr, fileCount is 2 and the output is 2.amr. Each segment is read into
	 * a buffer sized by available(). The segment files are then deleted, and delete also removes
	 * the last started segment.
	 */
	public String getInputCollection(boolean delete){
		FileOutputStream fos = null;

		File finalFile = new File(myRecAudioDir, fileCount + SUFFIX);
		if (!finalFile.exists()) {
			try {
				finalFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			fos = new FileOutputStream(finalFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		File file;
		for (int i = 0; i < mRecordFilePathLists.size(); i++) {
			file = new File((String) mRecordFilePathLists.get(i));
			try {
				FileInputStream fis = new FileInputStream(file);
				byte[] bytes = new byte[fis.available()];
				int length = bytes.length;
				try {
					// Only the first segment keeps its AMR header, so the merged file has exactly
					// one header.
					if (i == 0) {
						while (fis.read(bytes) > 0) {
							fos.write(bytes, 0, length);
						}
					} else {
						// 后续分段跳过6字节的AMR文件头
						while (fis.read(bytes) > 0) {
							fos.write(bytes, 6, length - 6);
						}
					}
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			if (fos != null) fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		deleteListRecord(delete);
		return finalFile.getAbsolutePath();
	}

	/**
	 * The segment list is created here, so every method that uses it depends on the fragment being
	 * attached first. When external storage is not mounted, myRecAudioDir stays null and start
	 * refuses to record.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		isRecording = false;
		isPausing = false;
		mRecordFilePathLists = new ArrayList();

		sdcardExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (sdcardExit) {
			String path = Environment.getExternalStorageDirectory().getPath();
			myRecAudioDir = new File(path+"/YYT");
			if (!myRecAudioDir.exists()) myRecAudioDir.mkdirs();
		}
	}

	public void setOnAudioChangeListener(OnAudioChangeListener listener) {
		onAudioChangeListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_begin_btn:
			if (isRecording) {
				mRecordText.setText(R.string.audio_recording);
				mRecordBeginBtn.setBackgroundResource(R.drawable.ic_voice_default);
				stopRecording();
				
			} else {
				if(mFinalPath != null) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								mRecordFilePathLists.clear();
								mFinalPath = null;
								mSecond = 0;
								updateTime();
								startRecording();
								break;
							}
						}
					};
					DialogHelper.createAlertDialog(mContext, "提示", getString(R.string.formal_input_delete), "确定",
							listener);
				} else {
					startRecording();
				}
			}

			break;
		// Stops any active segment and merges if segments exist. If nothing new was recorded, the
		// listener gets the earlier merged path, or null.
		case R.id.done_record_btn:
			if(isRecording) {
				
				mRecordBeginBtn.setBackgroundResource(R.drawable.ic_voice_default);
				stopRecording();
			} 
			if(mRecordFilePathLists.size()>0){
				mFinalPath = getInputCollection(true);
			}
			mRecordText.setText(R.string.capture_record);
			if(onAudioChangeListener!=null){
				onAudioChangeListener.onAudioChange(mFinalPath);
			}

			break;
		// Deletes every segment and resets the path and timer, so the listener always receives
		// null.
		case R.id.cancel_record_btn:
			Log.i("tag", "===========cancel_record_btn===============");
			if(isRecording) {
				
				mRecordBeginBtn.setBackgroundResource(R.drawable.ic_voice_default);
				stopRecording();
			} 
			mRecordText.setText(R.string.capture_record);

			deleteListRecord(true);
			mFinalPath = null;
			mSecond = 0;
			updateTime();
			if(onAudioChangeListener!=null){
				onAudioChangeListener.onAudioChange(mFinalPath);
			}
			
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_audio, container, false);
		mRecordText = (TextView) view.findViewById(R.id.record_text);
		mTimeText = (TextView) view.findViewById(R.id.record_time_text);
		mRecordBeginBtn = (ImageButton) view.findViewById(R.id.record_begin_btn);
		view.findViewById(R.id.cancel_record_btn).setOnClickListener(this);
		view.findViewById(R.id.record_begin_btn).setOnClickListener(this);
		view.findViewById(R.id.done_record_btn).setOnClickListener(this);
		mContext = getActivity();
		// Shows "00:00" at first, since mSecond starts at 0.
		updateTime();
		return view;
	}

	@Override
	public void onDestroy() {
		// Releases the recorder if one is still running, before the handler is cleared.
		stopRecording();
		mHandler.removeMessages(UPDATE_TIME);
		super.onDestroy();
	}

	/**
	 * Receives the merged file path, or null after a cancel.
	 */
	public interface OnAudioChangeListener {

		void onAudioChange(String path);
	}
}
