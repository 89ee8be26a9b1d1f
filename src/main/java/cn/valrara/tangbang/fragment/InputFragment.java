/*
 * Implements a bottom input bar that gathers typed text, emoticons, attached photo paths and a
 * voice clip, then hands them to an ISendListener as one JSON string. A KeyboardDetector swaps
 * between the soft keyboard and a panel, and that panel holds lazily created photo and emoticon
 * child fragments. Their callbacks update the shared mImages, mVoice and mVoiceLength, which
 * decide the pending dot and whether the commit button or the forum like/collect bar shows.
 * Sending is a loop: send checks the resources, uploads the first local file it finds, and calls
 * send again on success until every path is an http URL.
 */
package cn.valrara.tangbang.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.fragment.BaseFragment;
import com.support.libs.fragment.EmoFragment;
import com.support.libs.model.ItemInfo;
import com.support.libs.utils.EmoUtils;
import com.support.libs.utils.KeyboardDetector;
import com.support.libs.volley.listener.UploadListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 底部对话框
 * 
 * 
 */
public class InputFragment extends BaseFragment implements PhotoFragment.OnPhotoChangeListener,
		VoiceFragment.OnVoiceChangeListener, EmoFragment.EmoCallback, KeyboardDetector.OnButtonClickListener {

	/**
	 * Argument keys read back in onCreate; ARG_IS_SHOW_FORUM turns on the forum like/collect bar.
	 */
	public static final String ARG_IMAGES = "images";
	public static final String ARG_VOICE = "voice";
	public static final String ARG_VOICE_LENGTH = "voice_length";
	public static final String ARG_IS_SHOW_FORUM = "is_show";

	private LinearLayout mInputPanel;
	private PhotoFragment mPhotoFragment;
	private IEmoListener mEmoListener;

	/**
	 * 是否显示话题点赞快速回复界面
	 */
	private boolean isShowForum;
	
	private KeyboardDetector mDetector;
	private EmoFragment mEmoFragment;
	private ISendListener mSendListener;
	private View mDot;
	private View mCommitView;
	private EditText mEditText;
	/** 是否处于引用状态标记 **/
	private String mQuoteId;
	private ImageView mPhotoButton;
	private ImageView mEmoButton;
	private Fragment mCurrentFragment;

	private ArrayList<String> mImages;
	private String mVoice;
	private int mVoiceLength;

	private LinearLayout mForumLayout;
	private RelativeLayout mLikeLayout;
	private RelativeLayout mCollectLayout;
	private TextView mLikeTextView;
	private ImageView mLikeImg;
	private ImageView mCollectImg;

	public interface ISendListener {
		void send(String content);
		//显示面板
		void showPanel();
	}

	public interface IEmoListener {
		void onEmoSelected(ItemInfo info);

		void onEmoDeleted();
	}

	/**
	 * Leaves ARG_IS_SHOW_FORUM unset, so onCreate reads false from getBoolean and the forum bar
	 * never appears.
	 */
	public static InputFragment newInstance(ArrayList<String> images, String voice, int voiceLength) {
		InputFragment f = new InputFragment();
		Bundle args = new Bundle(3);
		args.putStringArrayList(ARG_IMAGES, images);
		args.putString(ARG_VOICE, voice);
		args.putInt(ARG_VOICE_LENGTH, voiceLength);
		// onCreate copies this into mLayoutResId.
		args.putInt("layoutResId", R.layout.fragment_input_layout);
		f.setArguments(args);
		return f;
	}

	public static InputFragment newInstance(ArrayList<String> images, String voice, int voiceLength, boolean is_show) {
		InputFragment f = new InputFragment();
		Bundle args = new Bundle(4);
		args.putStringArrayList(ARG_IMAGES, images);
		args.putString(ARG_VOICE, voice);
		args.putInt(ARG_VOICE_LENGTH, voiceLength);
		args.putInt("layoutResId", R.layout.fragment_input_layout);
		args.putBoolean(ARG_IS_SHOW_FORUM,is_show );
		f.setArguments(args);
		return f;
	}

	/**
	 * Binds views and wires the detector: the keyboard_send view is the photo button, and detector
	 * button clicks arrive in onButtonClick while ordinary clicks arrive in onClick.
	 */
	@Override
	protected void setupViews(LayoutInflater inflater, View view) {

		mDot = view.findViewById(R.id.input_dot);
		mEditText = (EditText) view.findViewById(R.id.input_edit);
		mInputPanel = (LinearLayout) view.findViewById(R.id.input_panel);
		mEmoButton = (ImageView) view.findViewById(R.id.input_emo);
		mPhotoButton = (ImageView) view.findViewById(R.id.keyboard_send);
		mEmoButton.setOnClickListener(this);
		mPhotoButton.setOnClickListener(this);
		
		// The detector gets the panel, the edit text and both buttons, so it can trade the
		// keyboard for the panel that onButtonClick fills.
		mDetector = KeyboardDetector.with(mContext).setPanel(mInputPanel).setEditText(mEditText).addButton(mEmoButton)
				.addButton(mPhotoButton).build();
		mDetector.setOnButtonClickListener(this);
		mCommitView = view.findViewById(R.id.input_commit);
		mCommitView.setOnClickListener(this);

		//话题点赞快速回复界面
		mForumLayout = (LinearLayout)view.findViewById(R.id.forum_input_layout);
		mLikeLayout = (RelativeLayout)view.findViewById(R.id.forum_like_layout);
		mCollectLayout = (RelativeLayout)view.findViewById(R.id.forum_share_layout);
		mLikeTextView = (TextView)view.findViewById(R.id.forum_like_number);
		mLikeImg = (ImageView)view.findViewById(R.id.forum_like_img);
		mCollectImg = (ImageView)view.findViewById(R.id.forum_collect_img);

		// In forum mode the bar starts by showing like/collect instead of commit, before any text
		// is typed.
		if(isShowForum){
			mCommitView.setVisibility(View.GONE);
			mForumLayout.setVisibility(View.VISIBLE);
			mLikeLayout.setOnClickListener(this);
			mCollectLayout.setOnClickListener(this);
		}


		// Runs only after the views are bound, because setDotVisible does nothing while mDot is
		// null.
		setDotVisible();
		
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Typed text and attached images and voice together decide here, as in
				// setDotVisible.
				if(isShowForum){
					// Example: empty text, no images and a voice length of 0 bring back the forum
					// bar; typing one character switches to commit.
					if(TextUtils.isEmpty(s.toString()) && (mImages == null || mImages.isEmpty()) && mVoiceLength == 0){
						mCommitView.setVisibility(View.GONE);
						mForumLayout.setVisibility(View.VISIBLE);
					}else{
						mCommitView.setVisibility(View.VISIBLE);
						mForumLayout.setVisibility(View.GONE);
					}
				}else{
					mCommitView.setVisibility(View.VISIBLE);
					mForumLayout.setVisibility(View.GONE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are always set by newInstance, so getArguments is not null for fragments built
		// through it.
		super.onCreate(savedInstanceState);
		mLayoutResId = getArguments().getInt("layoutResId");
		mImages = getArguments().getStringArrayList(ARG_IMAGES);
		mVoice = getArguments().getString(ARG_VOICE);
		mVoiceLength = getArguments().getInt(ARG_VOICE_LENGTH);
		isShowForum = getArguments().getBoolean(ARG_IS_SHOW_FORUM);
	}

	/**
	 * 显示正在发送的点
	 */
	private void setDotVisible() {
		// Counts the images plus 1 for a voice clip with nonzero length; 2 images and a 5-second
		// clip give 3, so the dot shows. Only attachments are counted here, not the typed text.
		if (mDot != null) {
			int size = mImages == null ? 0 : mImages.size();
			size += (mVoiceLength == 0 ? 0 : 1);
			mDot.setVisibility(size == 0 ? View.GONE : View.VISIBLE);

			if(mCommitView !=null && mForumLayout !=null){
				if(!isShowForum){
					mCommitView.setVisibility(View.VISIBLE);
					mForumLayout.setVisibility(View.GONE);
				}else{
					if(size == 0){
						mCommitView.setVisibility(View.GONE);
						mForumLayout.setVisibility(View.VISIBLE);
					}else{
						mCommitView.setVisibility(View.VISIBLE);
						mForumLayout.setVisibility(View.GONE);
					}

				}
			}

		}
	}

	/**
	 * 检查文本输入是否为空
	 * 
	 * @param text
	 * @return true 提示对话框已经给出
	 */
	public boolean checkContent(String text) {

		// Returns true, and so consumes the back press, only when text is present; it then asks
		// with a yes/no dialog, and yes finishes the host activity. Empty text returns false with
		// no dialog.
		if (!TextUtils.isEmpty(text)) {

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int i) {
					dialog.cancel();
					switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						getActivity().finish();
						break;
					default:

						break;
					}
				}
			};

			DialogHelper.createAlertDialogWithButtons(
					mContext,
					"提示",
					getString(R.string.error_no_content_for_dialog),
					getString(R.string.yes),
					getString(R.string.no),
					listener);
			return true;
		}
		return false;
	}

	public boolean onBackPressed() {
		// The detector gets the back press first; if it consumes it, the text check is skipped by
		// short-circuit.
		return mDetector.handleBackPressed() || checkContent(mEditText.getText().toString().trim());
	}

	@Override
	public void onButtonClick(View v, int type) {
		// Hides whichever child is showing, creates and adds the photo or emoticon child into
		// input_panel the first time only, then shows it in the same transaction. The type value
		// reaches the child only when it is created.
		FragmentTransaction fm = getChildFragmentManager()
				.beginTransaction();
		if (mCurrentFragment != null) {
			fm.hide(mCurrentFragment);
		}

		switch (v.getId()) {
		case R.id.keyboard_send:
			if (mPhotoFragment == null) {
				mPhotoFragment = PhotoFragment.newInstance(mImages, type);
				fm.add(R.id.input_panel, mPhotoFragment);
				mPhotoFragment.setOnPhotoChangeListener(this);
			}

			mCurrentFragment = mPhotoFragment;
			break;
		case R.id.input_emo:
			if (mEmoFragment == null) {
				mEmoFragment = EmoFragment.newInstance(type);
				fm.add(R.id.input_panel, mEmoFragment);
				mEmoFragment.setEmoCallback(this);
			}
			mCurrentFragment = mEmoFragment;
			break;
		}
		fm.show(mCurrentFragment);
		fm.commit();
	}

	@Override
	public void onVoiceChange(String voicePath, int voiceLength) {
		// Only updates state and the dot/commit views; nothing is uploaded until send runs.
		mVoice = voicePath;
		mVoiceLength = voiceLength;
		setDotVisible();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.input_commit:
			// Committing requires login. Empty trimmed text needs confirmation, and the confirm
			// button sends attachments only; the break after the dialog skips the direct send.
			if(CommonUtils.checkLogin(mContext)) {
				if (TextUtils.isEmpty(mEditText.getText().toString().trim())) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							dialog.cancel();
							switch (i) {
								case DialogInterface.BUTTON_POSITIVE:
									send();
									break;
								default:
									break;
							}
						}
					};

					DialogHelper.createAlertDialog(mContext,
							"提示",
							getString(R.string.error_no_topic_content_for_dialog),
							"确定",
							listener);
					break;
				}
				if (CommonUtils.checkLogin(mContext)) {
					send();
				}
			}
			break;
		// Like is forwarded without a login check, while share below checks login first.
		case R.id.forum_like_layout:
			if(forumClickListener !=null){
				forumClickListener.likeClick();
			}
			break;
		case R.id.forum_share_layout:
			if(CommonUtils.checkLogin(mContext)){
				if(forumClickListener !=null){
					forumClickListener.shareClick();
				}
			}


			break;
			
		}
	}

	@Override
	public void onPicChange(ArrayList<String> images) {
		// Replaces the list reference; a later upload success removes and adds entries in this
		// same list.
		mImages = images;
		setDotVisible();
	}

	public EditText getmEditText() {
		return mEditText;
	}

	public void send() {
		// A false result means an upload has started; its success callback calls send again, so
		// content is built only once every resource is remote.
		boolean checkSuccess = checkResource();
		if (checkSuccess && mSendListener != null) {
			String content = mEditText.getText().toString().trim();
			content = createContent(content);

			mSendListener.send(content);
		}
	}

	/**
	 * 检查图片和语音资源是否都上传好了
	 * 
	 * @return
	 */
	public boolean checkResource() {
		// Uploads at most one resource per call, with images before voice, and any path not
		// starting with "http" counts as local. Example: two local images and a local voice file
		// take three uploads and four send calls, and only the fourth builds content.
		if (mImages != null) {
			for (String path : mImages) {
				if (!path.startsWith("http")) {
					uploadResource(true, path);
					return false;
				}
			}
		}

		if (!TextUtils.isEmpty(mVoice) && !mVoice.startsWith("http")) {
			uploadResource(false, mVoice);
			return false;
		}

		return true;
	}

	/**
	 * 拼装图片、语音数据、文本
	 * 
	 * @param content
	 * @return
	 */
	public String createContent(String content) {
		// Builds {"text":..., "images":[{"url":...}], "audios":[{"url":..., "length":...}]} and
		// leaves out each key that is empty. If a JSONException occurs, the part already built is
		// still returned.
		JSONObject jsonObject = new JSONObject();
		try {
			if (!TextUtils.isEmpty(content)) {
				jsonObject.put("text", content);
			}

			int size = mImages == null ? 0 : mImages.size();
			if (size != 0) {
				JSONArray jsonImages = new JSONArray();
				for (String path : mImages) {
					JSONObject jsonImage = new JSONObject();
					jsonImage.put("url", path);
					jsonImages.put(jsonImage);
				}

				jsonObject.put("images", jsonImages);
			}

			// The audio entry depends on mVoice being non-empty, not on mVoiceLength.
			if (!TextUtils.isEmpty(mVoice)) {
				JSONArray jsonAudios = new JSONArray();
				JSONObject jsonAudio = new JSONObject();
				jsonAudio.put("url", mVoice);
				jsonAudio.put("length", mVoiceLength);
				jsonAudios.put(jsonAudio);

				jsonObject.put("audios", jsonAudios);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	/**
	 * 上传一条图片或语音资源
	 * 
	 * @param isImage
	 * @param url
	 */
	public void uploadResource(final boolean isImage, final String url) {
		// The server type argument is "2" for images and "21" for voice.
		TangApi.uploadImage(getActivity(), "https://api.prod.example/im/api/v1/others/file_upload.json",
				UserManager.getUserToken(), isImage ? String.valueOf(2) : String.valueOf(21), url,
				new UploadListener() {

					@Override
					public void onSuccess(String uploadUrl, String path) {
						// The local path is removed and the returned URL is appended, so an
						// uploaded image moves to the end of the list.
						if (isImage) {
							mImages.remove(path);
							mImages.add(uploadUrl);
						} else {
							mVoice = uploadUrl;
						}
						// Restarts the send loop, which either uploads the next local resource or
						// sends.
						send();
					}

					@Override
					public void onFail(String code, String msg) {
						// A failure only shows a toast; the remaining resources stay local until
						// the user commits again.
						ToastUtils.show2(mContext, "上传失败");
					}

				});
	}

	@Override
	public void onEmoSelected(ItemInfo item) {

		// A registered IEmoListener takes over emoticon insertion completely.
		if (mEmoListener != null) {
			mEmoListener.onEmoSelected(item);
		} else {
			// An emoticon is inserted only if the text stays within 300 chars: with 297 chars and
			// a 4-char item.label, 297 > 296 so nothing is inserted.
			if (mEditText.getText().length() > (300 -  item.label.length())) {
			} else {
                SpannableString spannableString = EmoUtils.createEmoSpan(getActivity(), item.index, item.label);
                // After inserting the span at the cursor, the cursor is placed just past it so
                // later input follows the emoticon.
                int index = mEditText.getSelectionStart();
                mEditText.getText().insert(index, spannableString);
                mEditText.setSelection(index + spannableString.length());
            }
		}
	}

	@Override
	public void onEmoDeleted() {

		// Without a listener this acts as a backspace that knows emoticon tokens.
		if (mEmoListener != null) {
			mEmoListener.onEmoDeleted();
		} else {
			int index = mEditText.getSelectionStart();
			String temp = mEditText.getText().toString();
			// Example: in "[ab]" with the cursor at 4, the "[" is at 0 and 4 - 0 < 6, so all four
			// characters go. A "]" with no "[" within 5 characters deletes nothing, and a cursor
			// at 0 deletes nothing.
			if (index > 0) {
				if ("]".equals(temp.substring(index - 1, index))) {
					temp = temp.substring(0, index);
					int startIndex = temp.lastIndexOf("[");
					if (startIndex >= 0 && (index - startIndex) < 6) {
						mEditText.getText().delete(startIndex, index);
					}
				} else {
					mEditText.getText().delete(index - 1, index);
				}
			}
		}
	}

	@Override
	public void onEmoTouch() {

	}

	/**
	 * 为引用的文章设置参数
	 * 
	 * @param quoteId
	 * @param hint
	 */
	public void setQuote(String quoteId, String hint) {
		// The quote id is stored even before views exist, but the hint, focus and keyboard change
		// only apply once mEditText and mContext are set. A non-empty id hides the panel and
		// toggles the soft keyboard.
		mQuoteId = quoteId;
		if (mEditText != null && mContext != null) {
			mEditText.setHint(hint);
			if (!TextUtils.isEmpty(quoteId)) {
				mEditText.requestFocus();
				this.hidePanel();
                ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public String getQuoteId() {
		return mQuoteId;
	}

	public void hidePanel() {
		// mInputPanel is set in setupViews, so this must not run before the views are bound.
		if (mInputPanel.getVisibility() == View.VISIBLE) {
			mInputPanel.setVisibility(View.GONE);
		}
	}

	public void setSendListener(ISendListener listener) {
		mSendListener = listener;
	}

	public void setEmoListener(IEmoListener listener) {
		mEmoListener = listener;
	};
	
	private void hideSoftInput() {
		// Any exception while hiding the keyboard is swallowed.
		if (mEditText != null) {
			//先隐藏键盘
			try {
				((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} catch (Exception e) {}
			
		}
	}

	/**
	 * 界面复位重置
	 */
	public void clear() {
		// Resets text, photos, voice and panel, then refreshes the dot, which hides it and in
		// forum mode brings back the forum bar.
		if (mEditText != null) {
			mEditText.setText("");
			hideSoftInput();
		}

		if (mPhotoFragment != null) {
			mPhotoFragment.clearPicturePaths();
		}
		
		// Clears the list in place rather than dropping it, so any holder of the same reference
		// sees it empty.
		if (mImages != null) {
			mImages.clear();
		}
		
		mVoice = null;
		mVoiceLength = 0;
		if (mInputPanel != null) {
			mInputPanel.setVisibility(View.GONE);
		}

        setDotVisible();

        // A minimum-priority background thread deletes each file in AppConfig.picDir whose name
        // contains ".jpg"; every exception, including an unreadable directory, is ignored.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                //删除图片文件
                try {
                    File fileDir = new File(AppConfig.picDir);
                    if (fileDir.exists()) {

                        for (File file : fileDir.listFiles()) {
                            if (file.getName().contains(".jpg")) {
                                file.delete();
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are passed to the photo child only if it was created; otherwise they are dropped
		// here.
		if (mPhotoFragment != null) {
			mPhotoFragment.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Receives like and share taps from the forum bar; with no listener set, those taps do
	 * nothing.
	 */
	private ForumClickListener forumClickListener;
	public void setForumClickListener(ForumClickListener forumClickListener){
		this.forumClickListener = forumClickListener;
	}
	public interface ForumClickListener{
		void likeClick();
		void shareClick();
	}

	/**
	 * These getters expose the forum bar views and the dot to the host.
	 */
	public ImageView getCollectImg() {
		return mCollectImg;
	}

	public ImageView getLikeImg() {
		return mLikeImg;
	}

	public TextView getLikeTextView() {
		return mLikeTextView;
	}

	public View getDot(){
		return mDot;
	}
}
