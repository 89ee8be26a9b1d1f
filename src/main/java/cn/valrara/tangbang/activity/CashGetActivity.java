/*
 * Redeems a voucher code. A tap on the cash_button reads the trimmed input, and a non-empty code
 * is posted with the user's session key. On an accepted response the screen shows a toast, sets
 * result 1 and finishes, which lets CashCouponListActivity pass the result on to its fragment.
 */
package cn.valrara.tangbang.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 兑换代金券页面
 */
public class CashGetActivity extends BaseActivity {
    private EditText mEditText;

    /**
     * onFail shows the error text; onResponse returns silently when TangApi.checkResult rejects
     * the body.
     */
    protected ApiResponseListener mApiResponseListener = new ApiResponseListener() {
        @Override
        public void onFail(String strErrorInfo) {
            ToastUtils.show(CashGetActivity.this, "兑换失败:" + strErrorInfo);
        }

        @Override
        public void onResponse(JSONObject jsonData, Map<String, String> header) {
            if (!TangApi.checkResult(jsonData)) return;
            ToastUtils.show(CashGetActivity.this, "您的代金券兑换成功");
            // Result code 1 tells the caller the redemption succeeded.
            setResult(1);
            finish();
        }
    };

    @Override
    public int getLayoutResource() {
        return R.layout.activity_cash_get_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onClick(View v) {
        if (mEditText != null) {
            String url = "https://api.example/im/api/v1/vouchers/get_voucher.json";
            // Empty or whitespace-only input stops here with a toast, and no request is sent.
            String cdkey = mEditText.getText().toString().toString().trim();
            if (TextUtils.isEmpty(cdkey)) {
                ToastUtils.show(this, "请输入邀请码");
                return;
            }
            Map<String, String> params = new HashMap<>();
            params.put("user_session_key", UserManager.getUserToken());
            params.put("cdkey", cdkey);
            TangApi.sendRequest(this, url, params, mApiResponseListener, true);
        }
    }

    @Override
    protected void setupView() {
        mEditText = (EditText) findViewById(R.id.cash_input);
        // onClick does not check the view id and relies on this button being the only view that
        // routes clicks to it.
        findViewById(R.id.cash_button).setOnClickListener(this);
    }
}
