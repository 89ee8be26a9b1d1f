/*
 * Fetches a pushed alarm by the "id" extra and shows the sender's avatar, name, content and
 * description, plus a toolbar menu item that switches the alarm on or off. Network responses fill
 * the shared mInfo and post message 0 to mHandler. That message renders the fields and then posts
 * message 1, which sets the menu item's title from the status. Toggle responses update
 * mInfo.status and post message 1 again, so the item always reflects the last status the server
 * confirmed.
 */
package cn.valrara.tangbang.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.Map;

import org.json.JSONObject;

public class AlertAlarmDetailActivity extends BaseActivity {

    private ImageView mSenderIcon;
    private TextView mName;
    private TextView mContent;
    private TextView mAttention;
    private Info mInfo;
    /**
     * Both message kinds read mInfo, so they are only posted after a response has filled it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

                // A gender value that CommonUtils.toInt turns into 1 picks the male default head;
                // any other value picks the female one. The default head stays as the Glide
                // placeholder while the real avatar loads.
                int defaultImg = CommonUtils.toInt(mInfo.sex) == 1 ? R.drawable.user_default_head_man : R.drawable.user_default_head_woman;
                mSenderIcon.setImageResource(defaultImg);
                // optString turns a JSON null into the text "null", so that text is treated like a
                // missing URL and the default head stays.
                if (!TextUtils.isEmpty(mInfo.url) && !mInfo.url.equals("null")) {
                    Glide.with(TangApp.instance).load(mInfo.url).placeholder(defaultImg).into(mSenderIcon);
                }
                mName.setText(mInfo.name);
                mContent.setText(mInfo.content);
                mAttention.setText(mInfo.attention);
                // Chained here so the menu item is revealed only once the data has arrived.
                mHandler.sendEmptyMessage(1);

            } else if (msg.what == 1) {
                // Expects the toolbar menu to already hold at least two items; the second one
                // becomes the text-only alarm switch.
                MenuItem switchMenu = mToolbar.getMenu().getItem(1);
                switchMenu.setVisible(true);
                switchMenu.setIcon(null);
                // Status 1 offers the ignore action; any other status, including 0 when the field
                // was absent, offers to reopen.
                if (mInfo.status == 1) {
                    switchMenu.setTitle(R.string.ignore_alert);
                } else {
                    switchMenu.setTitle(R.string.open_alert);
                }
            }
        }
    };

    private String mId;
    private String mUser_id;

    @Override
    protected void setupView() {
        mSenderIcon = (ImageView) findViewById(R.id.sender_icon);
        mName = (TextView) findViewById(R.id.name);
        mContent = (TextView) findViewById(R.id.content);
        mAttention = (TextView) findViewById(R.id.attention);

        mInfo = new Info();
        String id = getIntent().getStringExtra("id");
        getIntent().getStringExtra("friend_id");
        // Without an id nothing is fetched, so the fields stay empty and the switch item is never
        // made visible.
        if (id != null) {
            getPushMessage(id);
        }
    }

    private void getPushMessage(String messageId) {
        TangApi.getPushAlarmInfo(this, messageId, new ApiResponseListener() {
            @Override
            public void onFail(String e) {

            }

            @Override
            public void onResponse(JSONObject data, Map<String, String> headers) {
                // mInfo is only written after checkResult passes, and failures in onFail leave the
                // screen as it was.
                if (TangApi.checkResult(data)) {
                    JSONObject baseJson = data.optJSONObject("data");
                    // The response is expected to carry both a "data" object and a nested "sender"
                    // object, since their fields are read without null checks.
                    JSONObject senderJson = baseJson.optJSONObject("sender");
                    mInfo.id = baseJson.optString("alarm_id");
                    mInfo.content = baseJson.optString("content");
                    mInfo.url = senderJson.optString("head_icon");
                    mInfo.name = senderJson.optString("nick_name");
                    mInfo.attention = baseJson.optString("description");
                    mInfo.status = baseJson.optInt("status");
                    mInfo.sex = senderJson.optString("gender");
                    mHandler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    protected void clickRightButton() {
        super.clickRightButton();
        // Status 1 sends "2" and, once confirmed, stores 2; any other status sends "1" and stores
        // 1. The local status changes only inside the success callback, so a failed request leaves
        // the title unchanged.
        if (mInfo.status == 1) {
            TangApi.switchAlarm(this, "2", mInfo.id + "", new ApiResponseListener() {
                @Override
                public void onFail(String e) {

                }

                @Override
                public void onResponse(JSONObject data, Map<String, String> headers) {
                    if (TangApi.checkResult(data)) {
                        ToastUtils.show2(AlertAlarmDetailActivity.this, "屏蔽成功");
                        mInfo.status = 2;
                        mHandler.sendEmptyMessage(1);
                    }
                }
            });
        } else {

            TangApi.switchAlarm(this, "1", mInfo.id + "", new ApiResponseListener() {
                @Override
                public void onFail(String e) {

                }

                @Override
                public void onResponse(JSONObject data, Map<String, String> headers) {
                    if (TangApi.checkResult(data)) {
                        ToastUtils.show2(AlertAlarmDetailActivity.this, "取消屏蔽成功");
                        mInfo.status = 1;
                        mHandler.sendEmptyMessage(1);
                    }
                }
            });

        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_alarm_alert_detail;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    /**
     * Holds the last loaded alarm. After a response the string fields come from optString and are
     * never null, and status comes from optInt, which is 0 when the field is absent.
     */
    class Info {
        String id;
        String url;
        String content;
        String name;
        String attention;
        String sex;
        int status;
    }
}
