/*
 * Records one voice clip, uploads it straight away, lets the user replay it and then publishes it
 * as a topic. The AudioLayout callbacks drive the recording prompts. onFinish stops any playback,
 * locks the recorder and calls uploadVoice. mUploadListener then swaps mVoicePath to the returned
 * url and sets mHasVoice, and clickRightButton posts that url and mSeconds through
 * requestPublicVoice. Playback pairs AudioPlayer with mHandler, which counts the shown seconds
 * down once a second; resetPlay and onDestroy cancel that countdown and stop the player. mHasVoice
 * also decides whether leaving asks for confirmation.
 */
package cn.valrara.tangbang.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.AudioPlayer;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.AudioLayout;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.volley.listener.UploadListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceQuestionActivity extends BaseActivity implements AudioLayout.AudioFinishRecorderListener {
	private LinearLayout mVoiceTopLayout;
	private LinearLayout mVoiceLayout;
	private TextView mVoiceLength;
	private TextView mVoiceDes;
	private ImageButton mVoiceImg;
	private ImageView mVoiceStatusImg;
	private TextView mPublicText;
	private TextView mPublicLength;
	private AudioLayout mVoicePublicLayout;

	private int mLength = 0;
	private AudioPlayer mPlayer;
	/**
	 * Counts down the seconds shown on mVoiceLength: each message carries "length" (seconds left
	 * before this tick) and "allLength" (the full clip length), and the handler reposts itself one
	 * second later with length lowered by one.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			final Object[] obj = (Object[])msg.obj;
			// Example: a 3-second clip starts with length 3, so the ticks show 2, then 1, then
			// time 0 restores "3”" and the play icon and clears mPlayer, so the next tap builds a
			// new player.
			int time = bundle.getInt("length") - 1;
			if(time <= 0){
				mVoiceLength.setText(bundle.getInt("allLength") + "”");
				mVoiceImg.setImageResource(R.drawable.icon_play_receive);
				mPlayer = null;
			}else{
				Bundle data = new Bundle();
				mVoiceLength.setText(time + "”");
				data.putInt("length", time);
				data.putInt("allLength", bundle.getInt("allLength"));
				Message msgNew = Message.obtain();
				msgNew.setData(data);
				msgNew.what = 0;
				msgNew.obj = obj;
				mHandler.sendMessageDelayed(msgNew, 1000);
			}
		};
	};

	private String mVoicePath;
	private int mSeconds;

	@Override
	public void onStart(final int seconds) {
		// The views are touched inside runOnUiThread, so this callback may be delivered from any
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mVoiceStatusImg.setImageResource(R.drawable.icon_voice);
				// Formats seconds as a zero-padded time under one minute: 7 gives "00:07" and 12
				// gives "00:12".
				mPublicText.setText((seconds >= 10 ? "00:" : "00:0") + String.valueOf(seconds));
				mPublicText.setVisibility(View.VISIBLE);
				mPublicLength.setText("松手完成语音");
			}
		});
	}

	@Override
	public void onCancel() {
		// Returns the recorder area to its idle prompt; nothing is uploaded and the previous
		// mVoicePath and mHasVoice are left as they were.
		mVoiceStatusImg.setImageResource(R.drawable.icon_voice);
		mPublicText.setVisibility(View.GONE);
		mPublicLength.setText("按住说话");
	}

	@Override
	public void onFinish(int seconds, String filePath) {
		// 停止播放声音
		if(mPlayer != null && mPlayer.isPlaying()){
			// Uses mLength, the length given when playback started, so the label shows the playing
			// clip's length rather than the new one.
			resetPlay(mLength);
		}

		// Recording stays blocked until the user taps the appended link or the upload fails.
		mVoicePublicLayout.setReady(false);
		mVoiceStatusImg.setImageResource(R.drawable.icon_ban_voice);
		mPublicText.setVisibility(View.GONE);
		mPublicLength.setText("只能录制一条哦，重新录音\n请点击");

		// Must follow setText, because the clickable link is appended to the end of the new
		// prompt.
		appendText();

		// 上传录音
		mHasVoice = false;
		// mHasVoice is cleared just above, so publishing is refused until the upload succeeds;
		// mVoicePath holds the local file until onSuccess replaces it with the server url.
		mVoicePath = filePath;
		// seconds is an int, so Math.ceil leaves the value unchanged.
		mSeconds = (int)Math.ceil(seconds);
		uploadVoice();
	}

	/**
	 * Appends a clickable, underline-free "re-record" link in the theme colour to mPublicLength.
	 */
	private void appendText(){
		SpannableString spanString = new SpannableString("重新录音");
		ClickableSpan span = new ClickableSpan(){
			@Override
			public void onClick(View widget) {
				// Re-enables recording. mHasVoice and mVoicePath keep the previous upload until a
				// new recording finishes.
				mVoicePublicLayout.setReady(true);
				mVoiceStatusImg.setImageResource(R.drawable.icon_voice);
				mPublicText.setVisibility(View.GONE);
				mPublicLength.setText("按住说话");
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				// 去掉下划线
				ds.setUnderlineText(false);
				// 设置颜色
				ds.setColor(getResources().getColor(R.color.theme_color));
			};
		};
		// The span covers the whole word, from index 0 to its length.
		spanString.setSpan(span, 0, "重新录音".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mPublicLength.setHighlightColor(Color.TRANSPARENT); // 设置点击后的颜色为透明
		mPublicLength.append(spanString);
		// Without LinkMovementMethod the ClickableSpan would receive no taps.
		mPublicLength.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public int getLayoutResource() {
		return R.layout.activity_voice_question_layout;
	}

	@Override
	protected void clickLeftButton() {
		// Asks for confirmation only after a successful upload; either button closes the dialog,
		// and only the positive one finishes the activity.
		if(mHasVoice){
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if(which == DialogInterface.BUTTON_POSITIVE){
						finish();
					}
				}
			};

			DialogHelper.createAlertDialogWithButtons(this,
					"提示",
					getString(R.string.notice_voice_content),
					getString(R.string.dialog_ok),
					getString(R.string.dialog_cancel),
					listener);
		}else{
			super.clickLeftButton();
		}
	}

	@Override
	protected void clickRightButton() {
		// mHasVoice becomes true only in the upload success callback.
		if(mHasVoice)
			requestPublicVoice();
		else
			ToastUtils.show(VoiceQuestionActivity.this, "你还没有录音哦");
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	@Override
	protected CharSequence getRightButtonText() {
		return "发布";
	}

	private boolean mHasVoice = false;

	@Override
	protected void setupView() {
		mVoiceTopLayout = (LinearLayout) findViewById(R.id.voice_top_layout);
		mVoiceLayout = (LinearLayout) findViewById(R.id.voice_layout);
		mVoiceLength = (TextView) findViewById(R.id.voice_length_text);
		mVoiceDes = (TextView) findViewById(R.id.voice_des_text);
		mVoiceImg = (ImageButton) findViewById(R.id.chat_voice);
		mVoiceStatusImg = (ImageView) findViewById(R.id.voice_status_img);
		mPublicText = (TextView) findViewById(R.id.voice_public_length_text);
		mPublicLength = (TextView) findViewById(R.id.voice_public_notice_text);
		mVoicePublicLayout = (AudioLayout) findViewById(R.id.voice_public_layout);
		// Recording is enabled as soon as the screen is set up.
		mVoicePublicLayout.setReady(true);
		mVoicePublicLayout.setAudioFinishListener(this);

		// Both the play button and its container route to onClick below.
		mVoiceImg.setOnClickListener(this);
		mVoiceLayout.setOnClickListener(this);
	}


	@Override
	public void onDestroy() {
		// 取消所有的runnable
		mHandler.removeCallbacksAndMessages(null);
		if(mPlayer != null){
			mPlayer.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.chat_voice:
			case R.id.voice_layout: // 播放语音
				// Each tap toggles playback: it stops the clip if playing, otherwise it plays
				// whatever mVoicePath holds, which is the local file until the upload succeeds and
				// the returned url afterwards.
				if(mPlayer != null && mPlayer.isPlaying()){
					resetPlay(mSeconds);
				}else {
					playVoice(mSeconds, mVoicePath);
				}
				break;
		}
	}

	/**
	 * Reuses an existing player and ignores the call while it is playing; otherwise it starts
	 * playback, posts the first countdown tick one second later and starts the animated icon.
	 */
	protected void playVoice(int length, String url) {
		if (mPlayer == null) {
			mPlayer = new AudioPlayer(VoiceQuestionActivity.this);
		}
		if (!mPlayer.isPlaying()) {
			mPlayer.play(url);
			this.mLength = length;
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putInt("length", length);
			bundle.putInt("allLength", length);
			msg.setData(bundle);
			msg.what = 0;
			mHandler.sendMessageDelayed(msg, 1000);
			mVoiceImg.setImageResource(R.drawable.anim_frame_receive_play);
			// The cast requires anim_frame_receive_play to be an animation-list drawable.
			AnimationDrawable animationDrawable = (AnimationDrawable) mVoiceImg.getDrawable();
			animationDrawable.start();
		}
	}

	/**
	 * Sends the local file with the user token; the result arrives on mUploadListener.
	 */
	private void uploadVoice(){
		String userToken = UserManager.getUserToken();
		String uri = "https://api.prod.example/im/api/v1/others/file_upload.json";
		TangApi.uploadImage(this, uri, userToken, "21", mVoicePath, mUploadListener);
	}

	UploadListener mUploadListener = new UploadListener() {
		@Override
		public void onSuccess(String url, String filePath) {
			mVoicePath = url;
			// If any view is already null, mVoicePath is still updated but mHasVoice stays false,
			// so publishing remains blocked.
			if(mVoiceTopLayout == null || mVoiceLength == null || mVoiceStatusImg == null || mVoiceDes == null)
				return;
			mHasVoice = true;
			mVoiceTopLayout.setVisibility(View.VISIBLE);
			mVoiceLength.setText(mSeconds + "”");
			mVoiceStatusImg.setImageDrawable(getResources().getDrawable(R.drawable.icon_ban_voice));
			mVoiceDes.setVisibility(View.GONE);
			// The check is an exact match, so the toast appears only for a recording of exactly 60
			// seconds.
			if(mSeconds == 60) // 录制60秒时提示
				ToastUtils.show(VoiceQuestionActivity.this, "您的语音已经超过一分钟，自动完成录音。");
		}

		@Override
		public void onFail(String filePath, String error) {
			ToastUtils.show(VoiceQuestionActivity.this, "语音上传失败，请重新录音");
			// Re-enables recording; mHasVoice stays false and mVoicePath keeps the local path.
			mVoicePublicLayout.setReady(true);
			mVoiceStatusImg.setImageResource(R.drawable.icon_voice);
			mPublicText.setVisibility(View.GONE);
			mPublicLength.setText("按住说话");
		}
	};

	private void requestPublicVoice(){
		// A second guard beside mHasVoice: it refuses an empty path or a zero length.
		if(TextUtils.isEmpty(mVoicePath) || mSeconds == 0){
			ToastUtils.show(VoiceQuestionActivity.this, "你还没有录音哦");
		}else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("user_session_key", UserManager.getUserToken());
			params.put("tag_id", "25");
			params.put("html", "1");
			params.put("platform", "2");
			// Builds {"audios":[{"url":…,"length":…}],"text":""}; if a put fails, the exception is
			// only printed and whatever was built is still sent.
			JSONObject content = new JSONObject();
			try {
				JSONObject audio = new JSONObject();
				audio.put("url", mVoicePath);
				audio.put("length", mSeconds);
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(audio);
				content.put("audios", jsonArray);
				content.put("text", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			params.put("content", content.toString());
			String uriDetail = "https://api.prod.example/im/api/v1/topics/create_topic.json";
			TangApi.sendRequest(this, uriDetail, params, onSuccessListener, true);
		}
	}

	ApiResponseListener onSuccessListener = new ApiResponseListener() {

		@Override
		public void onResponse(JSONObject response, Map<String, String> headers) {
			// Only an OK result shows the toast, sets result code 1 and closes the screen; other
			// responses and onFail change nothing.
			boolean isOk = TangApi.isResultOk(response);
			if (isOk) {
				ToastUtils.show(VoiceQuestionActivity.this, "发表成功");
				setResult(1);
				finish();
			}
		}

		@Override
		public void onFail(String reason) {
		}

	};

	private void resetPlay(int length){
		// Clears every pending message, including the countdown, before stopping the player, so no
		// later tick can rewrite the label.
		mHandler.removeCallbacksAndMessages(null);
		if(mPlayer!=null) mPlayer.stop();
		mPlayer = null;
		if(mVoiceLength == null || mVoiceImg == null)
			return;
		mVoiceLength.setText(length + "”");
		mVoiceImg.setImageResource(R.drawable.icon_play_receive);
	}

	@Override
	public void onBackPressed() {
		// The back key goes through the same confirmation as the toolbar back button.
		clickLeftButton();
	}
}
