/*
 * Shows the user's stored notification summaries from the Message2 provider, newest update_time
 * first, with no network request, paging or pull-to-refresh. Tapping a summary opens
 * NotifyReplyActivity for its type and clears its new flag. Long-pressing asks for confirmation
 * and then deletes the summary together with its MessageNotify rows. Reads filter on the id from
 * UserManager, and writes use the userId stored in the row.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.adapter.MessageAdapter;
import cn.valrara.tangbang.activity.NotifyReplyActivity;
import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.common.provider.ProviderContract;

import com.support.libs.adapter.CursorRecyclerAdapter;
import com.support.libs.adapter.HeaderFooterAdapter;
import com.support.libs.fragment.BaseCursorListFragment;
import com.support.libs.widgets.EmptyView;

import org.json.JSONObject;

/**
 * 描述：通知
 */
public class MessageFragment extends BaseCursorListFragment implements HeaderFooterAdapter.OnItemClickListener {

    public static MessageFragment newInstance() {
        MessageFragment fragment = new MessageFragment();
        // Builds the arguments directly instead of through the base factory: load_id 5 and the
        // title layout resource.
        Bundle args = new Bundle(2);
        args.putInt("load_id", 5);
        args.putInt("layoutResId", R.layout.fragment_base_title_layout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean canLoadMoreItems() {
        // Always false, matching the empty requestData and the false from resolveJson: the list
        // comes only from the provider.
        return false;
    }

    @Override
    protected void requestData() {

    }

    @Override
    protected boolean resolveJson(JSONObject resultJson) {
        return false;
    }

    @Override
    protected void createView(LayoutInflater inflater, View view) {
        // Pull-to-refresh is switched off, since there is nothing to request.
        setRefreshEnable(false);
    }

    @Override
    protected CursorRecyclerAdapter createCursorAdapter() {
        return new MessageAdapter(getActivity(), null);
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // Rows are limited to the local user id and sorted by update_time descending, so the most
        // recently updated notification comes first.
        return new CursorLoader(getActivity(), ProviderContract.Message2.contentUri,
                null, "userId=? ", new String[]{UserManager.getUserId()}, "update_time DESC ");
    }

    @Override
    protected void itemClicked(Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String userId = cursor.getString(cursor.getColumnIndex("userId"));
        // Types 1 to 4 each open NotifyReplyActivity with the row's userId and the same type
        // number; any other type opens nothing.
        switch (type) {
            case 1:
                Intent sysIntent = new Intent(getActivity(), NotifyReplyActivity.class);
                sysIntent.putExtra("userId", userId);
                sysIntent.putExtra("type", 1);
                startActivity(sysIntent);
                break;
            case 2:
                Intent commentIntent = new Intent(getActivity(), NotifyReplyActivity.class);
                commentIntent.putExtra("userId", userId);
                commentIntent.putExtra("type", 2);
                startActivity(commentIntent);
                break;
            case 3:
                Intent rewardIntent = new Intent(getActivity(), NotifyReplyActivity.class);
                rewardIntent.putExtra("userId", userId);
                rewardIntent.putExtra("type", type);
                startActivity(rewardIntent);
                break;
            case 4:
                Intent intent = new Intent(getActivity(), NotifyReplyActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("type", 4);
                startActivity(intent);
                break;
            default:
                break;
        }
        // Runs after the switch for every type, unknown ones included, and sets new to 0 on the
        // row matching id, type and userId.
        ContentValues values = new ContentValues(1);
        values.put("new", 0);
        getActivity().getContentResolver().update(ProviderContract.Message2.contentUri,
                values, "id =? AND type =? AND userId =? ",
                new String[]{id, String.valueOf(type), userId});
    }

    @Override
    protected void setEmptyDataView() {
    }

    @Override
    protected void loadFinish(Cursor data) {
        super.loadFinish(data);
        // On an empty result the empty view shows the no-data state with the logo, and any click
        // listener set on it is removed.
        if (data.getCount() == 0) {
            mEmptyView.setState(EmptyView.State.NO_DATA, R.drawable.empty_view_logo);
            mEmptyView.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemLongClick(View view, final int position) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed for every button; only the positive button goes on to
                // delete.
                dialog.cancel();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // position indexes mCursor directly; a negative position, a null cursor or a
                    // position past the end skips both deletes.
                    if (position >= 0 && mCursor != null && mCursor.moveToPosition(position)) {
                        String orderId = mCursor.getString(mCursor.getColumnIndex("id"));
                        String type = mCursor.getString(mCursor.getColumnIndex("type"));
                        String userId = mCursor.getString(mCursor.getColumnIndex("userId"));
                        // This delete matches on id, type and userId. The second delete
                        // removes that user's MessageNotify rows of that type.
                        getActivity().getContentResolver().delete(ProviderContract.Message2.contentUri,
                                "id =? AND type=? AND userId =? ", new String[]{orderId, type, userId});
                        getActivity().getContentResolver().delete(ProviderContract.MessageNotify.contentUri,
                                "type =? AND userId =? ", new String[]{type, userId});
                    }
                }
            }
        };
        // The listener above does the deleting; the dialog only supplies the title, the message
        // and the confirm button.
        DialogHelper.createAlertDialog(mContext, "提示", getString(R.string.notify_delete),
                "确定", listener);
    }

}
