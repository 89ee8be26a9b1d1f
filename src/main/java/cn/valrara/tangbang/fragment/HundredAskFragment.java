/*
 * Runs a one-to-one chat screen on top of the chat SDK's EMConversation, either with the helper
 * account (when no room id is given) or with another user. History is loaded from the conversation
 * into mData, which the ChatAdapter renders; incoming messages arrive through onReceive, and
 * outgoing ones go through sendMessage, which writes to the conversation, to the Message2 provider
 * row that summarises the chat, and to mData before handing them to EMChatManager. Send results
 * come back to MyEMCallBack, which finds the message id in the static sCallBacks map and updates
 * the row state. A bottom panel swaps between an add-type, an emoji and a voice fragment through
 * setFragmentItem, while mHandler serialises list refreshes and panel collapses on the main
 * thread.
 */
package cn.valrara.tangbang.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.adapter.ChatAdapter;
import cn.valrara.tangbang.activity.LoginMethodChooseActivity;
import cn.valrara.tangbang.activity.MultiImageSelectorActivity;
import cn.valrara.tangbang.chat.ChatMessageHandler;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.Chat;
import cn.valrara.tangbang.model.ChatEmoji;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.model.TangMessage;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.HttpUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.bitmap.BitmapDecoder;
import com.support.libs.utils.EmoUtils;
import com.support.libs.utils.KeyboardDetector;
import com.support.libs.utils.graphics.ImageCache;
import com.support.libs.volley.listener.ApiResponseListener;
import com.support.libs.widgets.MyRecyclerView;
import android.os.AsyncTask;
import com.support.libs.widgets.EmptyView;
import cn.valrara.tangbang.widget.MyImageviewBackground;
import cn.valrara.tangbang.widget.keyboard.KPSwitchPanelLinearLayout;

import com.android.volley.Response;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's action callbacks (delete, edit, resend), the message interceptor used
 * by ChatMessageHandler, and the emoji picker listener, so the adapter, the chat handler and the
 * emoji fragment all call back into this instance.
 */
