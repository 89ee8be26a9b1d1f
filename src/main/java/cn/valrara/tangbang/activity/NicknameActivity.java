/*
 * Collects a nickname in one of two modes, chosen by the "modify" extra. In registration mode the
 * next button is selected only while text is present; a click on it passes phone, code, password
 * and nickname on to Regist3Activity, and the toolbar item skips the nickname step. In modify mode
 * the button is hidden and the toolbar item becomes a confirm action, enabled only while text is
 * present, which returns the nickname with result code 2. checkName guards both the next and the
 * confirm paths.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.activity.BaseActivity;

public class NicknameActivity extends BaseActivity{

    public static final int RESULT_CODE = 9;

    private EditText mEtNickName;
    private Button mRegisterNext;
    private MenuItem menuItem;
    private String mPhone;
    private String mCode;
    private String mPassword;
    private String mNickName;
    private boolean mIsModify;


    @Override
    public int getLayoutResource() {
        return R.layout.activity_setting_head;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void setupView() {
        mPhone = getIntent().getStringExtra("phone");
        mCode = getIntent().getStringExtra("code");
        mPassword = getIntent().getStringExtra("password");
        mNickName = getIntent().getStringExtra("nickname");
        // Defaults to false, so registration mode applies unless the caller sets the extra.
        mIsModify = getIntent().getBooleanExtra("modify",false);

        mToolbar.setTitle("");

        mEtNickName = (EditText) findViewById(R.id.et_nickname);
        mRegisterNext = (Button) findViewById(R.id.button_next);
        mRegisterNext.setOnClickListener(this);
        mEtNickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In modify mode the confirm item follows whether the field is empty; in
                // registration mode the next button's selected state does.
                if (mIsModify) {
                    if (!TextUtils.isEmpty(s.toString()) && menuItem != null)
                        menuItem.setEnabled(true);
                    else
                        menuItem.setEnabled(false);
                } else
                    checkValues(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mCenterTitleView.setText("昵称");

        if (mIsModify) {
            mRegisterNext.setVisibility(View.GONE);
            mEtNickName.setHint("昵称");
        }
    }

    @Override
    public void onClick(View v) {
        // The selected state serves as the enabled flag: clicks are ignored until checkValues has
        // marked the button for non-empty text.
        if (mRegisterNext == null || !mRegisterNext.isSelected())
            return;

        switch (v.getId()) {
            case R.id.button_next:
                // When checkName fails it has already shown a toast, and the screen stays put.
                if (checkName(mEtNickName.getText().toString())) {
                    Intent intent = new Intent();
                    intent.setClass(NicknameActivity.this, Regist3Activity.class);
                    intent.putExtra("phone", mPhone);
                    intent.putExtra("code", mCode);
                    intent.putExtra("password",mPassword);
                    intent.putExtra("nickname",mEtNickName.getText().toString());
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void setupToolBarRight() {
        if (mToolbar != null) {
            // The right-hand action is the toolbar menu item at index 1.
            menuItem = mToolbar.getMenu().getItem(1);
            menuItem.setVisible(true);
            if (mIsModify) {
                menuItem.setTitle("确定");
                menuItem.setEnabled(false);
                // The current nickname is filled in here, and the confirm item starts enabled only
                // when that nickname is non-empty.
                if (mEtNickName != null && !TextUtils.isEmpty(mNickName)) {
                    menuItem.setEnabled(true);
                    mEtNickName.setText(mNickName);
                    mEtNickName.setSelection(mEtNickName.getText().length());
                }
            } else {
                menuItem.setTitle("跳过");
            }
        }
    }

    @Override
    protected void clickRightButton() {
        super.clickRightButton();
        if (mIsModify) {
            if (checkName(mEtNickName.getText().toString())) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("nickname", mEtNickName.getText().toString());
                setResult(2, resultIntent);
                finish();
            }
        } else {
            // The skip path sends the registration extras without a nickname.
            Intent intent = new Intent();
            intent.setClass(NicknameActivity.this, Regist3Activity.class);
            intent.putExtra("phone", mPhone);
            intent.putExtra("code", mCode);
            intent.putExtra("password",mPassword);
            startActivity(intent);
        }
    }

    /**
     * An empty name passes, so only a typed name is limited. Names longer than 8 characters fail,
     * and so do names that are only whitespace. Example: "abcdefghi" (9 characters) fails, "   "
     * trims to length 0 and fails, and "" passes.
     */
    private boolean checkName(String nickName) {
        boolean check = false;

        if (!TextUtils.isEmpty(nickName)) {
            if (nickName.length() > 8) {
                ToastUtils.show2(NicknameActivity.this,R.string.at_most_8_character);
            } else if (nickName.trim().length() < 1) {
                ToastUtils.show2(NicknameActivity.this,R.string.at_least_1_character);
            } else {
                check = true;
            }
        } else {
            check = true;
        }

        return check;
    }

    /**
     * Selected marks the next button as usable; see the check in onClick.
     */
    private void checkValues(String value) {
        if (TextUtils.isEmpty(value)) {
            mRegisterNext.setSelected(false);
        } else {
            mRegisterNext.setSelected(true);
        }
    }
}
