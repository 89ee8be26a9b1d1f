/*
 * Shows the signed-in user's supported replies as a paged list loaded from a JSON endpoint with
 * the session key, page and size. initViews sends the page-1 request and installs a load-more
 * listener that raises page and requests the next one. Both kinds of answer go to
 * onSuccessListener, which parses each reply and its user into model objects and passes the batch
 * to updateViews. updateViews appends to replies and lets notifyDataSetChanged build or refresh
 * the adapter, whose rows are filled by createItem. page is shared by all of these, steps back by
 * one when an answer carries no usable data, and is reset to 1 on every resume after the first.
 */
package cn.valrara.tangbang.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.CommonListAdapter;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.ViewHolder;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.model.Reply;
import cn.valrara.tangbang.model.User;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import com.support.libs.utils.EmoUtils;
import com.support.libs.utils.graphics.ImageCache;
import com.support.libs.utils.graphics.ImageFetcher;
import com.support.libs.widgets.EmptyView;
import cn.valrara.tangbang.widget.LoadMoreListView;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyThumbActivity extends BaseMyActivity {

    private CommonListAdapter adapter;
    private LoadMoreListView listView;
    private int type = 0;
    /**
     * Page number of the latest request, starting at 1; it is incremented before each load-more
     * request and decremented after a failed one, so the same page is asked for again.
     */
    int page = 1;

    int size = 20;

    /**
     * True until the first onResume, which lets that resume skip the reload that onCreate has just
     * started.
     */
    private boolean isFirstime = true;

    /**
     * Rows shown by the list; it is changed only in place by addAll and clear, and grows in server
     * order, one page after another.
     */
    private ArrayList<Reply> replies = new ArrayList<Reply>();
    EmptyView mEmptyVieCandy;

    private int mHeadWidth; // 用户头像宽度

    protected ImageFetcher mImageFetcher;

    protected int mLoadingBitmapResId;

    private ImageCache mImageCache;

    private int mImageWidth;

    private int mImageHeight;

    /**
     * Divisor that turns the computed image width into the image height in initViews.
     */
    private final static float SCALE = 1.3311689F;

    private String user_id;

    /**
     * Handles the answer to every list request, first page and later pages alike, turning
     * data.replies into Reply objects.
     */
    Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            // The empty view shown during the first load is hidden as soon as any answer arrives,
            // whether it succeeded or not.
            if (mEmptyVieCandy != null) {
                mEmptyVieCandy.setVisibility(View.GONE);
            }
            if (isSuccess(response)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    ArrayList<Reply> repliesUpdate = new ArrayList<Reply>();
                    JSONArray jsonArray = data.optJSONArray("replies");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject reply_json = jsonArray.optJSONObject(i);
                            Reply reply = new Reply();

                            reply.setId(reply_json.optString("id"));
                            reply.setTopic_id(reply_json.optString("topic_id"));
                            reply.setCreated_at(reply_json.optString("created_at"));
                            reply.setComment_size(reply_json.optString("comment_size"));
                            reply.setSupport_size(reply_json.optString("support_size"));

                            // content arrives as a JSON string holding text and an images array,
                            // so it is parsed separately; if that parse fails the reply has no
                            // text or pictures but is still added to the batch.
                            try {
                                JSONObject content = new JSONObject(reply_json
                                        .optString("content"));
                                reply.setContent(content.optString("text"));

                                JSONArray images = new JSONArray(content
                                        .optString("images"));

                                String[] imagePath = new String[3];
                                // At most the first three images are kept; with a single image,
                                // imagePath becomes [url, null, null].
                                int lenght = (images.length() > 3) ? 3 : images
                                        .length();
                                for (int j = 0; j < lenght; j++) {
                                    String image = images.optString(j);
                                    JSONObject tp = new JSONObject(image);
                                    imagePath[j] = tp.optString("url");
                                }

                                reply.setPic1(imagePath[0]);
                                reply.setPic2(imagePath[1]);
                                reply.setPic3(imagePath[2]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            JSONObject user_json = reply_json
                                    .optJSONObject("user");

                            // Without a user object, an empty User is attached to the reply.
                            if (user_json != null) {
                                User user = new User();
                                user.setAreas_of_expertise(user_json
                                        .optString("areas_of_expertise"));
                                user.setHead_icon(user_json
                                        .optString("head_icon"));
                                user.setOther_id(user_json.optString("id"));
                                user.setLocation(user_json
                                        .optString("location"));
                                user.setNick_name(user_json
                                        .optString("nick_name"));
                                user.setTitle(user_json.optString("title"));

                                reply.setUser(user);

                            } else {
                                reply.setUser(new User());
                            }

                            repliesUpdate.add(reply);

                        }
                    }
                    // An empty batch still goes to updateViews, which treats it as the end of the
                    // list; the return skips the failure handling below.
                    updateViews(repliesUpdate);
                    return;
                }
            }
            // Reached when isSuccess fails or data is missing: the load-more spinner stops and
            // page steps back, so a failed page 3 leaves page at 2 and the next scroll asks for 3
            // again. Page 1 is never lowered.
            listView.onLoadMoreComplete();
            if (page > 1) {
                page--;
            }
        }
    };

    /**
     * Binds one reply to a reused row: nickname, text, time, counts, title label, avatar and its
     * click handler, and the first picture. The adapter calls it for each visible position.
     */
    final void createItem(ViewHolder holder, final Reply reply,
                          int position) {

        // The divider under the last row is hidden and every other row shows it; both branches are
        // needed because row views are reused.
        if (position == replies.size() - 1) {
            holder.getView(R.id.divide).setVisibility(View.GONE);

        } else {
            holder.getView(R.id.divide).setVisibility(View.VISIBLE);

        }

        holder.setText(R.id.tv_nickname, reply.getUser().getNick_name());
        String content = reply.getContent();
        // An empty reply is shown as the placeholder text instead.
        if(TextUtils.isEmpty(content)){
            content = "[空]";
        }
        if (TextUtils.isEmpty(content)) {
            holder.getView(R.id.tv_conent).setVisibility(View.GONE);
        } else {
            setEmoText(this, (TextView) holder.getView(R.id.tv_conent), content);
            holder.getView(R.id.tv_conent).setVisibility(View.VISIBLE);
            holder.getView(R.id.tv_conent).setTag(reply.getTopic_id());
            try {
                TextView textView = (TextView) holder
                        .getView(R.id.tv_conent);
                // Long replies are trimmed: when the text wraps to more than three lines and the
                // third line holds about as many characters as the first, the text is cut after
                // the third line. getLayout() is null before the view is laid out, and the catch
                // below absorbs that case.
                if (textView.getLineCount() > 3) {

                    int endOfLastLine = textView.getLayout().getLineEnd(
                            2);
                    int endOfLastLine1 = textView.getLayout().getLineEnd(
                            0);
                    int start = textView.getLayout().getLineStart(2);
                    int shownChars = endOfLastLine - start;
                    int firstChars = endOfLastLine1;
                    // Example: the first line ends at 20 and the third spans 40..61, so shownChars
                    // is 21 and n is 1, and the text becomes characters 0..58 followed by "..."; a
                    // short third line (n of 4 or more) leaves the text unchanged.
                    int n = Math.abs(shownChars - firstChars);
                    if (n < 4) {
                        CharSequence charSequence = textView.getText();
                        textView.setText(TextUtils.concat(charSequence.subSequence(0, endOfLastLine - 3),
                                "..."));

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        holder.setText(R.id.tv_time,
                CommonUtils.formatTimeAgo(reply.getCreated_at()));

        holder.setText(R.id.tv_comment_count, reply.getComment_size());

        holder.setText(R.id.tv_heart_count, reply.getSupport_size());

        // 处理头像底下的文字信息，不是有效信息的，不显示
        String title = reply.getUser().getTitle();
        if (TextUtils.isEmpty(title)) {

            holder.getView(R.id.tv_doctor_label).setVisibility(View.GONE);

        } else {

            holder.getView(R.id.tv_doctor_label).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_doctor_label, title);

        }

        if (mImageFetcher != null) {

            String head_icon = reply.getUser().getHead_icon();
            int gender = R.drawable.male_default;
            String str_gender = reply.getUser().getGender();
            // Gender "1" picks the female placeholder; anything else, including empty, picks the
            // male one. The chosen drawable is also the fallback for the avatar load.
            if ((!TextUtils.isEmpty(str_gender)
                    && TextUtils.equals(str_gender, "1"))) {
                gender = R.drawable.female_default;
            } else {
                gender = R.drawable.male_default;
            }

            // The literal string "null" counts as no avatar, like an empty value, and the
            // placeholder is then set directly.
            if (!TextUtils.isEmpty(head_icon)
                    && !head_icon.equals("null")) {
                String valueCache = CommonUtils
                        .md5(head_icon);
                holder.getView(R.id.iv_icon).setTag("forum");
                // The cache key uses the same AppConfig.picDir + CommonUtils.md5(url) scheme as the reply images.
                String keyCache = AppConfig.picDir
                        + valueCache;
                try {
                    // The avatar is requested as a square of mHeadWidth pixels and cached under
                    // picDir plus the URL's MD5.
                    mImageFetcher.loadImage(head_icon,
                            (ImageView) holder.getView(R.id.iv_icon), mHeadWidth,
                            mHeadWidth, keyCache, gender,
                            3);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                ((ImageView) holder.getView(R.id.iv_icon)).setImageResource(gender);
            }
        }

        holder.getView(R.id.iv_icon).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // A user whose other_id is null is passed on as null.
                        doChangeToIfClickFace(reply.getUser().getOther_id() == null ? null : reply
                                .getUser());
                    }
                });

        String user_id = reply.getUser().user_id;
        holder.getView(R.id.iv_icon).setTag(R.id.user_id, user_id);

        // setImageContent displays only the first entry of this array.
        String[] allPics = new String[3];
        allPics[0] = reply.getPic1();
        allPics[1] = reply.getPic2();
        allPics[2] = reply.getPic3();
        setImageContent(holder, allPics, reply);

    }

    /**
     * Sets up sizes, the image fetcher, the list and its load-more listener, then requests the
     * current page. It runs again from onResume after refreshListView has set page back to 1.
     */
    private void initViews() {
        mEmptyVieCandy = (EmptyView) findViewById(R.id.layout_empty_view);
        mEmptyVieCandy.setVisibility(View.VISIBLE);

        // 动态计算图片宽高
        final Resources res = this.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final int cellWidth = res.getDimensionPixelOffset(R.dimen.image_width);
        final int screenWidth = metrics.widthPixels;
        // Three image cells share the screen width minus one dimension: 1080 px wide with a 60 px
        // dimension gives (1080 - 60) / 3 = 340 px wide and (int)(340 / 1.3311689) = 255 px high.
        mImageWidth = (screenWidth - cellWidth) / 3;
        mImageHeight = (int) (mImageWidth / SCALE);
        // This must be set before setupImageFetcher, which gives it to the fetcher as the loading
        // image.
        mLoadingBitmapResId = R.drawable.loading_widthinternet;

        // 计算头像宽度
        mHeadWidth = res.getDimensionPixelOffset(R.dimen.image_gwa_width);
        mImageCache = ((TangApp) getApplicationContext()).getImageCache();

        setupImageFetcher(this, mImageCache);

        listView = (LoadMoreListView) findViewById(R.id.ptr);

        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // page is raised before the request is built; a failed answer lowers it again in
                // onSuccessListener.
                page++;
                Map<String, String> tem = new HashMap<String, String>();
                tem.put("user_session_key",
                        UserManager.getSessionKey());
                tem.put("page", String.valueOf(page));
                tem.put("size", String.valueOf(size));

                TangApi
                        .sendJsonRequest(
                                MyThumbActivity.this,
                                "https://api.prod.healthapp.example/im/api/v1/topics/list_my_supported_reply.json",
                                tem,
                                onSuccessListener);

            }
        });

        setLeftButton(R.drawable.back); // 设置左边按钮

        Map<String, String> tem = new HashMap<String, String>();
        tem.put("user_session_key",
                UserManager.getSessionKey());
        tem.put("page", String.valueOf(page));
        tem.put("size", String.valueOf(size));
        // Only this first-page request sends platform=2; the load-more requests above leave it
        // out.
        tem.put("platform", "2");
        TangApi.sendJsonRequest(MyThumbActivity.this,
                "https://api.prod.healthapp.example/im/api/v1/topics/list_my_supported_reply.json", tem,
                onSuccessListener);

    }

    /**
     * Creates the adapter over replies on first use and attaches it to the list view; later calls
     * only notify it of changes.
     */
    private void notifyDataSetChanged() {
        if (adapter == null) {

            adapter = new CommonListAdapter(this, replies, R.layout.item_my_comments) {
                @Override
                public void setValues(ViewHolder holder,
                                      Object item, int position) {
                    createItem(holder, (Reply) item, position);
                }
            };
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the list over by re-enabling load-more, returning to page 1 and emptying the rows
     * before new data arrives.
     */
    private void refreshListView() {
        listView.resetLoadMoreListener();
        page = 1;
        replies.clear();
        notifyDataSetChanged();
    }

    @Override
    public String getTitleText() {
        return "我的赞";
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_mythumb;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume after the first clears the list and calls initViews again, which repeats
        // the page-1 request and re-creates the image fetcher and load-more listener.
        if (!isFirstime) {

            isFirstime = false;
            refreshListView();
            initViews();

        } else {
            isFirstime = false;// 以后都刷新数据，正常情况下第一次不更新
        }

    }

    /**
     * Converts emoticon codes in message to spans sized to the TextView's current text size, then
     * sets the result as its text.
     */
    public static void setEmoText(Context context, TextView txt_content,
                                  String message) {

        int txt_contentLength = (int) txt_content.getTextSize();
        CharSequence smileyText = EmoUtils.toSpannable(context, message,
                txt_contentLength);
        txt_content.setText(smileyText);

    }

    public void setupImageFetcher(Context context, ImageCache cache) {
        mImageFetcher = new ImageFetcher(context);
        mImageFetcher.setLoadingImage(mLoadingBitmapResId);
        mImageFetcher.setImageCache(cache);
        mImageFetcher.setExitTasksEarly(false);
    }

    /**
     * Shows only the first picture of a reply, sized mImageWidth by mImageHeight; without a first
     * picture the image view is hidden. divider_view is hidden in both cases.
     */
    private void setImageContent(ViewHolder holder, String[] imagePath,
                                 final Reply reply) {

        if (!TextUtils.isEmpty(reply.getPic1())) {
            holder.getView(R.id.iv_image_middle).setVisibility(View.VISIBLE);
            holder.getView(R.id.divider_view).setVisibility(View.GONE);
            android.view.ViewGroup.LayoutParams vl = holder
                    .getView(R.id.iv_image_middle).getLayoutParams();
            // Layout params are rewritten only when the width differs, so reused rows that are
            // already sized skip setLayoutParams.
            if (vl != null && vl.width != mImageWidth) {
                vl.width = mImageWidth;
                vl.height = mImageHeight;
                holder.getView(R.id.iv_image_middle)
                        .setLayoutParams(vl);
            }

            if (mImageFetcher != null) {

                String valueCache = CommonUtils
                        .md5(imagePath[0]);
                String keyCache = AppConfig.picDir
                        + valueCache;
                try {
                    // The picture is fetched at twice the cell width in both directions, with
                    // img_fail as the fallback drawable.
                    mImageFetcher.loadImage(imagePath[0],
                            (ImageView) holder.getView(R.id.iv_image_middle),
                            mImageWidth * 2, mImageWidth * 2, keyCache,
                            R.drawable.img_fail);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            holder.getView(R.id.iv_image_middle).setTag(imagePath[0]);

        } else {
            holder.getView(R.id.iv_image_middle).setVisibility(View.GONE);
            holder.getView(R.id.divider_view).setVisibility(View.GONE);

        }

    }

    /**
     * Ends the load-more state, then either appends a page or, on an empty page, shows emptyLayout
     * and removes the load-more listener so no further pages are requested until refreshListView
     * resets it.
     */
    final void updateViews(Object result) {
        listView.onLoadMoreComplete();

        ArrayList<Reply> replies_update = (ArrayList<Reply>) result;
        if (replies_update.size() == 0) {
            listView.setEmptyView(this.findViewById(R.id.emptyLayout));
            listView.removeLoadMoreListener();
        } else {
            replies.addAll(replies_update);
            notifyDataSetChanged();
        }
    }
}