public class HundredAskFragment extends MyBaseFragment implements AbsListView.OnScrollListener, ChatAdapter.ChatActionListener, ChatMessageHandler.MessageInterceptor,
	EmoFragment.OnEmoSelectedListener
{

	/**
	 * Static so the AsyncTask setBackGround can set the drawable without a strong fragment
	 * reference; onDestroy clears it only when it still points at this fragment's own view.
	 */
	static ImageView sBackGround;

	MyRecyclerView mListView;

	ChatAdapter mAdapter;

	/**
	 * The same list instance is passed to ChatAdapter, so every add or insert here changes what
	 * the adapter shows; a copy-on-write list lets the delete loop and the adapter read it while
	 * it changes.
	 */
	final CopyOnWriteArrayList<Chat> mData = new CopyOnWriteArrayList<Chat>();

	KeyboardDetector mKeyboardDetector;

	RelativeLayout mEditLayout;

	LinearLayout mInputLayout;

	private View mSendLayout;

	KPSwitchPanelLinearLayout mSendTypeLayout;

	EditText inputBoxEt;

	View mSend, mAddImg;// 发送按钮

	View mSoftBoard;

	CheckBox mSelectAllCheckbox;

	private TextView mDeletBtn,mCancelBtn,mSelectAll;

	boolean isSelectAll;

	/**
	 * Opened lazily in several places from mFriendOrRoomId; it is reset to null when the helper id
	 * changes so the next access reopens it for the new id.
	 */
	EMConversation mConversation;

	private Fragment mCurrentFragment;

	private ChatAddTypeFragment mChatAddTypeFragment;

	private AudioRecordSendFragment mAudioRecordSendFragment;

	private EmoFragment mEmoFragment;

	private int mScrollState;// 判断listview滚动

	private ImageView mAddEmo;

	private ImageView mAddVoice;

	/**
	 * 判断表情是否被点击
	 */
	boolean isEmoShowing = false;

	String mFriendOrRoomId = "";// 被聊着Id

	private String mRoomName = "";// 群聊房间名称

	String mHeadUrl = "";// 聊天对方头像

	String mName = "";// 对方昵称

	/**
	 * "1" or "2" makes the popup offer an unfollow; a successful unfollow sets "3" and a
	 * successful follow sets "2".
	 */
	String relation = "1";

	/**
	 * Either 0 or 1; operateBlackList flips it with 1 - value, and any non-zero value in a single
	 * chat blocks sending in isAbletoSend.
	 */
	int mBlackStatus = 0;// 对方是否被拉黑

	/**
	 * "add" or "remove" is chosen when the popup is shown or when the blocked dialog is confirmed;
	 * null makes operateBlackList read the status from the response instead of toggling.
	 */
	String mBlackOperation = null;// 是加入黑名单还是移除黑名单

	private boolean mChatSingle;

	private String mHuanXinId = null;

	private View view;

	public static final String EXTRA_RESULT = "select_result";

	private static final int REQUEST_GET_IMAGE = 200;

	private static final int HANDLER_MESSAGE_REFRESH = 10;

	private static final int HANDLER_MESSAGE_REFRESH_TO_END = 11;

	/**
	 * Listener for the one-time first-chat request sent by sendMessage; it only checks the
	 * response and changes no state.
	 */
	protected ApiResponseListener mFirstChatListener = new ApiResponseListener() {

		@Override
		public void onFail(String msg) {

		}

		@Override
		public void onResponse(JSONObject response, Map params) {
			if (response == null) {

				return;
			}

			JSONObject result = response.optJSONObject("result");
			if (!"OK".equalsIgnoreCase(result.optString("status"))) {
				return;
			}

		}
	};

	/**
	 * 指定handle来处理消息
	 */
	Handler mHandler = new Handler() {
		// Runs on the thread that created the handler, so the delayed refresh messages posted from
		// SDK callbacks update the list there.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HANDLER_MESSAGE_REFRESH:
				if (mAdapter != null) {
					mListView.getAdapter().notifyDataSetChanged();
				}
				break;
			case HANDLER_MESSAGE_REFRESH_TO_END:
				if (mAdapter != null) {
					mListView.getAdapter().notifyDataSetChanged();
					// Scrolls to the last adapter position; for 5 items it scrolls to index 4.
					mListView.scrollToPosition(mListView.getAdapter().getItemCount() - 1);
				}
				break;
			// Cancels any pending message 9, so a scheduled panel collapse does not fire after the
			// panel was touched.
			case 4:
				mHandler.removeMessages(9);
				break;
			// Fakes a back key press on the host activity; it is posted when a send from a
			// sub-fragment is blocked.
			case 6:
				mContext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
				break;
			case 9:// 收起底部面板
				// Collapses only when the panel is still visible, restoring the right-hand button
				// before hiding the fragments and the container.
				if (mSendTypeLayout.getVisibility() == View.VISIBLE) {
					rightImageViewShow();
					removeSendType();
					mSendTypeLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		};
	};

	private EmptyView mEmptyVieCandy;

	private boolean mHandledPress = false;

	private boolean mLoading;

	/**
	 * The bundle carries the layout resource and the room id; an empty or missing room id makes
	 * onCreateView treat the screen as the helper chat.
	 */
	public static HundredAskFragment newInstance(String roomId) {
		HundredAskFragment fragment = new HundredAskFragment();
		Bundle args = new Bundle(1);
		args.putInt("layoutResId", R.layout.fragment_hundred_ask);
		args.putString("roomID", roomId);
		fragment.setArguments(args);
		return fragment;
	}

	public static HundredAskFragment newInstance(String roomId, String roomName) {
		HundredAskFragment fragment = new HundredAskFragment();
		Bundle args = new Bundle(1);
		args.putInt("layoutResId", R.layout.fragment_hundred_ask);
		args.putString("roomID", roomId);
		args.putString("roomName", roomName);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Maps desktop emoji codes to phone emoji strings; replacePcEmo looks up each bracketed token
	 * here.
	 */
	private static final LinkedHashMap EMO = new LinkedHashMap();

	static {
		Resources resources = TangApp.instance.getResources();
		String[] codes = resources.getStringArray(R.array.pc_emo);

		String[] characters = resources.getStringArray(R.array.phone_emo);

		// Pairs the two string arrays by position, so phone_emo needs at least as many entries as
		// pc_emo or the loop throws while the class is loading.
		int index = 0;
		for (String code : codes) {
			EMO.put(code, characters[index]);
			index++;
		}
	}

	/**
	 * Swaps the emoji fragment into the panel container and hides the keyboard, marking the emoji
	 * panel as showing so the text watcher shows the keyboard button.
	 */
	private void addEmo() {
		mAddImg.setVisibility(View.GONE);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_add_type, mEmoFragment);
		fragmentTransaction.commitAllowingStateLoss();
		isEmoShowing = true;
		hideSoftInput();
	}

	private void addSendType() {
		mAddImg.setVisibility(View.GONE);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.fragment_add_type, mChatAddTypeFragment);
		fragmentTransaction.commitAllowingStateLoss();
		hideSoftInput();
	}

	/**
	 * Uses the window token of the focused view; when nothing has focus the keyboard is left as it
	 * is.
	 */
	public void hideSoftInput() {
		// 隐藏软键盘
		Activity activity = mContext;
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * hideMore runs first, so multi-select mode is always closed, even when the press is not
	 * consumed.
	 */
	public boolean onBackPressed() {
		boolean editing = isEditing();
		hideMore();
		// A back press is consumed only when it closes multi-select mode or the bottom panel.
		if (editing || mSendTypeLayout.getVisibility() == View.VISIBLE) {
			// Records that this fragment consumed the press.
			mHandledPress = true;
			if (mSendTypeLayout.getVisibility() == View.VISIBLE) {
				removeSendType();
				mSendTypeLayout.setVisibility(View.GONE);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the press was used here: either to close an open panel (and the voice
	 * recorder, which also restores the input row) or to show the unsent-draft dialog; with the
	 * panel closed and no trimmed draft text it returns false.
	 */
	public boolean onBackPressedAndCheck() {
		if (mSendTypeLayout.getVisibility() == View.VISIBLE) {
			removeSendType();
			if (mAudioRecordSendFragment != null) {
				hideAudioSpeakFragment();
				mInputLayout.setVisibility(View.VISIBLE);
			}
			mSendTypeLayout.setVisibility(View.GONE);
		} else {
			if (!checkContent(inputBoxEt.getText().toString().trim())) {
				return false;
			}
		}
		return true;
	}

	public boolean isEditing(){
		return mEditLayout != null && mEditLayout.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * 隐藏表情框以及键盘
	 */
	private void hideMore() {
		if (mEditLayout.getVisibility() == View.VISIBLE) {
			mListView.getAdapter().notifyDataSetChanged();
			mAdapter.setAllChecked(false);
			mAdapter.setEditMode(false);
			mEditLayout.setVisibility(View.GONE);
			mInputLayout.setVisibility(View.VISIBLE);
			mSelectAllCheckbox.setChecked(false);
		}
	}

	/**
	 * Shows a dialog only when the draft is non-empty and returns true; the positive button
	 * finishes the host activity, any other button just closes the dialog.
	 */
	public boolean checkContent(String text) {
		if (!TextUtils.isEmpty(text)) {
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						getActivity().finish();
						break;
					default:
						break;
					}
				}
			};
			DialogHelper.createAlertDialogWithButtons(mContext, "提示", getString(R.string.notify_record_not_send), getString(R.string.talk_back),
				getString(R.string.goon_edit), clickListener);
			return true;
		}
		return false;

	}

	/**
	 * Binds every view, wires the listeners, loads the stored conversation into mData and
	 * registers this fragment as the chat interceptor; mFriendOrRoomId must already hold the
	 * argument value, as onCreateView sets it first.
	 */
	private void initView(View view) {

		// 初始化界面
		mListView = (MyRecyclerView) view.findViewById(R.id.lv_fragment_hundredask_list);
		mListView.setLayoutManager(new LinearLayoutManager(mContext));
		sBackGround = (MyImageviewBackground) view.findViewById(R.id.iv_chats_background);
		mEditLayout = (RelativeLayout) view.findViewById(R.id.rl_hundredask_edit_layout);
		mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
				onScroll(null, manager.findFirstVisibleItemPosition(), manager.getChildCount(), manager.getItemCount());
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				HundredAskFragment.this.onScrollStateChanged(null, newState);
			}
		});
		mAdapter = new ChatAdapter(mContext, mData);
		View view2 = LayoutInflater.from(mContext).inflate(R.layout.fragment_hundredask_header, null);
		// The header shows the current user's nickname and is only filled when that nickname is
		// non-empty.
		if (!TextUtils.isEmpty(UserManager.getCurrentUser().nick_name) && view2 != null) {
			TextView tv = (TextView) view2.findViewById(R.id.tv_hundredask_custom_header_name);
			if (tv != null)
				tv.setText(UserManager.getCurrentUser().nick_name);
		}
		// The header is added only for the helper chat: an empty id, or an id equal to the stored
		// helper id (falling back to the older Kefu_id key).
		if (TextUtils.isEmpty(mFriendOrRoomId)
			|| TextUtils.equals(mFriendOrRoomId, PrefHelper.getString2(mContext, "prefs_helper_id", PrefHelper.getString2(mContext, "Kefu_id", "")))) {
			mListView.addHeaderView(view2);
		}
		mListView.setAdapter(mAdapter);
		mDeletBtn = (TextView) view.findViewById(R.id.tv_hundredask_deletebtn);
		mDeletBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Deletes every checked message from both the adapter and the conversation, then
				// rewrites the chat's summary row and leaves multi-select mode.
				if (mAdapter != null) {
					if (mConversation == null) {
						mConversation = EMChatManager.getInstance().getConversation(mFriendOrRoomId);
					}
					final int count = mAdapter.getItemCount();
					// Iterates a snapshot so removals through the adapter do not shift the indices
					// being read.
					List<Chat> collection = new ArrayList<Chat>(mData);
					for (int i = 0; i < count; i++) {
						Chat chat = collection.get(i);
						if (chat.isChecked) {
							mAdapter.removeMessage(chat.messageId);
							mConversation.removeMessage(chat.messageId);
						}
					}

					// 删除消息列表
					try {
						// The summary row for this chat is deleted and, if any messages remain,
						// re-inserted from the last one, so the chat list shows the new latest
						// message; with no messages left the row is simply gone.
						mContext.getContentResolver().delete(ProviderContract.Message2.contentUri, "id=?", new String[] { mFriendOrRoomId });
						if (mAdapter.getItemCount() > 0) {
							Chat chat = (Chat) mAdapter.getItem(mAdapter.getItemCount() - 1);
							ContentValues values = new ContentValues();
							values.put("userId", chat.userId);
							// Messages with no text get a placeholder: the image placeholder for
							// type "image" and the voice placeholder for any other empty type.
							if (TextUtils.isEmpty(chat.content)) {
								if (TextUtils.equals(chat.type, "image")) {
									values.put("content", "[图片]");
								} else {
									values.put("content", "[语音]");
								}
							} else {
								values.put("content", chat.content);
							}
							values.put("update_time", chat.time);
							values.put("update_time", System.currentTimeMillis());

							Map attributes = new HashMap();
							attributes.put("id", chat.userId);
							attributes.put("name", chat.nickName);
							attributes.put("head", chat.headUrl);

							Cursor c = null;
							try {
								// Copies the partner's head icon and nickname from the User2 table
								// into the summary row when a row for that user exists; lookup
								// failures are ignored.
								c = mContext.getContentResolver().query(ProviderContract.User2.contentUri,
									new String[] { "head_icon", "nick_name" }, "user_id =? ", new String[]{ mFriendOrRoomId }, null);
								if (c != null && c.moveToFirst()) {
									values.put("head_icon", c.getString(0));
									values.put("nickname", c.getString(1));
								}
							} catch (Exception e) {
							} finally {
								if (c != null) {
									c.close();
								}
							}
							values.put("id", mFriendOrRoomId);
							values.put("type", 1);
							mContext.getContentResolver().insert(ProviderContract.Message2.contentUri, values);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					mListView.getAdapter().notifyDataSetChanged();
					mAdapter.setAllChecked(false);
					mAdapter.setEditMode(false);
					mEditLayout.setVisibility(View.GONE);
					mInputLayout.setVisibility(View.VISIBLE);
					mSelectAllCheckbox.setChecked(false);
				}

			}

		});
		mSelectAll = (TextView) view.findViewById(R.id.tv_hundredask_selectall);
		mSelectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Toggles between all checked and none checked, keeping the checkbox and
				// isSelectAll in step with the adapter.
				if (isSelectAll) {
					mAdapter.setAllChecked(false);
					mSelectAllCheckbox.setChecked(false);
					isSelectAll = false;
				} else {
					mAdapter.setAllChecked(true);
					mSelectAllCheckbox.setChecked(true);
					isSelectAll = true;
				}
				mListView.getAdapter().notifyDataSetChanged();
			}

		});
		mCancelBtn = (TextView) view.findViewById(R.id.tv_hundredask_cancelbtn);
		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSelectAllCheckbox.setChecked(false);
				mListView.getAdapter().notifyDataSetChanged();
				mAdapter.setAllChecked(false);
				mAdapter.setEditMode(false);
				mEditLayout.setVisibility(View.GONE);
				mInputLayout.setVisibility(View.VISIBLE);
				// Leaving multi-select reopens the add-type fragment at the keyboard-sized height.
				setFragmentItem(1, mKeyboardDetector.getPanelHeight());
				mAddImg.setVisibility(View.VISIBLE);
				mSoftBoard.setVisibility(View.GONE);
			}

		});
		mSelectAllCheckbox = (CheckBox) view.findViewById(R.id.cb_hundredask_selectall);
		mSelectAllCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isSelectAll) {
					mAdapter.setAllChecked(false);
					mSelectAllCheckbox.setChecked(false);
					isSelectAll = false;
				} else {
					mAdapter.setAllChecked(true);
					mSelectAllCheckbox.setChecked(true);
					isSelectAll = true;
				}
				mListView.getAdapter().notifyDataSetChanged();
			}

		});
		mEmptyView = (ImageView) view.findViewById(R.id.btn_fragment_hundredask_emptyview);
		mEmptyView.setVisibility(View.GONE);
		mEmptyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the empty-state image retries the helper lookup, but only while no chat
				// partner id is known.
				if (TextUtils.isEmpty(mFriendOrRoomId)) {
					requestHelper();
				}
			}

		});

		mAddImg = view.findViewById(R.id.iv_chatswindow_add);
		mInputLayout = (LinearLayout) view.findViewById(R.id.ll_chats_range_input);
		mAddEmo = (ImageView) view.findViewById(R.id.iv_chats_face_normal);// 表情按钮
		mAddVoice = (ImageView) view.findViewById(R.id.iv_chats_voice_normal);
		mSoftBoard = view.findViewById(R.id.iv_chatswindow_softboard);// 键盘
		mSend = view.findViewById(R.id.btn_chats_send);// 发送按钮
		mSendTypeLayout = (KPSwitchPanelLinearLayout) view.findViewById(R.id.fragment_add_type);
		mSendLayout = view.findViewById(R.id.rl_chats_range_send);
		mSendLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		inputBoxEt = (EditText) view.findViewById(R.id.et_chats_range_input);

		// Kept only to read the measured keyboard height for sizing the panel later.
		mKeyboardDetector = KeyboardDetector.with(mContext).setPanel(mSendTypeLayout).build();

		// Tapping the emoji button keeps the input row visible and opens the emoji fragment in a
		// panel exactly as tall as the keyboard.
		KeyboardDetector.with(mContext).setPanel(mSendTypeLayout).setEditText(inputBoxEt).addButton(mAddEmo).build().setOnButtonClickListener(new KeyboardDetector.OnButtonClickListener() {

			@Override
			public void onButtonClick(View v, int panelHeight) {
				mInputLayout.setVisibility(View.VISIBLE);

				rightImageViewShow();

				mSendTypeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					panelHeight));
				setFragmentItem(2, panelHeight);
			}
		});

		// Tapping the voice button hides the input row and grows the panel by that row's height,
		// so the recorder fills the same space.
		KeyboardDetector.with(mContext).setPanel(mSendTypeLayout).setEditText(inputBoxEt).addButton(mAddVoice).build().setOnButtonClickListener(new KeyboardDetector.OnButtonClickListener() {

			@Override
			public void onButtonClick(View v, int panelHeight) {
				int height = mInputLayout.getHeight();

				mInputLayout.setVisibility(View.GONE);

				// For a 600 px keyboard and a 120 px input row the panel becomes 720 px tall.
				mSendTypeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					panelHeight + height));
				setFragmentItem(3, panelHeight);

			}
		});

		// Switches from the emoji panel back to typing: the add-image button returns and the
		// keyboard is toggled open.
		mSoftBoard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSoftBoard.setVisibility(View.GONE);
				mAddImg.setVisibility(View.VISIBLE);

				inputBoxEt.requestFocus();
				inputBoxEt.setFocusable(true);
				InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		inputBoxEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same choice as rightImageViewShow: any text shows only the send button; empty
				// text shows the keyboard button while the emoji panel is open, otherwise the
				// add-image button.
				if (s.length() > 0) {
					mSoftBoard.setVisibility(View.GONE);
					mAddImg.setVisibility(View.GONE);
					mSend.setVisibility(View.VISIBLE);
				} else {
					if (isEmoShowing) {
						mSoftBoard.setVisibility(View.VISIBLE);
						mAddImg.setVisibility(View.GONE);
						mSend.setVisibility(View.GONE);
					} else {
						mSoftBoard.setVisibility(View.GONE);
						mAddImg.setVisibility(View.VISIBLE);
						mSend.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A blocked partner makes isAbletoSend show its dialog and return false, so the
				// draft is kept; trimmed empty text sends nothing.
				if (isAbletoSend()) {
					String text = inputBoxEt.getText().toString().trim();
					if (!TextUtils.isEmpty(text)) {
						sendMessage("text", text, null, 0);
						inputBoxEt.setText("");
					}
				}
				if (!ChatMessageHandler.connected) {
					// When the chat server is not connected, a send-failure toast is shown even after a send. The
					// keyboard is hidden in every case.
					ToastUtils.show(mContext, R.string.test_send_msg_fail);
				}

				/** 点击发送按钮后让键盘隐藏 */
				CommonUtils.hideSoftInput(mContext, inputBoxEt);

			}
		});

		mAddImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);

				mContext.startActivityForResult(intent, REQUEST_GET_IMAGE);

			}
		});

		// When the helper lookup has not answered yet, the stored helper id, name and head are
		// used, each falling back to the older Kefu keys.
		if (TextUtils.isEmpty(mFriendOrRoomId)) {
			mFriendOrRoomId = PrefHelper.getString2(mContext, "prefs_helper_id", PrefHelper.getString2(mContext, "Kefu_id", ""));
			mName = PrefHelper.getString2(mContext, "prefs_helper_name", PrefHelper.getString2(mContext, "Kefu_name", ""));
			mHeadUrl = PrefHelper.getString2(mContext, "prefs_helper_head", PrefHelper.getString2(mContext, "Kefu_head", ""));
		}
		mHuanXinId = mContext.getIntent().getStringExtra("huanxin_id");
		mChatSingle = true;
		mBlackOperation = null;
		// A partner already in the shared blacklist starts blocked.
		if (CommonUtils.stringList.contains(mFriendOrRoomId)) {
			mBlackStatus = 1;
		}
		// 获取环信的聊天会话并且把与当前对象的聊天记录显示
		try {
			// mChatSingle is set just above, so the conversation is always opened by
			// mFriendOrRoomId here; any failure leaves mData empty.
			mConversation = EMChatManager.getInstance().getConversation(mChatSingle ? mFriendOrRoomId : mHuanXinId);
			int msgCount = mConversation.getMsgCount();
			// 加载所有消息到缓存区中
			for (int i = 0; i < msgCount; i++) {
				EMMessage message = mConversation.getMessage(i);
				Chat chat = parseMessage(message);
				mData.add(chat);

			}
		} catch (Exception e) {
		}
		mAdapter.setActionListener(this);

		// 延迟刷新并滚动到列表底部
		mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_REFRESH_TO_END, 200);

		// The map is static and shared by all instances; it is created once and cleaned per owner
		// in onDestroy.
		if (sCallBacks == null) {
			sCallBacks = new ConcurrentHashMap<String, MyEMCallBack>();
		}

		// 将当前fragment设置为Manager所代表的对方端发送的监听
		ChatMessageHandler.setInterceptor(this);

		// Touching the input box closes any open panel fragment and resets the right-hand button;
		// returning false lets the EditText handle the touch normally.
		inputBoxEt.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rightImageViewShow();
				removeSendType();
				return false;
			}
		});

	}

	ImageView mEmptyView;

	/**
	 * 气泡功能
	 */
	private void initP2PPopview(View v) {
		// Builds the partner menu with a blacklist item and a follow item, each labelled from the
		// current state.
		View popView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
			R.layout.item_hundredask_title_right, null);
		TextView tv_item_add_blacklist = (TextView) popView.findViewById(R.id.tv_item_add_blacklist);
		// Showing the menu also fixes the operation that operateBlackList will send.
		if (mBlackStatus == 1) {
			tv_item_add_blacklist.setText(R.string.remove_black_list);
			mBlackOperation = "remove";
		} else {
			tv_item_add_blacklist.setText(R.string.add_black_list);
			mBlackOperation = "add";
		}
		final PopupWindow window = new PopupWindow(popView, (int) TangApp.instance.getResources().getDimension(R.dimen.hundred_popview_width),
			ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is set so that, with outside touch enabled, a tap outside
		// dismisses the window.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.showAsDropDown(v, 0, 5);
		tv_item_add_blacklist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				operateBlackList();
				window.dismiss();
			}

		});

		TextView tv_item_follow = (TextView) popView.findViewById(R.id.tv_item_follow);
		if (relation.equals("1") || relation.equals("2")) {
			tv_item_follow.setText("取消关注");
		} else {
			tv_item_follow.setText("关注此人");
		}
		tv_item_follow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
				final Map params = new HashMap();
				params.put("user_session_key", UserManager.getToken());
				params.put("user_id", mFriendOrRoomId);
				params.put("platform", "2");
				if (relation.equals("1") || relation.equals("2")) {
					TangApi.sendJsonRequest(mContext, "https://api.service.example/im/api/v1/friends/cancel_follow.json",
						params, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								if (isSuccess(response)) {
									ToastUtils.show(mContext, "取消关注成功");
									relation = "3";
									// follow_size is kept as a string, so the count is parsed,
									// changed by one and stored back.
									int num = Integer.parseInt(UserManager.getCurrentUser().follow_size) - 1;
									UserManager.getCurrentUser().follow_size = String.valueOf(num);
								}
							}

						});
				} else {
					TangApi.sendJsonRequest(mContext, "https://api.service.example/im/api/v1/friends/follow_user.json",
						params, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								if (isSuccess(response)) {
									ToastUtils.show(mContext, "关注成功");
									relation = "2";
									int num = Integer.parseInt(UserManager.getCurrentUser().follow_size) + 1;
									UserManager.getCurrentUser().follow_size = String.valueOf(num);
								}
							}

						});
				}
			}

		});

	}

	protected Response.Listener<JSONObject> onUrlGetKefuSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// Handles the helper-id lookup: it hides the progress view, stops on a failed status,
			// and on missing data or an empty id hides the list and empty view.
			stopProgressDialog();

			if (response == null) {
				return;
			}

			JSONObject result = response.optJSONObject("result");
			if (!"OK".equalsIgnoreCase(result.optString("status"))) {
				return;
			}

			JSONObject data = response.optJSONObject("data");
			if (data == null) {
				if (mListView != null) {
					mListView.setVisibility(View.GONE);
				}
				if (mEmptyView != null) {
					mEmptyView.setVisibility(View.GONE);
				}
				return;
			}

			mHeadUrl = data.optString("head_icon");
			mFriendOrRoomId = data.optString("id");
			mName = data.optString("name");
			if (TextUtils.isEmpty(mFriendOrRoomId)) {
				if (mListView != null) {
					mListView.setVisibility(View.GONE);
				}
				if (mEmptyView != null) {
					mEmptyView.setVisibility(View.GONE);
				}
				return;
			}

			// Clearing the conversation makes checkDate open the conversation for the newly
			// received id; the new id, name and head are saved so later screens use them without a
			// lookup.
			mConversation = null;
			Activity activity = mContext;
			PrefHelper.putString2(activity, "prefs_helper_id", mFriendOrRoomId);
			PrefHelper.putString2(activity, "prefs_helper_name", mName);
			PrefHelper.putString2(activity, "prefs_helper_head", mHeadUrl);

			try {
				checkDate();
			} catch (Exception e) {

			}

		}
	};

	@Override
	// 长按删除单条消息
	public void deleteMessage(String messageId) {
		// Removes one message from the conversation and the adapter, then rewrites the chat's
		// summary row from the new last message, as the delete button does.
		if (mConversation == null) {
			mConversation = EMChatManager.getInstance().getConversation(mFriendOrRoomId);
		}
		// 移除指定id的信息
		mConversation.removeMessage(messageId);
		if (mAdapter != null) {
			mAdapter.removeMessage(messageId);
			mListView.getAdapter().notifyDataSetChanged();

		}
		// 在UI刷新下一条未读消息列表
		try {
			mContext.getContentResolver().delete(ProviderContract.Message2.contentUri, "id=?", new String[] { mFriendOrRoomId });
			if (mAdapter.getItemCount() > 0) {
				Chat chat = (Chat) mAdapter.getItem(mAdapter.getItemCount() - 1);
				ContentValues values = new ContentValues();
				values.put("userId", chat.userId);
				if (TextUtils.isEmpty(chat.content)) {
					if (TextUtils.equals(chat.type, "image")) {
						values.put("content", "[图片]");
					} else {
						values.put("content", "[语音]");
					}
				} else {
					values.put("content", chat.content);
				}
				values.put("update_time", chat.time);
				values.put("update_time", System.currentTimeMillis());

				Map attributes = new HashMap();
				attributes.put("id", chat.userId);
				attributes.put("name", chat.nickName);
				attributes.put("head", chat.headUrl);

				Cursor c = null;
				try {
					c = mContext.getContentResolver().query(ProviderContract.User2.contentUri,
						new String[] { "head_icon", "nick_name" }, "user_id =? ", new String[]{ mFriendOrRoomId }, null);
					if (c != null && c.moveToFirst()) {
						values.put("head_icon", c.getString(0));
						values.put("nickname", c.getString(1));
					}
				} catch (Exception e) {
				} finally {
					if (c != null) {
						c.close();
					}
				}
				values.put("id", mFriendOrRoomId);
				values.put("type", 1);
				mContext.getContentResolver().insert(ProviderContract.Message2.contentUri, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	// 列表的选中监听
	public void edit() {
		// 显示选中

		mListView.getAdapter().notifyDataSetChanged();
		// Enters multi-select mode: the edit bar replaces the input row and the bottom panel is
		// closed.
		mAdapter.setEditMode(true);
		mEditLayout.setVisibility(View.VISIBLE);
		mEditLayout.bringToFront();
		mInputLayout.setVisibility(View.GONE);
		mSendTypeLayout.setVisibility(View.GONE);

		removeSendType();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads the arguments before initView, because initView relies on mFriendOrRoomId to
		// choose the header and load history.
		view = super.onCreateView(inflater, container, savedInstanceState);

		mFriendOrRoomId = getArguments().getString("roomID");
		mRoomName = getArguments().getString("roomName");

		// No room id means the helper chat: the id is fetched from the server; otherwise the title
		// bar gets the partner buttons and the follow relation is requested.
		if (TextUtils.isEmpty(mFriendOrRoomId)) {
			requestHelper();
			setTitle("问小糖");
		} else {
			setLeftButton(R.drawable.selector);
			setTitle(mRoomName);
			setRightButton(R.drawable.moremusk);
			getRelationShip();
		}

		if (CommonUtils.stringList.contains(mFriendOrRoomId)) {
			mBlackStatus = 1;
		}

		initView(view);
		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Each path chosen in the image picker is sent as its own image message through sendImage.
		if (requestCode == REQUEST_GET_IMAGE && resultCode == Activity.RESULT_OK) {
			List<String> paths = data.getStringArrayListExtra(EXTRA_RESULT);
			for (String path : paths) {
				sendImage(path);
			}

		}

		// The result is forwarded to the recorder fragment only once both the add-type and
		// recorder fragments exist.
		if(mChatAddTypeFragment != null && mAudioRecordSendFragment != null){
			mAudioRecordSendFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Finds the entry whose callback equals the given one, writes the state (1 success, 2 failure)
	 * to that message's row, schedules a refresh in 100 ms and drops the entry; errors are
	 * swallowed.
	 */
	final void setMessageState(MyEMCallBack callBack, byte state) {
		try {
			Iterator<Map.Entry<String, MyEMCallBack>> iter = sCallBacks.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, MyEMCallBack> entry = iter.next();
				if (entry.getValue().equals(callBack)) {
					String messageId = entry.getKey();
					if (mAdapter != null) {
						mAdapter.updateMessageState(messageId, state);
						if (mHandler != null) {
							mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_REFRESH, 100);
						}
						// Each callback is removed after its first result, so later results for it
						// are ignored.
						sCallBacks.remove(messageId);
						return;
					}
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Message id to send callback; static so it outlives a single fragment view, and keyed by id
	 * so setMessageState can map a callback back to its message.
	 */
	private static Map sCallBacks = null;

	/**
	 * Inner (non-static) class, so each callback is tied to the fragment that created it and
	 * reports into that fragment's adapter.
	 */
	final class MyEMCallBack implements EMCallBack {
		@Override
		public void onError(int arg0, String arg1) {
			setMessageState(this, (byte) 2);
		}

		@Override
		public void onProgress(int arg0, String arg1) {

		}

		@Override
		public void onSuccess() {
			setMessageState(this, (byte) 1);
		}

		/**
		 * Lets onDestroy drop only the entries created by the fragment being destroyed.
		 */
		private boolean isOwnedBy(HundredAskFragment fragment) {
			return HundredAskFragment.this == fragment;
		}
	}

	/**
	 * 添加消息的属性，用于当前聊天的客户端
	 * 
	 * @param message
	 */
	private void addHelloMessageAttribute(EMMessage message) {
		// Mirror of addMessageAttribute: here the partner is written as sender and the current
		// user as senderTo, so the greeting reads as coming from the partner.
		try {
			JSONObject sender = new JSONObject();
			sender.put("id", mFriendOrRoomId);
			sender.put("head", mHeadUrl);
			sender.put("name", mName);
			message.setAttribute("sender", sender.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONObject senderTo = new JSONObject();
			senderTo.put("head", UserManager.getCurrentUser().head);
			senderTo.put("id", UserManager.getUserId());
			senderTo.put("name", UserManager.getCurrentUser().nick_name);
			message.setAttribute("senderTo", senderTo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * 添加一条问候消息
	 * 
	 * @param message
	 */
	private void addHelloMessage(EMMessage message, String text) {
		// Adds the greeting to the conversation and the list without writing a summary row.
		if (mConversation == null) {
			mConversation = EMChatManager.getInstance().getConversation(mFriendOrRoomId);
		}

		mConversation.addMessage(message);
		addLastMessage(message);
		if (mAdapter != null) {
			mListView.getAdapter().notifyDataSetChanged();
		}

	}

	/**
	 * Only parses into mData once the adapter exists, so messages added before initView creates it
	 * do not appear in the list.
	 */
	private void addLastMessage(EMMessage message) {
		if (mAdapter != null) {
			Chat chat = parseMessage(message);
			mData.add(chat);
		}

	}

	/**
	 * 添加消息的属性，用于当前聊天的客户端
	 * 
	 * @param message
	 */
	private void addMessageAttribute(EMMessage message) {
		// Attaches the current user as sender (with gender) and the partner as senderTo as JSON
		// strings; parseMessage later reads the sender to fill name, head and id.
		try {
			JSONObject sender = new JSONObject();
			NewUser user = UserManager.getCurrentUser();
			sender.put("id", user.userId);
			sender.put("head", user.head);
			sender.put("name", user.nick_name);
			sender.put("sex", user.gender);
			message.setAttribute("sender", sender.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			JSONObject senderTo = new JSONObject();
			senderTo.put("head", mHeadUrl);
			senderTo.put("id", mFriendOrRoomId);
			senderTo.put("name", mName);
			message.setAttribute("senderTo", senderTo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Adds an outgoing message to the conversation, replaces the chat's summary row content with
	 * the given text and the current time, then appends the message to the list.
	 */
	private void addMessage(EMMessage message, String text) {
		if (mConversation == null) {
			mConversation = EMChatManager.getInstance().getConversation(mFriendOrRoomId);
		}

		mConversation.addMessage(message);

		ContentValues values = new ContentValues();
		NewUser user = UserManager.getCurrentUser();
		values.put("userId", user.userId);
		values.put("content", text);
		values.put("update_time", System.currentTimeMillis());

		Map attributes = new HashMap();
		attributes.put("id", user.userId);
		attributes.put("name", user.nick_name);
		attributes.put("head", user.head);

		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(ProviderContract.User2.contentUri, new String[] { "head_icon", "nick_name" },
				"user_id =? ", new String[] { mFriendOrRoomId }, null);
			if (c != null && c.moveToFirst()) {
				values.put("head_icon", c.getString(0));
				values.put("nickname", c.getString(1));
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		values.put("id", mFriendOrRoomId);
		values.put("type", 1);
		mContext.getContentResolver().insert(ProviderContract.Message2.contentUri, values);

		addLastMessage(message);

	}

	/**
	 * Returns the default when the attribute is absent, since the SDK throws in that case.
	 */
	private String getMessageAttribute(EMMessage message, String name, String defaultString) {
		String str = defaultString;
		try {
			str = message.getStringAttribute(name);
		} catch (EaseMobException e) {
			e.printStackTrace();
		}
		return str;
	}

	@Override
	public void onDestroy() {
		// Unregisters the interceptor so incoming messages stop reaching a destroyed fragment.
		super.onDestroy();
		ChatMessageHandler.setInterceptor(null);
		// Another instance may have replaced the static background view; it is cleared only when
		// it is still this view's image.
		if (view != null && sBackGround == view.findViewById(R.id.iv_chats_background)) {
			sBackGround = null;
		}
		// Removes only this fragment's callbacks so another live chat keeps its pending results.
		if (sCallBacks != null) {
			Iterator<Map.Entry<String, MyEMCallBack>> iter = sCallBacks.entrySet().iterator();
			while (iter.hasNext()) {
				if (iter.next().getValue().isOwnedBy(this)) {
					iter.remove();
				}
			}
		}
	}

	@Override
	public void onEmoSelected(ChatEmoji emote) {
		// 根据选定的表情弹出表情到输入框
		SpannableString spannable = EmoUtils.createEmoSpan(mContext,
			emote.getId(), emote.getCharacter());
		inputBoxEt.append(spannable);
	}

	@Override
	public void onEmoTocuch() {
		mHandler.sendEmptyMessage(4);
	}

	@Override
	public void onEmoDeleted() {
		// When the cursor is at the end and the text ends with "]", the whole bracketed emoji is
		// removed: for "hi[smile]" with cursor 9, the delete spans 2 to 9 and leaves "hi";
		// otherwise one character before the cursor is deleted.
		int index = inputBoxEt.getSelectionStart();
		String str = inputBoxEt.getText().toString();
		if (index > 0) {
			if ("]".equals(str.substring(index - 1))) {
				int start = str.lastIndexOf("[");
				inputBoxEt.getText().delete(start < 0 ? index - 1 : start, index);
			} else {
				inputBoxEt.getText().delete(index - 1, index);
			}
		}
	}

	/**
	 * Hides both panel fragments that exist and the keyboard button, and clears isEmoShowing so
	 * the right-hand button logic falls back to add-image.
	 */
	final void removeSendType() {
		if (mSoftBoard.getVisibility() == View.VISIBLE) {
			mSoftBoard.setVisibility(View.GONE);
		}
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

		if (mChatAddTypeFragment != null) {
			fragmentTransaction.hide(mChatAddTypeFragment);
		}
		if (mEmoFragment != null) {
			fragmentTransaction.hide(mEmoFragment);
		}

		fragmentTransaction.commit();
		isEmoShowing = false;
	}

	final void hideAudioSpeakFragment() {
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		if (mAudioRecordSendFragment != null) {
			fragmentTransaction.hide(mAudioRecordSendFragment);
		}
		fragmentTransaction.commit();
	}

	/**
	 * 切换不同的底布局发送类型
	 * 
	 * @param what
	 *        要显示的类型
	 */
	final void setFragmentItem(int what, int height) {
		// Hides the current panel fragment, creates the requested one on first use (1 add-type, 2
		// emoji, 3 voice) and shows it; other values re-show the current fragment.
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		if (mCurrentFragment != null) {
			fragmentTransaction.hide(mCurrentFragment);
		}
		switch (what) {
		case 1:

			// Listeners are wired only when the fragment is created, so each is attached once.
			if (mChatAddTypeFragment == null) {
				mChatAddTypeFragment = new ChatAddTypeFragment();
				mChatAddTypeFragment.init(height);
				fragmentTransaction.add(R.id.fragment_add_type, mChatAddTypeFragment);
				mChatAddTypeFragment.setEmoSelectedListener(this);
				mChatAddTypeFragment.setOnChatAddFragmentHideListener(new ChatAddTypeFragment.OnChatAddFragmentHideListener() {

					@Override
					public void OnChatAddFragmentHide() {
						mHandler.sendEmptyMessage(4);
					}
				});
				mChatAddTypeFragment.setOnImgChooseListener(new ChatAddTypeFragment.OnImgChooseListener() {

					@Override
					public void onImgChoose(String path) {
						// A blocked partner turns a picked image into a back press instead of a
						// send.
						if (isAbletoSend()) {
							sendMessage("image", null, path, 0);
						} else {
							mHandler.sendEmptyMessage(6);
						}
					}
				});

				mChatAddTypeFragment.setOnIconClickListener(new ChatAddTypeFragment.OnIconClickListener() {

					@Override
					public void OnIconClick() {
						mHandler.sendEmptyMessage(4);
					}
				});

			}
			mCurrentFragment = mChatAddTypeFragment;
			isEmoShowing = false;
			break;
		case 2:
			// The height is fixed at creation, so later keyboard size changes do not resize the
			// emoji grid.
			if (mEmoFragment == null) {
				mEmoFragment = EmoFragment.newInstance(height);
				fragmentTransaction.add(R.id.fragment_add_type, mEmoFragment);
				mEmoFragment.setOnEmoSelectedListener(this);
			}
			mCurrentFragment = mEmoFragment;
			isEmoShowing = true;
			break;
		case 3:
			if (mAudioRecordSendFragment == null) {
				mAudioRecordSendFragment = new AudioRecordSendFragment();
				fragmentTransaction.add(R.id.fragment_add_type, mAudioRecordSendFragment);
				mAudioRecordSendFragment.setOnAudioFragmentInitListener(new AudioRecordSendFragment.OnAudioFragmentInitListener() {

					@Override
					public void OnAudioFragmentInit() {
						mHandler.sendEmptyMessage(4);
					}
				});
				mAudioRecordSendFragment.setAudioFragmentHideListener(new AudioRecordSendFragment.OnAudioFragmentHideListener() {

					@Override
					public void OnAudioFragmentHide(int type) {
						hideAudioSpeakFragment();
						mInputLayout.setVisibility(View.VISIBLE);
						rightImageViewShow();
						mSendTypeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							mKeyboardDetector.getPanelHeight()));

						// Type 1 reopens the panel with the add-type fragment at keyboard height;
						// type 2 focuses the input box and toggles the keyboard open.
						if (type == 1) {
							mSendTypeLayout.setVisibility(View.VISIBLE);

							setFragmentItem(1, mKeyboardDetector.getPanelHeight());
						} else if (type == 2) {
							inputBoxEt.requestFocus();
							inputBoxEt.setFocusable(true);
							InputMethodManager m = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
							m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});
				mAudioRecordSendFragment.setOnAudioSendListener(new AudioRecordSendFragment.OnAudioSendListener() {

					@Override
					public void OnAudioSend(String path, int length) {
						if (isAbletoSend()) {
							sendMessage("audio", null, path, length);
						} else {
							mHandler.sendEmptyMessage(6);
						}
					}
				});
			}
			mCurrentFragment = mAudioRecordSendFragment;
			isEmoShowing = false;
			break;
		default:
			break;
		}

		// Show and commit happen in the same transaction as the hide, so the panel switches in one
		// step.
		fragmentTransaction.show(mCurrentFragment);
		fragmentTransaction.commit();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops voice playback when the fragment leaves the foreground.
		if (mAdapter != null) {
			mAdapter.stopPlaying();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			hideMore();
		}
	}

	@Override
	public boolean onReceive(String aMsgId, String aFrom, EMMessage message) {
		// Takes only single-chat messages from the current partner; the message is fetched again
		// by id from the chat manager, added to the list and the conversation, and the list
		// scrolls to the end after 200 ms.
		if (message != null && message.getChatType() == EMMessage.ChatType.Chat && mFriendOrRoomId.equals(aFrom)) {
			EMMessage msg = EMChatManager.getInstance().getMessage(aMsgId);
			if (msg != null) {
				if (mAdapter != null) {
					Chat chat = parseMessage(msg);
					mData.add(chat);
					mListView.getAdapter().notifyDataSetChanged();
				}
				if (mConversation != null) {
					mConversation.addMessage(msg);
				}
				mHandler.sendEmptyMessageDelayed(11, 200);
				// True tells the handler the message was taken into this chat; anything else
				// returns false.
				return true;
			}
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 设置背景
		if (TextUtils.isEmpty(UserManager.getBgImage()) || TextUtils.equals(UserManager.getBgImage(), "default")) {
			// An empty or "default" background setting uses the built-in image; anything else is
			// loaded off the main thread.
			sBackGround.setImageResource(R.drawable.unichat_bg);
		} else {
			new setBackGround(this).execute();
		}
	}

	final boolean isAbletoSend() {
		// In a single chat with a blocked partner, sending is refused at once and a dialog is
		// shown whose positive button unblocks the partner.
		if (mBlackStatus != 0 && mChatSingle) {
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					case DialogInterface.BUTTON_POSITIVE:
						mBlackOperation = "remove";
						operateBlackList();
						dialog.cancel();
						break;
					default:
						break;
					}
				}
			};
			DialogHelper.createAlertDialog(mContext, "提示", getString(R.string.hundred_might_remove_blacklist), "确定", clickListener);
			// Returns false even if the user then unblocks, so the caller must send again after
			// the unblock succeeds.
			return false;
		}
		return true;
	}

	final void operateBlackList() {
		// Sends the pending operation; on success a non-null operation flips the status and
		// updates the shared blacklist, while a null one reads the status from the response data.
		TangApi.operateBlackList(mContext, mFriendOrRoomId, mBlackOperation, UserManager.getToken(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (isSuccess(response)) {
					if (mBlackOperation != null) {
						mBlackStatus = 1 - mBlackStatus;
						if (mBlackStatus == 1) {
							CommonUtils.stringList.add(mFriendOrRoomId);
							ToastUtils.show(mContext, R.string.hundred_popview_tv_add_success);
						} else if (mBlackStatus == 0) {
							CommonUtils.stringList.remove(mFriendOrRoomId);
							ToastUtils.show(mContext, R.string.hundred_popview_tv_remove_success);
						}
					} else {
						mBlackStatus = response.optInt("data");
					}

				}
			}
		});
	}

	/**
	 * 消息的附件信息
	 * 
	 * @param message
	 * @return
	 */
	private Chat parseMessage(EMMessage message) {
		// Converts one SDK message into a Chat row; any exception leaves the fields filled so far
		// and still returns the object.
		Chat chat = new Chat();
		try {

			String msgType = getMessageAttribute(message, "msg_type", "");
			String sender = getMessageAttribute(message, "sender", null);
			chat.isReceive = message.direct == EMMessage.Direct.SEND ? false : true;
			chat.messageId = message.getMsgId();
			// If the msg_type attribute is missing, the type falls back to "image" for image
			// bodies, "audio" for voice bodies and "text" for everything else.
			if (TextUtils.isEmpty(msgType)) {
				if (message.getType() == EMMessage.Type.IMAGE) {
					msgType = "image";
				} else if (message.getType() == EMMessage.Type.VOICE) {
					msgType = "audio";
				} else {
					msgType = "text";
				}
			}
			chat.type = msgType;
			chat.time = message.getMsgTime();
			// State codes match setMessageState: 2 failed, 1 sent, 3 for any other status.
			if (message.status == EMMessage.Status.FAIL) {
				chat.messageState = 2;// 失败
			} else if (message.status == EMMessage.Status.SUCCESS) {
				chat.messageState = 1;// 成功
			} else {
				chat.messageState = 3;// 进度中
			}

			if (!TextUtils.isEmpty(sender)) {
				JSONObject senderObject = new JSONObject(sender);
				chat.nickName = senderObject.optString("name", "");
				chat.headUrl = senderObject.optString("head", "");
				chat.userId = senderObject.optString("id", "");
				chat.sex = senderObject.optString("sex", "");
			}

			// Without a sender id in the attributes, the SDK's from field is used.
			if (TextUtils.isEmpty(chat.userId)) {
				chat.userId = message.getFrom();
			}
			// 客服发来的消息使用客服的头像标记和昵称
			if (TextUtils.equals(message.getFrom(), PrefHelper.getString2(mContext, "prefs_helper_id", PrefHelper.getString2(mContext, "Kefu_id", "")))) {
				// Messages from the stored helper id get a fixed head marker and the stored helper
				// name instead of the sender attributes.
				chat.headUrl = "KEFU";
				chat.nickName = PrefHelper.getString2(mContext, "prefs_helper_name", PrefHelper.getString2(mContext, "Kefu_name", ""));
			}

			// Only text from the chat partner is converted from desktop emoji codes; the user's
			// own text is kept as typed.
			if ("text".equals(msgType)) {
				TextMessageBody textMessageBody = (TextMessageBody) message.getBody();
				if (TextUtils.equals(chat.userId, mFriendOrRoomId)) {
					// 把pc端返回的表情转换成本地拥有的
					chat.content = replacePcEmo(textMessageBody.getMessage());
				} else {
					chat.content = textMessageBody.getMessage();
				}
			} else if ("image".equals(msgType)) {
				ImageMessageBody imageMessageBody = (ImageMessageBody) message.getBody();
				if (imageMessageBody != null) {
					chat.imageUrl = imageMessageBody.getThumbnailUrl();
					chat.imagePath = imageMessageBody.getLocalUrl();
				}
			} else if ("audio".equals(msgType)) {

				VoiceMessageBody voiceMessageBody = (VoiceMessageBody) message.getBody();
				if (voiceMessageBody != null) {
					chat.voiceUrl = voiceMessageBody.getRemoteUrl();
					chat.voicePath = voiceMessageBody.getLocalUrl();
				}
				chat.length = voiceMessageBody.getLength();
			} else if ("web".equals(msgType) || "article".equals(msgType)) {
				// Web and article messages use a JSON content attribute for id, title, link, image
				// and content; with empty content the body text is shown and a default title is
				// chosen by type.
				TextMessageBody textMessageBody = (TextMessageBody) message.getBody();
				chat.content = textMessageBody.getMessage();
				String content = getMessageAttribute(message, "content", null);
				if (!TextUtils.isEmpty(content)) {
					JSONObject contentObject = new JSONObject(content);
					chat.subjectId = contentObject.optString("id", "");
					chat.subjectTitle = contentObject.optString("title", "");
					chat.linkUrl = contentObject.optString("url", "");
					chat.imageUrl = contentObject.optString("image", "");
					chat.content = contentObject.optString("content", "");
					if (TextUtils.isEmpty(chat.content)) {
						chat.content = textMessageBody.getMessage();
						chat.subjectTitle = TextUtils.equals("article", chat.type) ? "涨知识" : "推荐帖子";
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return chat;
	}

	/**
	 * 表情符号转化
	 * 
	 * @param code
	 * @return
	 */
	private String replacePcEmo(String code) {
		// Finds each bracketed token and swaps it for the phone emoji from EMO; String.replace
		// changes every copy of that token at once.
		String str = new String(code);
		Pattern p = Pattern.compile("\\[[^\\]]+\\]", 2);
		Matcher m = p.matcher(code);
		int position = 0;
		while (m.find()) {
			String s = m.group();
			// After each replacement the matcher restarts on the original text, so matches that
			// start before the last position are skipped: for "[a][b]", after "[a]" position is 3,
			// so the second pass skips "[a]" and handles "[b]".
			if (m.start() < position) {
				continue;
			}
			String str2 = (String) EMO.get(s);
			if (!TextUtils.isEmpty(str2)) {
				str = str.replace(s, str2);
			}
			position = m.start() + s.length();
			// Stops once the last token reaches the end of the text.
			if (position >= code.length()) {
				break;
			}
			m = p.matcher(code);
		}
		return str;
	}

	public void checkDate() {
		// Sends the daily greeting unless the last message in the conversation was on today's
		// date; an empty conversation keeps the placeholder date and so gets the greeting.
		SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (mConversation == null && !TextUtils.isEmpty(mFriendOrRoomId)) {
			mConversation = EMChatManager.getInstance().getConversation(mFriendOrRoomId);
		}

		String date = "0000-00-00";
		EMMessage lastMessage = mConversation.getLastMessage();
		if (lastMessage != null) {
			long msgTime = lastMessage.getMsgTime();
			date = dfs.format(Long.valueOf(msgTime));
		}

		if (CommonUtils.isSameDay(date, CommonUtils.getCurrentDateTime()) && !TextUtils.isEmpty(date)) {
			return;
		}

		String text = "您好，小糖很高兴为您服务！[微笑]";
		sendHello(text);
	}

	private void sendHello(String text) {
		// The greeting is built as a send message but its direction is forced to RECEIVE, so it is
		// shown as coming from the helper. Its receipt is the current user (UserManager.getUserId()).
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.Chat);
		message.direct = EMMessage.Direct.RECEIVE;
		message.addBody(new TextMessageBody(text));
		message.setReceipt(UserManager.getUserId());// 消息接收方，单聊为单个username

		message.setAttribute("msg_type", "text");
		addHelloMessageAttribute(message);


		TangMessage m = new TangMessage();
		m.setText(text);
		m.setMsg_type("text");

		// The greeting goes into the conversation and list only; a callback entry is registered
		// under its id.
		addHelloMessage(message, text);
		MyEMCallBack callBack = new MyEMCallBack();
		if (sCallBacks != null) {
			sCallBacks.put(message.getMsgId(), callBack);
		}
	}

	final boolean sendMessage(String msgType, String text, String thumbPath, int length) {
		// 第一次聊天的统计
		if (PrefHelper.getBoolean2(mContext, "prefs_firsttime_chat", true)) {
			Map params = new HashMap();
			params.put("user_session_key", UserManager.getToken());
			params.put("id", "45");
			TangApi.sendRequest(mContext, "https://api.service.example/im/api/v1/tasks/execute_task.json", params,
				mFirstChatListener, false);
			// The flag is cleared right after the request is queued, so the first-chat request
			// goes out once per install whatever its response.
			PrefHelper.putBoolean2(mContext, "prefs_firsttime_chat", false);
		}

		// Unknown types send nothing, but the delayed refresh below still runs and the method
		// still returns true.
		if ("text".equals(msgType)) {
			sendText(text);
		} else if ("image".equals(msgType)) {
			sendImage(thumbPath);
		} else if ("audio".equals(msgType)) {
			sendVoice(thumbPath, length);
		}

		// The 700 ms delay gives the new row time to reach the adapter before scrolling to the
		// end.
		mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_REFRESH_TO_END, 700);
		return true;
	}

	private void sendText(String text) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.Chat);
		message.addBody(new TextMessageBody(text));
		message.setReceipt(mFriendOrRoomId); // 消息接收方，单聊为单个username

		message.setAttribute("msg_type", "text");
		addMessageAttribute(message);

		TangMessage m = new TangMessage();
		m.setText(text);
		m.setMsg_type("text");


		addMessage(message, text);
		// The callback is registered before sending so a fast result can still find its message id
		// in sCallBacks.
		MyEMCallBack callBack = new MyEMCallBack();
		if (sCallBacks != null) {
			sCallBacks.put(message.getMsgId(), callBack);
		}
		EMChatManager.getInstance().sendMessage(message, callBack);
	}

	private void sendImage(String thumbPath) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		// Image and voice choose group chat when mChatSingle is false; text is always sent as a
		// single chat.
		message.setChatType(mChatSingle ? EMMessage.ChatType.Chat : EMMessage.ChatType.GroupChat);
		message.addBody(new ImageMessageBody(new File(thumbPath)));
		message.setReceipt(mFriendOrRoomId); // 消息接收方，单聊为单个username

		message.setAttribute("msg_type", "image");
		addMessageAttribute(message);

		TangMessage m = new TangMessage();
		m.setMsg_type("image");


		addMessage(message, "[图片]");
		MyEMCallBack callBack = new MyEMCallBack();
		if (sCallBacks != null) {
			sCallBacks.put(message.getMsgId(), callBack);
		}
		EMChatManager.getInstance().sendMessage(message, callBack);
	}

	private void sendVoice(String filePath, int length) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
		message.setChatType(mChatSingle ? EMMessage.ChatType.Chat : EMMessage.ChatType.GroupChat);
		message.addBody(new VoiceMessageBody(new File(filePath), length));
		message.setReceipt(mFriendOrRoomId); // 消息接收方，单聊为单个username


		message.setAttribute("msg_type", "audio");
		addMessageAttribute(message);

		TangMessage m = new TangMessage();
		m.setLength(String.valueOf(length));
		m.setMsg_type("audio");
		addMessage(message, "[语音]");
		// 对象的发送
		MyEMCallBack callBack = new MyEMCallBack();
		if (sCallBacks != null) {
			sCallBacks.put(message.getMsgId(), callBack);
		}
		EMChatManager.getInstance().sendMessage(message, callBack);
	}

	final void requestHelper() {
		// Shows the loading view; onUrlGetKefuSuccessListener hides it when the answer arrives.
		startProgressDialog();

		Map extraParams = new HashMap();
		extraParams.put("platform", String.valueOf("2"));
		TangApi.sendJsonRequest(mContext, "https://api.service.example/im/api/v1/users/query_kefu_id.json", extraParams,
			onUrlGetKefuSuccessListener);
	}

	static final class setBackGround extends AsyncTask<Void, Void, Drawable> {
		/**
		 * Holds the fragment weakly so a slow download does not keep a destroyed fragment alive.
		 */
		private final WeakReference mFragmentRef;

		public setBackGround(HundredAskFragment fragment) {
			mFragmentRef = new WeakReference(fragment);
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			if (mFragmentRef == null) {
				return null;
			}

			Drawable result = null;
			if (mFragmentRef != null && mFragmentRef.get() != null) {
				try {
					String url = UserManager.getBgImage();
					String fileName = CommonUtils.extractHeadIconName(url);

					String filePath = AppConfig.picDir + fileName;
					File file = new File(filePath);
					if (!file.exists()) {
						if (HttpUtils.downloadFile(((HundredAskFragment) mFragmentRef.get()).mContext, url, filePath)) {
							HttpUtils.downloadFile(((HundredAskFragment) mFragmentRef.get()).mContext, url, filePath);
						}
					} else {
						HttpUtils.downloadFile(((HundredAskFragment) mFragmentRef.get()).mContext, url, filePath);
					}

					ImageCache imageCache = TangApp.instance.getImageCache();
					// The decoded background is cached by file path, so later resumes reuse it
					// from memory.
					BitmapDrawable drawable = imageCache.getBitmapFromMemCache(filePath);
					if (drawable != null) {
						result = drawable;
					} else {
						Resources res = ((HundredAskFragment) mFragmentRef.get()).getResources();
						DisplayMetrics metrics = res.getDisplayMetrics();

						// Decodes at most screen size to bound memory use for large backgrounds.
						Bitmap bmp = BitmapDecoder.decodeSampled(filePath, metrics.widthPixels, metrics.heightPixels,
							imageCache, false);
						if (bmp != null && !bmp.isRecycled()) {
							imageCache.addBitmapToCache(filePath, bmp, res);
							drawable = new BitmapDrawable(res, bmp);
							result = drawable;
						}
					}
				} catch (Throwable e) {
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// A cancelled task or a collected fragment leaves the current background untouched.
			if (isCancelled()) {
				return;
			}

			if (mFragmentRef.get() == null) {
				return;
			}

			// A null static view is ignored, since another instance may have cleared it.
			try {
				sBackGround.setImageDrawable(result);
			} catch (NullPointerException e) {

			}
		}

	}

	private void startProgressDialog() {
		// Looked up on each call so the progress view is bound before use.
		mEmptyVieCandy = (EmptyView) view.findViewById(R.id.empaa);
		mEmptyVieCandy.setVisibility(View.VISIBLE);
	}

	final void stopProgressDialog() {
		if (mEmptyVieCandy != null) {
			mEmptyVieCandy.setVisibility(View.GONE);
		}
	}

	final void rightImageViewShow() {
		// Picks the right-hand button from the draft and panel state, matching the text watcher.
		if (!TextUtils.isEmpty(inputBoxEt.getText().toString().trim())) {
			mSoftBoard.setVisibility(View.GONE);
			mAddImg.setVisibility(View.GONE);
			mSend.setVisibility(View.VISIBLE);
		} else {
			if (isEmoShowing) {
				mSoftBoard.setVisibility(View.VISIBLE);
				mAddImg.setVisibility(View.GONE);
				mSend.setVisibility(View.GONE);
			} else {
				mSoftBoard.setVisibility(View.GONE);
				mAddImg.setVisibility(View.VISIBLE);
				mSend.setVisibility(View.GONE);
			}
		}

	}

	@Override
	// 滚动监听
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Loads older messages whenever the first row is visible and no load is running; it is
		// driven from the RecyclerView listener with a null view.
		if ((firstVisibleItem == 0) && !mLoading) {
			startLoadMore();
		}

	}

	private void startLoadMore() {
		// Loads up to 20 messages older than the conversation's first message and inserts them at
		// the top of mData in order; the flag blocks a nested call during the load.
		mLoading = true;
		List<EMMessage> collection;

		try {
			// Uses the oldest message id as the anchor, so an empty conversation throws here and
			// the error is only logged.
			String msgId = mConversation.getMessage(0).getMsgId();
			if (mChatSingle) {
				collection = mConversation.loadMoreMsgFromDB(msgId, 20);
			} else {
				collection = mConversation.loadMoreGroupMsgFromDB(msgId, 20);
			}
			if (collection != null && collection.size() > 0) {
				for (int i = 0; i < collection.size(); i++) {
					EMMessage msg = mConversation.getMessage(i);
					Chat chat = parseMessage(msg);
					mData.add(i, chat);
				}
				mListView.getAdapter().notifyDataSetChanged();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		mLoading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	@Override
	protected void clickRightButton(View v) {
		initP2PPopview(v);
	}

	// 获取关系
	private void getRelationShip() {
		Map params = new HashMap();
		params.put("user_session_key", UserManager.getToken());
		params.put("user_id", mFriendOrRoomId);
		TangApi.sendJsonRequest(mContext, "https://api.service.example/im/api/v1/friends/user_relation.json", params,
			new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					if (isSuccess(response)) {
						JSONObject data = response.optJSONObject("data");
						if (data != null) {
							relation = data.optString("relation");
						}
					}
				}

			});
	}

	/**
	 * Returns true only for an "OK" status; code "4014" clears the shared caches and sends the
	 * user to the login chooser, any other failure shows the server message.
	 */
	public boolean isSuccess(JSONObject response) {
		JSONObject result = response.optJSONObject("result");
		if ("OK".equalsIgnoreCase(result.optString("status"))) {
			return true;
		}

		String message = result.optString("message");
		String code = result.optString("code");
		if (code.equals("4014")) {
			CommonUtils.stringList.clear();
			CommonUtils.mapList.clear();
			Intent intent = new Intent(mContext, LoginMethodChooseActivity.class);
			intent.putExtra("show_dialog", true);
			startActivity(intent);
			mContext.finish();
		} else {
			ToastUtils.show(mContext, message);
		}

		return false;
	}

	@Override
	public void resend(String msgId) {
		// 重发机制
		if (!TextUtils.isEmpty(msgId)) {
			// Marks the row as in progress (3) and refreshes after 100 ms before resending the
			// stored message with a new callback.
			mAdapter.updateMessageState(msgId, (byte) 3);
			if (mHandler != null) {
				mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_REFRESH, 100);
			}

			// A message id missing from the conversation leaves the row in the in-progress state
			// and sends nothing.
			EMMessage msg = mConversation.getMessage(msgId);
			MyEMCallBack callBack = new MyEMCallBack();
			if (msg != null) {
				if (sCallBacks != null) {
					sCallBacks.put(msg.getMsgId(), callBack);
				}
				EMChatManager.getInstance().sendMessage(msg, callBack);
			}
		}
	}

}
