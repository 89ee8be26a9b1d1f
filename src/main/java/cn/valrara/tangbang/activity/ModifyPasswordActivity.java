/*
 * Lets the user change their password. Two watched fields keep the toolbar save item disabled
 * until both are non-empty. Pressing it compares the current-password entry with the password
 * stored in preferences, then checks the new one is 6 to 20 alphanumeric characters, and only then
 * calls TangApi.modifyPassword. On success the stored password is blanked and the login screen
 * replaces this one. The save item is cached in menuItem by getRightButtonText, and the text
 * watchers rely on that having run before they fire.
 */
package cn.valrara.tangbang.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.CustomDialog;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.Map;

import org.json.JSONObject;

/**
 * Handles the toolbar save button, the enable state of that button, and the back image click.
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Field for the current password as typed; both fields are trimmed before every comparison or
     * API call.
     */
    private EditText mCurPassword;
    private EditText mNewPassword;

    @Override
    protected void clickRightButton() {
        super.clickRightButton();
        // Both sides are compared after trimming the entry, so " abc123 " matches a stored
        // "abc123"; with no stored value the default "" only matches an entry that is blank after
        // trimming.
        if(!mCurPassword.getText().toString().trim().equals(PrefHelper.getString2(this,"prefs_password",""))){
            // The dialog only dismisses itself and leaves both fields as typed, so the user can
            // correct the entry and press save again.
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setMessage("当前密码不正确，请重新输入");
            builder.setTitle("提示");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }else {
            String password = mNewPassword.getText().toString().trim();
            // Length bounds are inclusive: "abc12" (5) fails, "abc123" (6) passes if
            // isAlphanumeric accepts it, and 21 characters fail.
            if(password.length() >= 6 && password.length() <= 20 && CommonUtils.isAlphanumeric(password)){
                // Sends the trimmed current and new passwords; the listener reacts only to a
                // response that TangApi.checkResult accepts.
                TangApi.modifyPassword(this, mCurPassword.getText().toString().trim(), password, new ApiResponseListener() {
                    @Override
                    public void onResponse(JSONObject response, Map<String, String> headers) {
                        if (TangApi.checkResult(response)) {
                            ToastUtils.show(ModifyPasswordActivity.this,R.string.modify_success);
                            // The stored password is cleared before the login screen opens, and
                            // finish() removes this screen so Back does not return to it.
                            PrefHelper.putString2(ModifyPasswordActivity.this, "prefs_password", "");
                            Intent intent = new Intent(ModifyPasswordActivity.this, LoginNewActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onFail(String type) {

                    }
                });
            }else{
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setMessage("请输入6-20位数字或字母组成的新密码");
                builder.setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_modify_password;
    }

    @Override
    protected CharSequence getRightButtonText() {
        // Takes the menu's second item as the save button and starts it disabled; the watchers in
        // setupView toggle this same cached reference.
        menuItem = mToolbar.getMenu().getItem(1);
        menuItem.setEnabled(false);
        return "保存";
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void setupView() {
        mCurPassword = (EditText) findViewById(R.id.cur_password_edittext);
        mNewPassword = (EditText) findViewById(R.id.new_password_edittext);

        mCurPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // charSequence is this field's new text and the other field is read directly, so
                // save is enabled only while both are non-empty; a field holding only spaces
                // counts as non-empty here even though clickRightButton trims it.
                if(!TextUtils.isEmpty(charSequence.toString())&&!TextUtils.isEmpty(mNewPassword.getText().toString())){
                    menuItem.setEnabled(true);
                }else{
                    menuItem.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Mirror of the current-password watcher, with the roles of the two fields
                // swapped.
                if(!TextUtils.isEmpty(charSequence.toString())&&!TextUtils.isEmpty(mCurPassword.getText().toString())){
                    menuItem.setEnabled(true);
                }else{
                    menuItem.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Only the left toolbar image is handled here; it closes the screen without saving.
        switch (v.getId()) {
            case R.id.action_image_left:
                finish();
                break;
        }
    }

    /**
     * Save item shared between getRightButtonText, which assigns it, and the two text watchers,
     * which enable or disable it.
     */
    private MenuItem menuItem;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
