/*
 * Lists saved post drafts from a cursor, one row per draft with its title, creation time and a
 * delete icon, and deletes a draft on the server once the user confirms. During binding the delete
 * icon gets the draft's topic_id as a view tag. The confirm button reads that tag back, drops its
 * first character and posts the rest as "ids". When the server answers, deleteCallback puts the
 * "D" prefix back to remove the matching local row through the content provider, and
 * updateDraftCount then writes the number of remaining drafts into preferences.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.widget.CustomDialog;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DraftAdapter extends CursorRecyclerAdapter {
    /**
     * Holds the activity passed to the constructor. It is the context for the content resolver,
     * toasts, the dialog builder and the delete request.
     */
    public Context activityContext;

    public DraftAdapter(Activity context, Cursor c) {
        super(context, c);
        this.activityContext = context;

    }

    // Stores the number of remaining drafts
    private void updateDraftCount() {
        // Re-queries the provider with the list-type and category-type filter for drafts and
        // stores the row count under "draft_count". Any exception, for example from a null cursor,
        // is printed and leaves the stored count unchanged.
        try {
            Cursor cursor = activityContext.getContentResolver().query(
                    ProviderContract.TopicIds.contentUri,
                    null,
                    "list_type=? AND category_type=? ",
                    new String[]{String.valueOf(1000), String.valueOf(3004)},
                    "create_time DESC");
            PrefHelper.putInt2(activityContext, "draft_count", cursor.getCount());
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DraftViewHolder createDraftViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_draft_item_layout, parent, false);
        DraftViewHolder holder = new DraftViewHolder(itemView);
        return holder;
    }

    /**
     * Every holder can be cast to DraftViewHolder because onCreateViewHolder only ever creates
     * that type.
     */
    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindDraftViewHolder((DraftViewHolder) holder, cursor);
    }

    public void bindDraftViewHolder(DraftViewHolder holder, Cursor cursor) {
        if (cursor != null) {
            // An empty or null title shows a fixed placeholder instead.
            String title = cursor.getString(cursor.getColumnIndex("title"));
            if (TextUtils.isEmpty(title)) {
                holder.titleView.setText("未命名帖子");
            } else {
                holder.titleView.setText(title);
            }
            holder.timeView.setText(cursor.getString(cursor.getColumnIndex("create_time")));
            String draftId = cursor.getString(cursor.getColumnIndex("topic_id"));
            // The id is stored on the delete icon so the click handler, which runs later, knows
            // which draft this row shows even after the holder is reused for another row.
            holder.deleteButton.setTag(R.id.forum_draft_id, draftId);
        }
    }

    protected boolean isResponseOk(JSONObject json) {
        // True only when the activity context is set and result.status equals "OK", ignoring case.
        return (activityContext != null && "OK".equalsIgnoreCase(json.optJSONObject("result").optString("status")));
    }

    /**
     * On success, removes the local row whose list_ids equals "D" plus the posted ids, so ids
     * "123" deletes list_ids "D123". On any other status, shows the server's result.message as a
     * toast. Both paths refresh the draft count afterwards. A transport failure only shows its
     * message and leaves the count alone.
     */
    ApiResponseListener deleteCallback = new ApiResponseListener() {
        @Override
        public void onResponse(JSONObject json, Map<String, String> params) {

            if (isResponseOk(json)) {
                String ids = params.get("ids");
                String topicId = "D" + ids;
                activityContext.getContentResolver().delete(ProviderContract.TopicIds.contentUri, "list_ids=?",
                        new String[]{topicId});
            } else {
                String result = json.toString();
                String msg = json.optJSONObject("result").optString("message");
                ToastUtils.show(activityContext, msg);
            }
            updateDraftCount();
        }

        @Override
        public void onFail(String msg) {
            ToastUtils.show(activityContext, msg);
        }
    };

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDraftViewHolder(parent, viewType);
    }

    public class DraftViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView timeView;
        ImageView deleteButton;

        public DraftViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_name);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            deleteButton = (ImageView) itemView.findViewById(R.id.iv_delet);
            // The holder itself handles the icon click, and it shows a confirm dialog before any
            // request is sent.
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.iv_delet:
                    CustomDialog.Builder builder = new CustomDialog.Builder(activityContext);
                    builder.setMessage("是否需要删除草稿！");
                    builder.setTitle("提示");
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    String draftId = (String) view.getTag(R.id.forum_draft_id);
                                    // Nothing is sent when the row had no id tag, but the dialog
                                    // still closes.
                                    if (!TextUtils.isEmpty(draftId)) {
                                        Map<String, String> params = new HashMap<String, String>();
                                        params.put("user_session_key", UserManager.getUserToken());
                                        // Drops the first character of the stored topic_id, so a
                                        // stored "D123" is posted as "123". The callback adds "D"
                                        // again to find the local row.
                                        params.put("ids", draftId.substring(1));
                                        String url = "https://api.host.example/im/api/v1/note/delete_topic_notes.json";
                                        TangApi.sendRequest(activityContext, url, params, deleteCallback, false);
                                    }
                                    dialog.cancel();
                                }
                            });

                    builder.setNegativeButton("取消",
                            new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                    break;
            }
        }
    }
}
