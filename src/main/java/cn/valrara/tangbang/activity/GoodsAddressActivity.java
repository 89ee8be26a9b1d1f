/*
 * Collects a delivery name, phone and address for exchanging a goods item whose id, name, points,
 * image and discount come from Intent extras. setupView shows the item, attaches text watchers
 * that enable the toolbar confirm item only while all three fields are non-empty, then calls
 * requestData to fill the fields from the server. Confirming validates the trimmed fields and
 * sends the exchange request. On an "OK" status a dialog sets result 100 and finishes, and any
 * other status shows the server message and finishes without a result.
 */
package cn.valrara.tangbang.activity;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.StringUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoodsAddressActivity extends BaseActivity {

    private EditText mNameEdit;
    private EditText mPhoneEdit;
    private EditText mAddressEdit;
    private TextView mNameTextView;
    private TextView mPointTextView;

    private String mGoodsId;
    private int mGoodsPoint;
    private String mGoodsName;
    private String mImgUrl;
    private ImageView mGoodsImg;
    private MenuItem mMenuItem;
    /**
     * Read with a default of 1, so a missing extra is sent as "1.0".
     */
    private Double mDiscount;

    /**
     * Checks address, then phone, then name, and stops at the first empty one with a toast. The
     * user therefore sees at most one message per tap.
     */
    private boolean checkAddress(String Address, String phone, String name) {
        if (StringUtils.isEmpty(Address)) {
            ToastUtils.show2(this, "地址不能为空");
            return false;
        }

        if (StringUtils.isEmpty(phone)) {
            ToastUtils.show2(this, "联系方式不能为空");
            return false;
        }

        if (StringUtils.isEmpty(name)) {
            ToastUtils.show2(this, "姓名不能为空");
            return false;
        }
        return true;
    }

    protected ApiResponseListener mReceiveInfoResponseListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> mParamsMap) {
            // The status comes from result.status and is compared without case. Any other value
            // leaves the fields untouched.
            if (response != null) {
                String status = response.optJSONObject("result").optString("status");
                if ("OK".equalsIgnoreCase(status)) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        if (mAddressEdit != null) {
                            // setText fires the text watchers added in setupView, so prefilled
                            // values also update whether the confirm item is enabled.
                            mAddressEdit.setText(data.optString("receive_address"));
                        }
                        String containPerson = data.optString("contact_person");
                        // The name is written only when non-empty. The cursor is then moved to its
                        // end.
                        if (!TextUtils.isEmpty(containPerson)) {
                            if (mNameEdit != null) {
                                mNameEdit.setText(data.optString("contact_person"));
                                mNameEdit.setSelection(containPerson.length());
                            }
                        }
                        if (mPhoneEdit != null) {
                            mPhoneEdit.setText(data.optString("contact_method"));
                        }
                    }
                }
            }
        }

        @Override
        public void onFail(String reason) {

        }
    };

    /**
     * Each watcher passes the field that just changed plus the current text of the other two. The
     * text is not trimmed, so whitespace alone enables the item, and clickRightButton then trims
     * it and checkAddress rejects it.
     */
    private void checkEditText(String name, String phone, String address) {
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(address) && mMenuItem != null) {
            mMenuItem.setEnabled(true);
        }
        else if (mMenuItem != null) {
            mMenuItem.setEnabled(false);
        }
    }

    private void requestData() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("user_session_key", UserManager.getUserToken());
        TangApi.sendRequest(this, "https://api.prod.example/im/api/v1/store/list_receive_info.json", paramsMap,
                        mReceiveInfoResponseListener, true);
    }

    private ApiResponseListener mExchangeResponseListener = new ApiResponseListener() {

        @Override
        public void onResponse(JSONObject response, Map<String, String> mParamsMap) {
            if (response != null) {
                JSONObject result = response.optJSONObject("result");
                final String status = result.optString("status");
                String message = result.optString("message");

                // The goods name is read back from the request map, so the dialog names the item
                // that was actually submitted.
                final String goodsName = mParamsMap.get("name");
                if ("OK".equalsIgnoreCase(status)) {
                    DialogInterface.OnClickListener doneClick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Result code 100 is set only on success. The failure branch below
                            // finishes without setting a result.
                            setResult(100);
                            finish();
                        }
                    };
                    DialogHelper.createNoCancelDialog(GoodsAddressActivity.this, "提示", "亲，您已成功兑换了<"
                                    + goodsName + ">，请静候佳音，我们的工作人员会尽快送出您兑换的奖品。", "确定", doneClick);
                }
                else {
                    DialogInterface.OnClickListener doneClick = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    };
                    DialogHelper.createNoCancelDialog(GoodsAddressActivity.this, "提示", message, "确定", doneClick);
                }
            }
        }

        @Override
        public void onFail(String reason) {

        }
    };

    @Override
    protected CharSequence getRightButtonText() {
        // Takes the toolbar's first menu item as the confirm button. It is shown but disabled
        // until checkEditText sees all three fields filled.
        mMenuItem = mToolbar.getMenu().getItem(0);
        mMenuItem.setVisible(true);
        mMenuItem.setEnabled(false);

        return "确定 ";
    }

    @Override
    protected void clickLeftButton() {
        // Leaving needs confirmation: only the positive button finishes, and the negative one just
        // closes the dialog.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
            }
        };
        DialogHelper.createAlertDialogWithButtons(this, "提示", getString(R.string.goods_exchange_address),
                        getString(R.string.yes), getString(R.string.no), okListener);

    }

    @Override
    protected void clickRightButton() {
        final String address = mAddressEdit.getText().toString().trim();
        final String name = mNameEdit.getText().toString().trim();
        final String phone = mPhoneEdit.getText().toString().trim();

        // Runs the same emptiness checks on the trimmed values, since the enabled state alone does
        // not prove them.
        if (checkAddress(address, phone, name)) {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("user_session_key", UserManager.getUserToken());
            paramsMap.put("id", mGoodsId);
            paramsMap.put("receive_address", address);
            paramsMap.put("contact_person", name);
            paramsMap.put("contact_method", phone);
            paramsMap.put("name", mGoodsName);
            // The Double is sent as Java prints it, e.g. 0.8 becomes "0.8" and the default 1
            // becomes "1.0".
            paramsMap.put("discount", String.valueOf(mDiscount));
            TangApi.sendRequest(GoodsAddressActivity.this, "https://api.prod.example/im/api/v1/store/exchange_item.json",
                            paramsMap, mExchangeResponseListener, true);
        }

    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_exchange_address_layout;

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void setupView() {
        mNameEdit = (EditText) findViewById(R.id.goods_contact_edit);
        mPhoneEdit = (EditText) findViewById(R.id.goods_phone_edit);
        mAddressEdit = (EditText) findViewById(R.id.goods_address_edit);
        mNameTextView = (TextView) findViewById(R.id.exchange_name);
        mPointTextView = (TextView) findViewById(R.id.exchange_point);
        mGoodsImg = (ImageView) findViewById(R.id.icon_goods);

        mImgUrl = getIntent().getStringExtra("imgUrl");
        mDiscount = getIntent().getDoubleExtra("discount", 1);
        mGoodsId = getIntent().getStringExtra("goodsId");
        mGoodsName = getIntent().getStringExtra("name");
        mGoodsPoint = getIntent().getIntExtra("point", 0);

        mNameTextView.setText(mGoodsName);
        // A zero or missing point value leaves the label as set in the layout. For example, 500
        // shows "500积分".
        if (mGoodsPoint > 0) {
            mPointTextView.setText(String.valueOf(mGoodsPoint) + "积分");
        }

        mNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes s for the name and reads the other two from their views. The phone and
                // address watchers below do the same for their own fields.
                checkEditText(s.toString(), mPhoneEdit.getText().toString(), mAddressEdit.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPhoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEditText(mNameEdit.getText().toString(), s.toString(), mAddressEdit.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mAddressEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEditText(mNameEdit.getText().toString(), mPhoneEdit.getText().toString(), s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Glide.with(this).load(mImgUrl).placeholder(R.drawable.topic_default_image).into(mGoodsImg);

        // Called last, so the views and watchers already exist when the response fills the fields.
        requestData();
    }
}
