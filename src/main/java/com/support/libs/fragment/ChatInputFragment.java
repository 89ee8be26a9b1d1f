/*
 * A chat input bar that switches between text, voice, emoji and image input, plus an edit mode
 * with cancel, delete and select-all controls. InputPanelHelper, built in setupViews, routes the
 * mode buttons to onButtonClick, while onClick handles commit and the edit controls. Results go
 * out through SendListener (text, image paths, audio) and EditActionListener (edit actions).
 * setAnchorView and setEmoEnabled are read while views are set up, so they take full effect only
 * if called before that; emoEnabled is also checked on each later mode switch.
 */
package com.support.libs.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.support.libs.R;
import com.support.libs.activity.MultiImageSelectorActivity;
import com.support.libs.config.StoragePaths;
import com.support.libs.model.ItemInfo;
import com.support.libs.utils.EmoUtils;
import com.support.libs.utils.InputPanelHelper;
import com.support.libs.widgets.AudioRecordButton;

import java.io.File;
import java.util.ArrayList;

public class ChatInputFragment extends BaseFragment implements EmoFragment.EmoCallback, InputPanelHelper.OnButtonClickListener, AudioRecordButton.AudioFinishListener {

    private static final int IMAGE_PICK_CODE = 200;

    private View voiceInputButton;
    private View keyboardInputButton;
    private AudioRecordButton audioRecordButton;
    private CheckBox selectAllCheckBox;
    private EditText editText;
    private View emoInputButton;
    private View keyboardInputLayout;
    private EmoFragment emoFragment;
    private View fragmentContainer;
    private RelativeLayout editLayout;
    private View commitButton;
    private View imageInputButton;

    private View anchorView;
    private EditActionListener editActionListener;
    private SendListener sendListener;
    private Boolean emoEnabled = true;

    private InputPanelHelper inputHelper;

    /**
     * Callbacks for the edit layout shown by showEditLayout; all are skipped when no listener is
     * set.
     */
    public interface EditActionListener {
        void cancelEdit();

        void selectAll(boolean select);

        void delete();
    }


    /**
     * Receives the finished messages; each send is dropped when no listener is set.
     */
    public interface SendListener {
        void sendText(String text);

        void sendImage(ArrayList<String> pathList);

        void sendAudio(String filePath, float duration);
    }

    /**
     * Supplies the layout resource under the "layoutResId" argument key.
     */
    public static ChatInputFragment newInstance() {
        ChatInputFragment chatInputFragment = new ChatInputFragment();
        Bundle args = new Bundle(1);
        args.putInt("layoutResId", R.layout.fragment_chat_input_layout);
        chatInputFragment.setArguments(args);

        return chatInputFragment;
    }

    /**
     * Any failure while hiding the soft keyboard is ignored.
     */
    private void hideKeyboard() {
        if (editText != null) {
            try {
                InputMethodManager manager = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onAudioFinish(float seconds, String filePath) {
        if (sendListener != null) {
            sendListener.sendAudio(filePath, seconds);
        }
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setEditActionListener(EditActionListener listener) {
        editActionListener = listener;
    }

    public void setSendListener(SendListener listener) {
        sendListener = listener;
    }

    public void setEmoEnabled(boolean emoEnabled) {
        this.emoEnabled = emoEnabled;
    }

    /**
     * Returns true when the input helper consumes a back press. Otherwise it starts a background
     * thread that deletes every file whose name contains ".jpg" in the picture directory, and
     * returns false.
     */
    public boolean checkImageStorage() {
        boolean result = false;
        if(inputHelper.interceptBackPress()){
            result = true;
        } else{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File dir = new File(StoragePaths.picDir);
                        if(dir.exists()) {
                            for(File file : dir.listFiles()){
                                if(file.getName().contains(".jpg")) file.delete();
                            }
                        }
                    } catch(Exception e){

                    }
                }
            }).start();
            result = false;
        }

        return result;
    }

