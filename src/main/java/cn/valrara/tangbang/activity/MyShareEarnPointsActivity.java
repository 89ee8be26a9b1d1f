/*
 * Runs the invite-friends points screen: a cached background image, a rules dialog, a share sheet
 * carrying the user's invitation link, and a dialog listing invited friends. onCreate wires the
 * four buttons, takes the background from the app-wide ImageCache or decodes it, and sends the
 * invited-user request. mListener parses the reply into mData, a list of maps keyed "id",
 * "nickname", "headImage" and "gender". The friends dialog reads mData through MyAdapter at the
 * moment its button is tapped, so it shows whatever rows the request has filled by then.
 */
package cn.valrara.tangbang.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.CustomDialog;

import com.bumptech.glide.Glide;
import com.support.libs.activity.BaseActivity;
import com.support.libs.utils.BitmapUtils;
import com.support.libs.utils.graphics.ImageCache;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyShareEarnPointsActivity extends BaseActivity {

    /**
     * The image cache comes from TangApp and is used both in onCreate and in the friends dialog,
     * so decoded backgrounds are reused across openings.
     */
    private ImageCache mImageCache;
    private static int sImageWidth;
    /**
     * Holds one entry per invited user, filled by mListener and read by MyAdapter.
     */
    private List<Map<String, Object>> mData;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_image_left: //返回
                finish();
                break;
            case R.id.btn_earn_points_rules: // 积分规则
                CustomDialog.Builder customBuilder = new CustomDialog.Builder(
                        MyShareEarnPointsActivity.this);
                // The close icon is looked up in the builder's layout after create(), and a tap on
                // it dismisses the dialog.
                final Dialog dialog = customBuilder.create(R.layout.event_rule_dialog);
                ImageView iv_cancel = (ImageView) customBuilder.getLayout().findViewById(R.id.iv_cancel);
                iv_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setCanceledOnTouchOutside(true);
                dialog.show();

                break;
            case R.id.btn_invitation_friends: //邀请好友

                OnekeyShare oks = new OnekeyShare();
                // The share link carries the current user id as a query parameter. The title, text
                // and image come from fixed values and AppConfig.shareImagePath.
                String shareContentUrl = "http://api.service.example/im/activities/register/index.jsp?user_id=" + UserManager.getUserId();
                oks.setTitle("康乐宝200积分等你来拿");
                oks.setTitleUrl(shareContentUrl);
                oks.setUrl(shareContentUrl);
                oks.setImagePath(AppConfig.shareImagePath);
                oks.setText("品牌试纸 血糖仪 控糖用品全部可用哦～快来看看吧！");
                oks.setSite("康乐宝");
                oks.setVenueName("康乐宝");
                oks.show(this);
                break;
            case R.id.btn_my_friends://查看好友
                CustomDialog.Builder customBuilder2 = new CustomDialog.Builder(
                        MyShareEarnPointsActivity.this);
                final Dialog dialog2 = customBuilder2.create(R.layout.event_result_dialog);
                View view2 = customBuilder2.getLayout();
                ListView mListView = (ListView) view2.findViewById(R.id.my_list);
                TextView emptyView = (TextView) view2.findViewById(R.id.empty_view);
                MyAdapter adapter = new MyAdapter(this);

                // With no rows, whether mData is null or empty, the list is hidden and the
                // empty-view text is shown, so the adapter is attached only when there is data.
                if (mData != null && mData.size() > 0) {
                    mListView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    mListView.setAdapter(adapter);

                    mListView.setDivider(null);
                    mListView.setDividerHeight(0);
                } else {
                    mListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                // The dialog background is decoded once, bounded to 400x400 dp, and stored under
                // its own key so later openings reuse the cached drawable. If decoding returns
                // null, db2 stays null and no background is set.
                String key2 = "activity_result_bg";
                BitmapDrawable db2 = null;
                // mImageCache is normally set in onCreate, and this lazy fetch covers the case
                // where it is still null.
                if (mImageCache == null) {
                    mImageCache = ((TangApp) getApplicationContext())
                            .getImageCache();
                }
                db2 = mImageCache.getBitmapDrawable(key2);
                if (db2 == null) {
                    int queryImageWidth = CommonUtils.dpToPx(this, 400.0F);
                    int queryImageHeight = CommonUtils.dpToPx(this, 400.0F);
                    Bitmap bitmap = BitmapUtils
                            .decodeSampledBitmap(getResources(),
                                    R.drawable.custom_dialog_bg_result,
                                    queryImageWidth,
                                    queryImageHeight);
                    if (bitmap != null) {
                        db2 = mImageCache.addBitmap(key2, bitmap,
                                getResources());
                    }
                }
                ImageView iv_background = (ImageView) view2.findViewById(R.id.iv_background);
                iv_background.setBackgroundDrawable(db2);
                dialog2.setCanceledOnTouchOutside(true);
                dialog2.show();
                break;
        }
    }

    ApiResponseListener mListener = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject jsonObject, Map<String, String> stringStringMap) {
            // Only a response accepted by TangApi.checkResult touches mData. Rejected responses
            // and onFail leave the earlier list as it was.
            if (TangApi.checkResult(jsonObject)) {
                try {
                    // Clearing first means a repeated request replaces the list rather than
                    // appending to it. If parsing throws part way through, mData keeps only the
                    // rows added before the exception.
                    mData.clear();
                    String data = jsonObject.optString("data");
                    // The "data" field is read as a string and parsed again as a JSON array. Each
                    // element's head_image field is stored under the key "headImage".
                    JSONArray ja = new JSONArray(data);
                    int i = 0;
                    int len = ja.length();
                    if (len > 0) {
                        for (i = 0; i < len; i++) {
                            final JSONObject json = (JSONObject) ja.get(i);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("id", json.optString("id"));
                            map.put("nickname", json.optString("nickname"));
                            map.put("headImage", json.optString("head_image"));
                            map.put("gender", json.optString("gender"));
                            mData.add(map);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }

        @Override
        public void onFail(String s) {
        }
    };

    /**
     * Reads mData directly, so its row count follows whatever the list holds when the dialog is
     * built.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.event_result_list_item, null);
                holder.iv_header = (ImageView) convertView.findViewById(R.id.iv_header);
                holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.item_main = (LinearLayout) convertView.findViewById(R.id.item_main);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String name = (String) mData.get(position).get("nickname");
            String headImage = (String) mData.get(position).get("headImage");
            int gender = CommonUtils.toInt((String) mData.get(position).get("gender"));
            // Rank is the 1-based position, so the first row shows "1". Even positions get the
            // event_list_color2 background and odd ones are transparent, which gives alternating
            // stripes.
            holder.tv_rank.setText(String.valueOf(position + 1));
            holder.tv_name.setText(name);
            if (position % 2 == 0) {
                holder.item_main
                        .setBackgroundColor(getResources().getColor(R.color.event_list_color2));
            } else {
                holder.item_main
                        .setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            // Gender 1 selects the male default head, and any other value selects the female one.
            int defaultImageResId = gender == 1 ? R.drawable.user_default_head_man
                    : R.drawable.user_default_head_woman;
            // An empty image URL shows the default head directly. Otherwise Glide loads the URL
            // and shows the default head as a placeholder until it arrives.
            if (TextUtils.isEmpty(headImage)) {
                holder.iv_header.setImageResource(defaultImageResId);
            } else {
                Glide.with(mContext).load(headImage).placeholder(defaultImageResId).into(holder.iv_header);
            }

            return convertView;
        }

    }

    public final class ViewHolder {
        public ImageView iv_header;
        public TextView tv_rank;
        public TextView tv_name;
        public LinearLayout item_main;

    }

    private void getData() {
        // Sends the stored user session token as "user_session_key", and the reply is handled by
        // mListener.
        Map<String, String> param = new HashMap<String, String>();
        String token = UserManager.getUserToken();
        param.put("user_session_key", token);
        String url = "https://api.service.example" + "/im/api/v1/users/list_invite_user.json";
        TangApi.sendRequest(MyShareEarnPointsActivity.this, url, param, mListener, false);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_my_share_earn_points;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.action_image_left).setOnClickListener(this);
        findViewById(R.id.btn_earn_points_rules).setOnClickListener(this);
        findViewById(R.id.btn_invitation_friends).setOnClickListener(this);
        findViewById(R.id.btn_my_friends).setOnClickListener(this);

        // The screen background is cached under "activity_bg", so later openings skip decoding.
        String key = "activity_bg";
        BitmapDrawable db = null;
        mImageCache = ((TangApp) getApplicationContext())
                .getImageCache();
        db = mImageCache.getBitmapDrawable(key);
        if (db == null) {
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            // 小屏幕固定按 480x800 解码
            int widthTemp = width <= 480 ? 480 : width;
            int heightTemp = width <= 480 ? 800 : height;

            Bitmap bitmap = BitmapUtils
                    .decodeSampledBitmap(getResources(),
                            R.drawable.default_earn_points_image,
                            widthTemp,
                            heightTemp);
            if (bitmap != null) {
                db = mImageCache.addBitmap(key, bitmap,
                        getResources());
            }
        }
        ImageView background = (ImageView) findViewById(R.id.bg_share_earn_image);
        background.setImageDrawable(db);

        getData();
        mData = new ArrayList<Map<String, Object>>();
        sImageWidth = getResources().getDimensionPixelOffset(
                R.dimen.leftFragment_head_width) * 2;

    }
}
