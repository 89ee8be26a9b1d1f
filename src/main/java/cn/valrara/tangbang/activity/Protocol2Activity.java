/*
 * Collects a name and detail text after an earlier step supplied a "url" extra, then passes all
 * three plus the "from" marker to Protocol4Activity with request code 100. Two things end this
 * screen: the skip button, and result code 1000 coming back from Protocol4Activity. When the flow
 * came from "role_select", it returns result 1000 to its own caller. Otherwise it opens
 * MainActivity if no instance exists. The "doctor_finish" preference records whether the flow
 * completed.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.activity.BaseActivity;

public class Protocol2Activity extends BaseActivity {

    private EditText mNameEt;
    private EditText mContentEt;

    private Button mBtnUpload;

    private String mURL;
    /**
     * Origin marker from the starting intent. The value "role_select" makes this screen report
     * back through setResult instead of opening MainActivity.
     */
    private String mFrom;

    @Override
    public int getLayoutResource() {
        return R.layout.regist_prodocol_page2_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected CharSequence getRightButtonText() {
        return "跳过";
    }

    @Override
    protected void clickRightButton() {
        super.clickRightButton();
        // A null or any other mFrom goes to changeToMainActivity(false), which stores
        // doctor_finish as false only when no MainActivity instance exists.
        if(TextUtils.equals(mFrom,"role_select")){
            Intent intent = new Intent();
            intent.putExtra("finish",false);
            PrefHelper.putBoolean2(Protocol2Activity.this, "doctor_finish", false);
            setResult(1000, intent);
            finish();
        }else{
            changeToMainActivity(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_btn:
                String name = mNameEt.getText().toString();
                String content = mContentEt.getText().toString();
                // Both fields must be non-empty, but whitespace-only text passes, because
                // TextUtils.isEmpty checks only for null or zero length.
                if (TextUtils.isEmpty(name)) {
                    ToastUtils.show(this, "请填写姓名");
                    return;
                }
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.show(this, "请填写详细资料");
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("url", mURL);
                intent.putExtra("name", name);
                intent.putExtra("content", content);
                intent.putExtra("from", mFrom);
                intent.setClass(this, Protocol4Activity.class);
                startActivityForResult(intent, 100);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Relays Protocol4Activity's code 1000 and its data unchanged to this screen's caller, so
        // the whole chain closes together. Any other result code leaves this screen open for
        // another try.
        if (resultCode == 1000) {
            setResult(1000, data);
            finish();
        }
    }

    @Override
    protected void setupView() {
        mURL = getIntent().getStringExtra("url");
        mFrom = getIntent().getStringExtra("from");
        initView();
    }

    private void initView() {
        mNameEt = (EditText) findViewById(R.id.name_et);
        mContentEt = (EditText) findViewById(R.id.content_et);
        mBtnUpload = (Button) findViewById(R.id.upload_btn);

        mBtnUpload.setOnClickListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void changeToMainActivity(boolean isFinished) {
        // When MainActivity.sInstance is set, this method only finishes and leaves the preference
        // untouched. Otherwise FLAG_ACTIVITY_CLEAR_TOP drops any activities that sit above an
        // existing MainActivity in the task.
        if (MainActivity.sInstance == null) {
            final Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isFinished", isFinished);
            PrefHelper.putBoolean2(Protocol2Activity.this, "doctor_finish", isFinished);
            startActivity(intent);
        }

        finish();
    }
}
