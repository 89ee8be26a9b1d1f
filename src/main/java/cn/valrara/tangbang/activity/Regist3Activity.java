/*
 * Final registration step. The user picks one of five roles in a grid. The phone, SMS code,
 * password and optional nickname carried from earlier steps are then posted to the register
 * endpoint together with the chosen role. On success, the returned user ID and session key are
 * saved, UserManager reloads the user, and a second request fetches the profile. Whether that
 * request succeeds or fails, mHandler leaves the screen one second later. Choice "33" is
 * registered as "4" but then routes to Protocol1Activity with from=register instead of
 * MainActivity.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.util.DeviceUtils;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.MyGridView;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Regist3Activity extends BaseActivity {

    private Button mBtnSubmit;

    private MyGridView mRoleGrid;
    private ButtonAdapter mButtonAdapter;

    /**
     * Loaded when the class initialises, so TangApp.context must already be set by then. NAMES and
     * IMAGE_RES are indexed by the same grid position, so the roles array needs no more than five
     * entries.
     */
    private static final String[] NAMES = TangApp.context.getResources().getStringArray(R.array.roles);
    private static final int[] IMAGE_RES = {R.drawable.type1, R.drawable.type2, R.drawable.type3,R.drawable.type4,R.drawable.type5};
    /**
     * mRoleID and mPosition are changed together by the grid's click handler. Position 4 starts
     * highlighted.
     */
    private String mRoleID = "22";
    private int mPosition = 4;

    private String mPhone;
    private String mCode;
    private String mPassword;
    private String mNickName;
    /**
     * Set when a register request is sent and cleared in both listener callbacks, so a second tap
     * in between only shows a toast.
     */
    private boolean mRegistering = false;

    private ApiResponseListener mRegisterListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject result, Map<String, String> header) {
            mRegistering = false;
            // Only a result accepted by TangApi.checkResult proceeds. Otherwise the user stays on
            // this screen and can submit again.
            if (TangApi.checkResult(result)) {
                parseRegister(result);
            }
        }

        @Override
        public void onFail(String errMsg) {
            mRegistering = false;
        }
    };

    /**
     * Message 0 is the only one handled. It is posted with a one-second delay once the profile
     * request ends, and it triggers the navigation.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    changeToMainActivity();
                    break;
            }
        }
    };

    @Override
    public int getLayoutResource() {
        return R.layout.regist_page3_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                doRegister();
                break;
        }
    }

    @Override
    protected void setupView() {
        super.setupView();
        mPhone = getIntent().getStringExtra("phone");
        mCode = getIntent().getStringExtra("code");
        mPassword = getIntent().getStringExtra("password");
        mNickName = getIntent().getStringExtra("nickname");
        initView();
    }

    private void initView(){
        mRoleGrid = (MyGridView) findViewById(R.id.gv_role);
        mBtnSubmit = (Button) findViewById(R.id.btn_next);
        mBtnSubmit.setOnClickListener(this);

        mButtonAdapter = new ButtonAdapter();

        // Each case stores the server role ID and the index for that cell, then redraws the grid
        // so getView highlights the new choice. Positions map as follows: 0 to "1", 1 to "2", 2 to
        // "14", 3 to "33" and 4 to "4".
        mRoleGrid.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        mRoleID = "1";
                        mPosition = 0;
                        mButtonAdapter.notifyDataSetChanged();
                        break;
                    case 1:
                        mRoleID = "2";
                        mPosition = 1;
                        mButtonAdapter.notifyDataSetChanged();
                        break;
                    case 2:
                        mRoleID = "14";
                        mPosition = 2;
                        mButtonAdapter.notifyDataSetChanged();
                        break;
                    case 3:
                        mRoleID = "33";
                        mPosition = 3;
                        mButtonAdapter.notifyDataSetChanged();
                        break;
                    case 4:
                        mRoleID = "4";
                        mPosition = 4;
                        mButtonAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        mRoleGrid.setAdapter(mButtonAdapter);
    }

    private void doRegister() {
        if (!mRegistering) {
            mRegistering = true;
            // The password is trimmed and hashed with CommonUtils.md5 before sending, so mPassword
            // must not be null here.
            String password = CommonUtils.md5(mPassword.trim());
            Map<String, String> param = new HashMap<String, String>();
            param.put("phone", mPhone);
            param.put("password", password);
            param.put("code", mCode);
            // The nickname is optional. A null or empty value leaves the key out of the request
            // entirely.
            if (!TextUtils.isEmpty(mNickName)){
                param.put("nick_name",mNickName);
            }
            param.put("platform", "2");
            // The server receives "4" for the "33" choice, so grid positions 3 and 4 register with
            // the same role_id. mRoleID keeps "33" so that changeToMainActivity can still tell the
            // two apart.
            if (TextUtils.equals(mRoleID,"33")) {
                param.put("role_id", "4");
            }else {
                param.put("role_id", mRoleID);
            }
            param.put("device_id", DeviceUtils.getDeviceId2(Regist3Activity.this));
            TangApi.sendRequest(this, "https://api.prod.service.example/im/api/v1/users/register.json", param, mRegisterListener, true);
        } else {
            ToastUtils.show(this, "正在注册，请稍安勿躁");
        }
    }

    private void parseRegister(JSONObject result) {
        try {
            // If data, user_id or user_session_key is missing, a JSONException is thrown and only
            // printed. In that case neither the profile request nor the navigation happens.
            JSONObject data = result.getJSONObject("data");
            PrefHelper.putString2(this, "prefs_uid", data.getString("user_id"));
            PrefHelper.putString2(this, "prefs_account", mPhone);
            PrefHelper.putString2(this, "prefs_password", mPassword.trim());
            final String token = data.getString("user_session_key");
            PrefHelper.putString2(this, "prefs_user_token", token);
            UserManager.reloadCurrentUser(this);
            Map<String, String> param = new HashMap<String, String>();
            param.put("user_session_key", token);
            param.put("platform", "2");
            // The profile request reuses the new session key. Its outcome only affects whether the
            // profile data and head icon get saved.
            TangApi.sendRequest(this, "https://api.prod.service.example/im/api/v1/users/user_info.json", param, new ApiResponseListener() {
                @Override
                public void onResponse(JSONObject result, Map<String, String> header) {
                    if (TangApi.checkResult(result)) {
                        JSONObject data = result.optJSONObject("data");
                        if (data != null) {
                            UserManager.saveUserInfo(result);
                            PrefHelper.putString2(Regist3Activity.this, "prefs_head_icon", UserManager.getCurrentUser().head);
                            UserManager.completeLogin(false);
                        }
                    }
                    // Both paths clear hasProfile and schedule message 0 one second later, so the
                    // screen moves on once this request ends, whatever its result.
                    TangApp.hasProfile = false;
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }

                @Override
                public void onFail(String errMsg) {
                    TangApp.hasProfile = false;
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                }
            }, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void changeToMainActivity() {
        if (TextUtils.equals(mRoleID,"33")) {
            final Intent intent = new Intent(Regist3Activity.this, Protocol1Activity.class);
            intent.putExtra("from","register");
            startActivity(intent);
            finish();
        }else{
            // When MainActivity.sInstance is already set, only finish() runs.
            if (MainActivity.sInstance == null) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        }
    }

    private class ButtonAdapter extends BaseAdapter {

        private LayoutInflater mInflater;//视图容器

        public ButtonAdapter() {
            mInflater = LayoutInflater.from(Regist3Activity.this);
        }


        @Override
        public int getCount() {
            return NAMES.length;
        }

        @Override
        public Object getItem(int position) {
            return NAMES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh cell and does not reuse convertView, so no state from
            // another position carries over.
            convertView = mInflater.inflate(R.layout.role_select_button_item_layout, null);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.main_button_image);
            TextView tex = (TextView) convertView.findViewById(R.id.main_button_name);
            tex.setText(NAMES[position]);

            // Both branches set the same image resource. Only the ImageView's selected state and
            // the text colour mark the cell at mPosition.
            if (position == mPosition) {
                imageView.setImageResource(IMAGE_RES[position]);
                imageView.setSelected(true);
                tex.setTextColor(getResources().getColor(R.color.theme_color));
            } else {
                imageView.setSelected(false);
                imageView.setImageResource(IMAGE_RES[position]);
                tex.setTextColor(getResources().getColor(R.color.text_color_c3));
            }

            return convertView;
        }
    }
}