    /**
     * Notifies the listener, then restores the default text-input layout: voice recorder hidden,
     * keyboard area, voice and image buttons shown, emoji button shown only when enabled.
     */
    public void cancelEditing() {
        if (editActionListener != null) {
            editActionListener.cancelEdit();
        }
        audioRecordButton.setVisibility(View.GONE);
        keyboardInputLayout.setVisibility(View.VISIBLE);
        emoInputButton.setVisibility(emoEnabled ? View.VISIBLE : View.GONE);
        voiceInputButton.setVisibility(View.VISIBLE);
        keyboardInputButton.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        imageInputButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every input control so only the edit actions are visible.
     */
    public void showEditLayout() {
        audioRecordButton.setVisibility(View.GONE);
        keyboardInputLayout.setVisibility(View.GONE);
        emoInputButton.setVisibility(View.GONE);
        voiceInputButton.setVisibility(View.GONE);
        keyboardInputButton.setVisibility(View.GONE);
        editLayout.setVisibility(View.VISIBLE);
        imageInputButton.setVisibility(View.GONE);
    }

    public void clearText(){
        if(editText != null){
            editText.setText("");
        }
    }

    /**
     * Hides the emoji container and the edit layout, if visible.
     */
    public void hidePanels(){
        if(fragmentContainer.getVisibility() == View.VISIBLE){
            fragmentContainer.setVisibility(View.GONE);
        }
        if(editLayout.getVisibility() == View.VISIBLE){
            editLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Expects the picker to return the chosen paths as a string list under "select_result".
        if (requestCode == IMAGE_PICK_CODE && resultCode == mContext.RESULT_OK) {
            ArrayList<String> imgs = data.getStringArrayListExtra("select_result");
            if (sendListener != null) {
                sendListener.sendImage(imgs);
            }
        }
    }

    @Override
    public void onButtonClick(View v, int pos) {
        int id = v.getId();
        // Switching to keyboard input shows the commit button when there is text, otherwise the
        // image button, matching the text watcher in setupViews.
        if (R.id.keyboard_input == id) {
            hidePanels();
            audioRecordButton.setVisibility(View.GONE);
            keyboardInputLayout.setVisibility(View.VISIBLE);
            emoInputButton.setVisibility(emoEnabled ? View.VISIBLE : View.GONE);
            voiceInputButton.setVisibility(View.VISIBLE);
            keyboardInputButton.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
            if(editText.getText().length() > 0) {
                commitButton.setVisibility(View.VISIBLE);
                imageInputButton.setVisibility(View.GONE);
            }
            else {
                imageInputButton.setVisibility(View.VISIBLE);
                commitButton.setVisibility(View.GONE);
            }
        } else if (R.id.voice_input == id) {
            inputHelper.hideInputs();
            audioRecordButton.setVisibility(View.VISIBLE);
            keyboardInputLayout.setVisibility(View.GONE);
            emoInputButton.setVisibility(View.GONE);
            voiceInputButton.setVisibility(View.GONE);
            keyboardInputButton.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
            commitButton.setVisibility(View.GONE);
            imageInputButton.setVisibility(View.VISIBLE);
        } else if (R.id.emo_input == id) {
            // The emoji fragment is created and added to the child container only on the first
            // tap; later taps just show the container again.
            if (emoFragment == null) {
                emoFragment = EmoFragment.newInstance(pos);
                FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.fragment_container, emoFragment);
                emoFragment.setListener(this);
                fragmentTransaction.show(emoFragment);
                fragmentTransaction.commit();
            }
            fragmentContainer.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.GONE);
        } else if(R.id.image_input == id) {
            // Input panels are closed before the image picker opens; its result comes back with
            // IMAGE_PICK_CODE.
            inputHelper.hideInputs();
            Intent intent = new Intent(mContext, MultiImageSelectorActivity.class);
            mContext.startActivityForResult(intent, IMAGE_PICK_CODE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.input_commit == id) {
            if (sendListener != null) {
                // Text is trimmed before sending, and the field is cleared even when no listener
                // is set.
                sendListener.sendText(editText.getText().toString().trim());
            }
            clearText();
        } else if (R.id.cancel_btn == id) {
            cancelEditing();
        } else if (R.id.delete_btn == id) {
            if (editActionListener != null) {
                editActionListener.delete();
            }
            audioRecordButton.setVisibility(View.GONE);
            keyboardInputLayout.setVisibility(View.VISIBLE);
            emoInputButton.setVisibility(emoEnabled ? View.VISIBLE : View.GONE);
            voiceInputButton.setVisibility(View.VISIBLE);
            keyboardInputButton.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
            imageInputButton.setVisibility(View.VISIBLE);
        } else if (R.id.select_all_cb == id || R.id.select_all_btn == id) {
            // The button toggles the checkbox itself; a direct checkbox tap has already toggled
            // it, so only the listener is notified.
            if (R.id.select_all_btn == id) {
                selectAllCheckBox.setChecked(!selectAllCheckBox.isChecked());
            }
            if (editActionListener != null) {
                editActionListener.selectAll(selectAllCheckBox.isChecked());
            }
        }
    }

    /**
     * Deletes the character before the cursor, or a whole bracketed emoji token when that
     * character is "]" and the "[" lies under 6 characters back: with "[ab]" ending at cursor 10,
     * start is 6 and 10 - 6 = 4, so 6 to 10 is removed. A longer token, or one without "[", is
     * left unchanged; nothing happens at cursor 0.
     */
    @Override
    public void onEmoDeleted() {
        int position = editText.getSelectionStart();
        String text = editText.getText().toString();
        if (position > 0) {
            String c = text.substring(position - 1, position);
            if ("]".equals(c)) {
                int start = text.substring(0, position).lastIndexOf("[");
                if (start >= 0 && position - start < 6) {
                    editText.getText().delete(start, position);
                }
            } else {
                editText.getText().delete(position - 1, position);
            }
        }
    }

    @Override
    public void onEmoSelected(ItemInfo itemInfo) {
        // Keeps the text at most 300 characters: with a 4-character label, a length of 297 exceeds
        // 296 and the emoji is rejected, while 296 grows to exactly 300.
        if (editText.getText().length() > 300 - itemInfo.label.length()) {
            return;
        }
        SpannableString str = EmoUtils.createEmoSpan(getActivity(), itemInfo.index, itemInfo.label);
        int position = editText.getSelectionStart();
        // Inserts the emoji span at the cursor and moves the cursor past it.
        editText.getText().insert(position, str);
        editText.setSelection(position + str.length());
    }

    @Override
    public void onEmoTouch(){
    }

    @Override
    public void onPause() {
        super.onPause();
        if (editText != null) {
            // Focus is dropped while paused and touch focus is restored in onResume.
            editText.setFocusable(false);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (editText != null) {
            editText.setFocusableInTouchMode(true);
        }

        // 表情框打开时，关闭软键盘
        if(fragmentContainer != null && fragmentContainer.getVisibility() == View.VISIBLE){
            hideKeyboard();
        }
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View view) {
        editText = (EditText) view.findViewById(R.id.text_edit);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag is true when the text is non-empty, which shows the commit button and
                // hides the image button.
                boolean empty = !TextUtils.isEmpty(s);
                imageInputButton.setVisibility(empty ? View.GONE : View.VISIBLE);
                commitButton.setVisibility(empty ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        fragmentContainer = view.findViewById(R.id.fragment_container);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.delete_btn).setOnClickListener(this);
        view.findViewById(R.id.select_all_btn).setOnClickListener(this);
        selectAllCheckBox = (CheckBox) view.findViewById(R.id.select_all_cb);
        emoInputButton = view.findViewById(R.id.emo_input);
        // The emoji button starts hidden when emoji input was disabled before the views were set
        // up.
        if (!emoEnabled) {
            emoInputButton.setVisibility(View.GONE);
        }
        selectAllCheckBox.setOnClickListener(this);
        voiceInputButton = view.findViewById(R.id.voice_input);
        keyboardInputButton = view.findViewById(R.id.keyboard_input);
        keyboardInputLayout = view.findViewById(R.id.keyboard_input_layout);
        audioRecordButton = (AudioRecordButton) view.findViewById(R.id.voice_input_button);
        audioRecordButton.setAudioFinishListener(this);
        commitButton = view.findViewById(R.id.input_commit);
        commitButton.setOnClickListener(this);
        imageInputButton = view.findViewById(R.id.image_input);
        // The emoji container starts hidden and is shown only from onButtonClick.
        fragmentContainer.setVisibility(View.GONE);
        editLayout = (RelativeLayout) view.findViewById(R.id.edit_layout);
        // Built last because it binds the panel, anchor view, edit field and all four mode
        // buttons, which must already be found; anchorView is whatever setAnchorView stored
        // beforehand.
        inputHelper = InputPanelHelper.with(mContext).bindPanel(fragmentContainer).bindAnchorView(anchorView).bindEditText(editText).bindButton(voiceInputButton).bindButton(keyboardInputButton).bindButton(imageInputButton).bindButton(emoInputButton).build();
        inputHelper.setOnButtonClickListener(this);
    }
}
