/*
 * Shows one kind of the signed-in user's health log (weight, blood sugar, blood pressure, diet or
 * sport, chosen by mLoadType) as a list read from a content provider, and fills that provider from
 * a remote API. createLoader queries the provider for the current user's rows. When loadFinish
 * gets no rows it calls loadData. requestData asks the server for the log, and resolveJson turns
 * the returned array into ContentValues and bulk-inserts them. Separately, onActivityCreated calls
 * getValue, whose reference limits go into the limit fields and into the row adapter that
 * createAdapter keeps in mRows. Tapping a row offers delete, which goes to the server first and
 * then to the provider using deleteId, or edit, which opens a form activity.
 */
package cn.valrara.tangbang.fragment;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.activity.LoginMethodChooseActivity;
import cn.valrara.tangbang.activity.NewBloodPressureActivity;
import cn.valrara.tangbang.activity.NewBloodSugarActivity;
import cn.valrara.tangbang.activity.NewWeightActivity;
import cn.valrara.tangbang.activity.SportDetailActivity;
import cn.valrara.tangbang.adapter.BloodPressureAdapter;
import cn.valrara.tangbang.adapter.CursorListAdapter;
import cn.valrara.tangbang.adapter.SugarAdapter;
import cn.valrara.tangbang.adapter.SugarRecordAdapter;
import cn.valrara.tangbang.adapter.WeightRecordAdapter;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.model.PressureBean;
import cn.valrara.tangbang.model.SportBean;
import cn.valrara.tangbang.model.SugarBean;
import cn.valrara.tangbang.model.WeightBean;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.ToastUtils;

import com.support.libs.adapter.CursorRecyclerAdapter;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields used here but not declared here (mLoadType, mListView, mEmptyView, mCursor, mContext,
 * mApiResponseListener) and the overridden hooks are inherited from BaseItemFragment.
 */
public class BloodSugarPageNEW2 extends BaseItemFragment {

    /**
     * Both pixel sizes are computed in createView from resources and the display width.
     */
    private int mHeadWidth;
    private int mImageWidth;

    /**
     * Rebuilt as a new list on every resolveJson call and filled by the setX methods with one bean
     * per JSON element. The setX methods use its size to size the ContentValues array.
     */
    private ArrayList list;

    /**
     * Reference limits from the ref_goal response. They start at Java's default of 0 and keep
     * their last value when a field is missing from a later response.
     */
    float weigh_max;
    float weigh_min;
    float before_sugar_max;
    float before_sugar_min;
    float after_sugar_max;
    float after_sugar_min;
    float sugar_percent_max;
    float sugar_percent_min;
    /**
     * Pressure and sport limits are whole numbers, read with optInt, unlike the float limits
     * above.
     */
    int systolic_pressure_max;
    int systolic_pressure_min;
    int diastolic_pressure_max;
    int diastolic_pressure_min;
    int sport_max;
    int sport_min;
    /**
     * Uses the blood_sugar_page_new layout by default. Use the three-argument form to supply
     * another layout.
     */
    public static BaseItemFragment newInstance(int loaderId, String tagId) {
        return newInstance(loaderId,tagId,R.layout.blood_sugar_page_new);
    }

    /**
     * The three values go into the fragment arguments, which Android restores when it re-creates
     * the fragment, so they are not kept in fields here.
     */
    public static BaseItemFragment newInstance(int loaderId, String tagId, int layoutResId) {
        BloodSugarPageNEW2 f = new BloodSugarPageNEW2();
        // The 3 is only a capacity hint that matches the three entries put below.
        Bundle bundle = new Bundle(3);
        bundle.putString("tagId", tagId);
        bundle.putInt("loaderId", loaderId);
        bundle.putInt("layoutResId", layoutResId);
        f.setArguments(bundle);
        Log.d("TB.Fragment", "ForumDetailFragment created "+loaderId+" ,tagId "+tagId);
        return f;
    }

    // mLoadType: 100 weight, 200 sugar, 300 pressure, 400 diet, 500 sport
    private void setContentValue(ContentValues[] values, int offset, JSONArray array, boolean notifyOnChange) {
        ContentValues value;
        // Writes one ContentValues per array element into values[offset + i], so values needs at
        // least offset + array.length() slots. Every caller passes offset 0 and an array sized
        // from list, which has one entry per element.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            value = new ContentValues();
            // Id and user-id columns carry a per-type prefix (weight_, sugar_, pressure_, sport_),
            // which must match the selections used in createLoader and in the delete listener.
            // Type 400 and unknown types get only the sort column.
            switch (mLoadType){
                case 100:
                    value.put("weight_id", object.optString("id"));
                    value.put("weight_user_id", object.optString("user_id"));
                    value.put("created_at", object.optString("created_at"));
                    value.put("inspect_at", object.optString("inspect_at"));
                    value.put("value", object.optString("value"));
                    break;
                case 200:
                    value.put("sugar_id", object.optString("id"));
                    value.put("sugar_user_id", object.optString("user_id"));
                    value.put("created_at",object.optString("created_at"));
                    value.put("inspect_at", object.optString("inspect_at"));
                    value.put("status", object.optString("status"));
                    value.put("category",object.optString("category"));
                    value.put("value",object.optString("value"));
                    break;
                case 300:
                    value.put("pressure_id", object.optString("id"));
                    value.put("pressure_user_id", object.optString("user_id"));
                    value.put("created_at",object.optString("created_at"));
                    value.put("inspect_at", object.optString("inspect_at"));
                    value.put("category", object.optString("category"));
                    value.put("diastolic",object.optString("diastolic"));
                    value.put("systolic",object.optString("systolic"));
                    break;
                case 500:
                    value.put("sport_id", object.optString("id"));
                    value.put("sport_user_id", object.optString("user_id"));
                    value.put("sport_sport_id",object.optString("sport_id"));
                    value.put("sport_name", object.optString("name"));
                    value.put("created_at",object.optString("created_at"));
                    value.put("inspect_at", object.optString("inspect_at"));
                    value.put("value", object.optString("value"));
                    value.put("energy",object.optString("energy"));
                    break;
            }
            // Sort is 1-based position in the server array. For example, the third element gets
            // sort 3.
            value.put("sort", i+1);
            values[offset+i] = value;
        }
    }
    /**
     * Handles the ref_goal answer requested by getValue. It reads the limits for the current
     * mLoadType, stores them in the fields, and passes them to the row adapter.
     */
    Response.Listener<JSONObject> onRefGoalSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // isSuccess already shows a toast or opens the login screen on a non-OK status, so
            // only the OK path needs handling here.
            if(isSuccess(response)){
                JSONObject data = response.optJSONObject("data");
                if(data != null){
                    switch (mLoadType){
                        case 100:
                            // A missing or non-numeric field keeps the limit's current value.
                            weigh_min = (float) data.optDouble("weigh_min", weigh_min);
                            weigh_max = (float) data.optDouble("weigh_max", weigh_max);
                            // The instanceof check is false when mRows is still null, for example
                            // if this answer arrives before createAdapter has run. In that case
                            // the limits stay in the fields only.
                            if(mRows instanceof WeightRecordAdapter){
                                ((WeightRecordAdapter) mRows).setThresholds(weigh_min,weigh_max);
                            }
                            break;
                        case 200:
                            before_sugar_min = (float) data.optDouble("before_sugar_min", before_sugar_min);
                            before_sugar_max = (float) data.optDouble("before_sugar_max", before_sugar_max);
                            after_sugar_min = (float) data.optDouble("after_sugar_min", after_sugar_min);
                            after_sugar_max = (float) data.optDouble("after_sugar_max", after_sugar_max);
                            sugar_percent_min = (float) data.optDouble("sugar_percent_min", sugar_percent_min);
                            sugar_percent_max = (float) data.optDouble("sugar_percent_max", sugar_percent_max);
                            if(mRows instanceof SugarRecordAdapter){
                                ((SugarRecordAdapter) mRows).setThresholds(before_sugar_min,before_sugar_max,after_sugar_min,after_sugar_max,
                                        sugar_percent_min,sugar_percent_max);
                            }
                            break;
                        case 300:
                            // Pressure limits are read as int; a missing field keeps the current value.
                            systolic_pressure_min = data.optInt("systolic_pressure_min", systolic_pressure_min);
                            systolic_pressure_max = data.optInt("systolic_pressure_max", systolic_pressure_max);
                            diastolic_pressure_min = data.optInt("diastolic_pressure_min", diastolic_pressure_min);
                            diastolic_pressure_max = data.optInt("diastolic_pressure_max", diastolic_pressure_max);
                            if(mRows instanceof BloodPressureAdapter){
                                ((BloodPressureAdapter) mRows).setRange(systolic_pressure_min,systolic_pressure_max,diastolic_pressure_min,
                                        diastolic_pressure_max);
                            }
                            break;
                        // Diet has no limits to apply.
                        case 400:
                            break;
                        case 500:
                            // Sport limits are ints too.
                            sport_min = data.optInt("sport_min", sport_min);
                            sport_max = data.optInt("sport_max", sport_max);
                            // Sport rows use SugarAdapter (see createAdapter), so the sport range
                            // is pushed to that type.
                            if(mRows instanceof SugarAdapter){
                                ((SugarAdapter) mRows).setRange(sport_min,sport_max);
                            }
                            break;
                    }
                }
            }
        }
    };
    @Override
    protected CursorAdapter createAdapter(int position){
        CursorRecyclerAdapter adapter = null;
        switch (mLoadType){
            case 100:
                adapter = new WeightRecordAdapter(mContext,null);
                break;
            case 200:
                adapter = new SugarRecordAdapter(mContext,null);
                break;
            case 300:
                adapter = new BloodPressureAdapter(mContext,null);
                break;
            case 400:
                adapter = null;
                break;
            case 500:
                adapter = new SugarAdapter(mContext,null);
                break;
        }
        // Kept even when null, so the ref-goal listener's instanceof checks see the adapter
        // actually in use.
        mRows = adapter;
        return adapter == null ? null : new CursorListAdapter(mContext, adapter);
    }

    /** The row adapter that the list adapter binds with. */
    private CursorRecyclerAdapter mRows;

    @Override
    protected Loader createLoader(int id, Bundle args) {
        switch (mLoadType){
            case 100:
                // Only rows of the current user are loaded, newest inspect_at first. The
                // selection uses a ? placeholder, so the id is bound as an argument rather than
                // pasted into the SQL.
                return new CursorLoader(getActivity(),ProviderContract.Weight.contentUri,null,"weight_user_id=? ",new String[]{UserManager.getUserId()},
                        "inspect_at DESC ");
            case 200:
                return new CursorLoader(getActivity(),ProviderContract.Sugar.contentUri,null,"sugar_user_id=? ",new String[]{UserManager.getUserId()},
                        "inspect_at DESC ");
            case 300:
                return new CursorLoader(getActivity(),ProviderContract.Pressure.contentUri,null,"pressure_user_id=? ",new String[]{UserManager.getUserId()},
                        "inspect_at DESC ");
            case 400:
                return null;
            case 500:
                return new CursorLoader(getActivity(),ProviderContract.Sport.contentUri,null,"sport_user_id=? ",new String[]{UserManager.getUserId()},
                        "inspect_at DESC ");
        }
        return null;
    }

    @Override
    protected void createView(LayoutInflater inflater, View root) {
        Resources r = getResources();
        // Example: with a 1080-pixel-wide screen and an image_list_margin of 40 px, mImageWidth =
        // (1080 - 40) / 2 = 520.
        mHeadWidth = r.getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        mImageWidth = (r.getDisplayMetrics().widthPixels - r.getDimensionPixelOffset(R.dimen.image_list_margin))/2;

        // Starts with the blood header, so an mLoadType outside the five cases still gets a header
        // before it is added below.
        View headerView = inflater.inflate(R.layout.listview_header_blood,null);
        switch (mLoadType){
            case 100:
                headerView = inflater.inflate(R.layout.listview_header_weight,null);
                break;
            case 200:
                headerView = inflater.inflate(R.layout.listview_header_blood,null);
                break;
            case 300:
                headerView = inflater.inflate(R.layout.listview_header_bloodpressure,null);
                break;
            case 400:
                headerView = inflater.inflate(R.layout.listview_header_diet,null);
                break;
            case 500:
                headerView = inflater.inflate(R.layout.listview_header_sport,null);
                break;
        }
        // A header must be added before the list view's adapter is set on older Android list
        // views. That ordering is the base class's concern, since this method only adds the view.
        mListView.addHeaderView(headerView);
        // No empty view and no dividers. mEmptyView is hidden too, so an empty log shows only the
        // header.
        mListView.setEmptyView(null);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mEmptyView.setVisibility(View.GONE);
        mListView.setClickable(true);
        // Pull-to-load and pull-to-refresh are both off. loadMoreItems is therefore reached only
        // if the base class calls it directly.
        mListView.setPullLoadEnable(false);
        mListView.setPullRefreshEnable(false);
    }

    /**
     * Posts the session key and the item name to ref_goal.json. The answer is handled in
     * onRefGoalSuccessListener. Diet (400) sends no request.
     */
    public void getValue(){
        // The session key identifies the user. Each type posts to the same ref_goal endpoint with
        // a different item value.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("user_session_key", UserManager.getSessionKey());
        switch (mLoadType){
            case 100:
                parameters.put("item", "weight");
                TangApi.sendJsonRequest(getActivity(),"https://api.healthlog.example/im/api/v1/tang/info/ref_goal.json", parameters, onRefGoalSuccessListener);
                break;
            case 200:
                parameters.put("item", "sugar");
                TangApi.sendJsonRequest(getActivity(),"https://api.healthlog.example/im/api/v1/tang/info/ref_goal.json", parameters, onRefGoalSuccessListener);
                break;
            case 300:
                parameters.put("item", "pressure");
                TangApi.sendJsonRequest(getActivity(),"https://api.healthlog.example/im/api/v1/tang/info/ref_goal.json", parameters, onRefGoalSuccessListener);
                break;
            case 400:
                break;
            case 500:
                parameters.put("item", "sport");
                TangApi.sendJsonRequest(getActivity(),"https://api.healthlog.example/im/api/v1/tang/info/ref_goal.json", parameters, onRefGoalSuccessListener);
                break;
        }

    }
    /**
     * Runs after a delete request from itemClicked. Only after the server replies OK is the
     * matching row removed from the provider. The row is found by deleteId, so it is the id from
     * the latest delete tap, not necessarily the one this reply is for.
     */
    Response.Listener<JSONObject> onDeleteSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            if(isSuccess(response)){
                if (response != null) {
                    JSONObject result = response.optJSONObject("result");
                    // result is read again here. isSuccess has already returned true, so the
                    // status is OK at this point.
                    if ("OK".equalsIgnoreCase(result.optString("status"))) {
                        switch (mLoadType){
                            case 100:
                                // The row count returned by delete is kept but not otherwise acted
                                // on. Each type deletes by its own prefixed id column.
                                int delete = getActivity().getContentResolver().delete(ProviderContract.Weight.contentUri, "weight_id=?", new String[]{deleteId});
                                if(delete > 0){
                                }
                                break;
                            case 200:
                                delete = getActivity().getContentResolver().delete(ProviderContract.Sugar.contentUri, "sugar_id=?", new String[]{deleteId});
                                if(delete > 0){
                                }
                                break;
                            case 300:
                                 delete = getActivity().getContentResolver().delete(ProviderContract.Pressure.contentUri, "pressure_id=?", new String[]{deleteId});
                                if(delete > 0){
                                }
                                break;
                            case 400:
                                break;
                            case 500:
                                delete = getActivity().getContentResolver().delete(ProviderContract.Sport.contentUri, "sport_id=?", new String[]{deleteId});
                                if(delete > 0){
                                }
                                break;
                        }

                    } else {
                        // Code 4014 goes to onRequestUseTimeOut; any other code passes the server
                        // message to onRequestError. Both are inherited handlers.
                        String code = result.optString("code");
                        if ("4014".equals(code)) {
                            onRequestUseTimeOut();
                        } else {
                            onRequestError(result.optString("message"));
                        }

                    }
                }
            }


        }
    };
    /**
     * Returns true only when result.status equals "OK", ignoring case. On any other status it also
     * acts. Code "4014" clears CommonUtils.stringList and mapList and opens LoginMethodChooseActivity with
     * show_dialog=true. Other codes show the server message as a toast, so callers need not
     * report the error again.
     */
    public boolean isSuccess(JSONObject response) {
        // Starts as true and is set to false only in the non-OK branch.
        boolean isloginsuccess = true;
        JSONObject result = response.optJSONObject("result");
        if (!"OK".equalsIgnoreCase(result.optString("status"))) {
            String message = result.optString("message");
            String code = result.optString("code");
            // Clearing CommonUtils.stringList and mapList before opening the login screen empties
            // those shared lists for the whole app, not just this fragment.
            if (code.equals("4014")) {
                CommonUtils.stringList.clear();
                CommonUtils.mapList.clear();
                Intent intent = new Intent(getActivity(), LoginMethodChooseActivity.class);
                intent.putExtra("show_dialog", true);
                getActivity().startActivity(intent);
            } else {
                ToastUtils.show(getActivity(),message);
            }
            // Any non-OK status, 4014 included, returns false after the side effect above has run.
            isloginsuccess = false;

        }
        return isloginsuccess;
    }
    /**
     * Set by the delete button in itemClicked and read by onDeleteSuccessListener when the server
     * replies. Only one pending id is held at a time.
     */
    public String deleteId;
    @Override
    protected void itemClicked(int position, final Cursor cursor) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);

        switch (mLoadType){
            case 100:
                // The message asks what the user wants to do. The buttons are Delete, Edit and
                // Cancel.
                builder.setMessage("您希望如何操作呢？").setCancelable(false)
                        .setPositiveButton("删除", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The cursor is read when the button is pressed, not when the
                                // dialog opens, so the id comes from whatever row the captured
                                // cursor is on at that moment.
                                final Map<String, String> parameters = new HashMap<String, String>();
                                parameters.put("user_session_key", UserManager.getSessionKey());
                                parameters.put("id", cursor.getString(cursor.getColumnIndex("weight_id")));
                                // Stored so that onDeleteSuccessListener can remove the same row
                                // from the provider after the server confirms.
                                deleteId = cursor.getString(cursor.getColumnIndex("weight_id"));
                                TangApi.sendJsonRequest(mContext,"https://api.healthlog.example/im/api/v1/evaluate/delete_weight_log.json", parameters, onDeleteSuccessListener);
                            }
                        }).setNeutralButton("编辑", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The form activity receives the record id and current values as string
                        // extras taken straight from the cursor columns.
                        Intent intent = new Intent(mContext, NewWeightActivity.class);
                        intent.putExtra("id",cursor.getString(cursor.getColumnIndex("weight_id")));
                        intent.putExtra("value",cursor.getString(cursor.getColumnIndex("value")));
                        intent.putExtra("inspect_at",cursor.getString(cursor.getColumnIndex("inspect_at")));
                        mContext.startActivity(intent);
                        dialog.cancel();
                    }
                })
                        .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                break;
            case 200:
                builder.setMessage("您希望如何操作呢？").setCancelable(false)
                        .setPositiveButton("删除", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final Map<String, String> parameters = new HashMap<String, String>();
                                parameters.put("user_session_key", UserManager.getSessionKey());
                                parameters.put("id", cursor.getString(cursor.getColumnIndex("sugar_id")));
                                deleteId = cursor.getString(cursor.getColumnIndex("sugar_id"));
                                TangApi.sendJsonRequest(mContext,"https://api.healthlog.example/im/api/v1/evaluate/delete_sugar_log.json", parameters, onDeleteSuccessListener);
                            }
                        }).setNeutralButton("编辑", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, NewBloodSugarActivity.class);
                        intent.putExtra("id",cursor.getString(cursor.getColumnIndex("sugar_id")));
                        intent.putExtra("value",cursor.getString(cursor.getColumnIndex("value")));
                        intent.putExtra("category",cursor.getString(cursor.getColumnIndex("category")));
                        intent.putExtra("status",cursor.getString(cursor.getColumnIndex("status")));
                        intent.putExtra("inspect_at",cursor.getString(cursor.getColumnIndex("inspect_at")));
                        mContext.startActivity(intent);
                        dialog.cancel();
                    }
                })
                        .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                break;
            case 300:
                builder.setMessage("您希望如何操作呢？").setCancelable(false)
                        .setPositiveButton("删除", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final Map<String, String> parameters = new HashMap<String, String>();
                                parameters.put("user_session_key", UserManager.getSessionKey());
                                parameters.put("id", cursor.getString(cursor.getColumnIndex("pressure_id")));
                                deleteId = cursor.getString(cursor.getColumnIndex("pressure_id"));
                                TangApi.sendJsonRequest(mContext,"https://api.healthlog.example/im/api/v1/evaluate/delete_pressure_log.json", parameters, onDeleteSuccessListener);
                            }
                        }).setNeutralButton("编辑", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, NewBloodPressureActivity.class);
                        intent.putExtra("id",cursor.getString(cursor.getColumnIndex("pressure_id")));
                        intent.putExtra("category",cursor.getString(cursor.getColumnIndex("category")));
                        intent.putExtra("systolic",cursor.getString(cursor.getColumnIndex("systolic")));
                        intent.putExtra("diastolic",cursor.getString(cursor.getColumnIndex("diastolic")));
                        intent.putExtra("inspect_at",cursor.getString(cursor.getColumnIndex("inspect_at")));
                        mContext.startActivity(intent);
                        dialog.cancel();
                    }
                })
                        .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                break;
            case 400:
                break;
            case 500:
                builder.setMessage("您希望如何操作呢？").setCancelable(false)
                        .setPositiveButton("删除", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final Map<String, String> parameters = new HashMap<String, String>();
                                parameters.put("user_session_key", UserManager.getSessionKey());
                                parameters.put("id", cursor.getString(cursor.getColumnIndex("sport_id")));
                                deleteId = cursor.getString(cursor.getColumnIndex("sport_id"));
                                TangApi.sendJsonRequest(mContext,"https://api.healthlog.example/im/api/v1/evaluate/delete_sport_log.json", parameters, onDeleteSuccessListener);
                            }
                        }).setNeutralButton("编辑", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mContext, SportDetailActivity.class);
                        intent.putExtra("id",cursor.getString(cursor.getColumnIndex("sport_id")));
                        // "id" is the log record id, while "SportId" carries the sport_sport_id
                        // column, the id of the sport itself.
                        intent.putExtra("SportId",cursor.getString(cursor.getColumnIndex("sport_sport_id")));
                        intent.putExtra("value",cursor.getString(cursor.getColumnIndex("value")));
                        intent.putExtra("energy",cursor.getString(cursor.getColumnIndex("energy")));
                        intent.putExtra("inspect_at",cursor.getString(cursor.getColumnIndex("inspect_at")));
                        mContext.startActivity(intent);
                        dialog.cancel();
                    }
                })
                        .setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                break;
        }
        // The dialog is built and shown for every load type.
        builder.create().show();

    }

    @Override
    protected void loadFinish(Cursor cursor) {
        super.loadFinish(cursor);
        int count = cursor == null ? 0 : cursor.getCount();
        if (count == 0) {
            loadData(true,false);
        }
    }

    @Override
    protected void loadMoreItems() {
        // Shows a "reached the bottom" toast; no further page is requested.
        ToastUtils.show(mContext,"已经到底了！！！");
    }

    @Override
    protected void requestData() {
        Map<String, String> parameters = new HashMap<String, String>();
        switch (mLoadType){
            case 100:
                parameters.put("user_session_key", UserManager.getSessionKey());
                TangApi.sendRequest(getActivity(),"https://api.healthlog.example/im/api/v1/evaluate/get_weight_log.json", parameters, mApiResponseListener,false);
                break;
            case 200:
                parameters.put("user_session_key", UserManager.getSessionKey());
                TangApi.sendRequest(getActivity(),"https://api.healthlog.example/im/api/v1/evaluate/get_sugar_log.json", parameters, mApiResponseListener,false);
                break;
            case 300:
                parameters.put("user_session_key", UserManager.getSessionKey());
                TangApi.sendRequest(getActivity(), "https://api.healthlog.example/im/api/v1/evaluate/get_pressure_log.json", parameters, mApiResponseListener, false);
                break;
            case 400:
                break;
            case 500:
                parameters.put("user_session_key", UserManager.getSessionKey());
                TangApi.sendRequest(getActivity(),"https://api.healthlog.example/im/api/v1/evaluate/get_sport_log.json", parameters, mApiResponseListener,false);
                break;
        }

    }

    @Override
    protected boolean resolveJson(JSONObject root) {
        JSONArray array = root.optJSONArray("data");
        // A fresh list per response, so its size matches only the array being handled now.
        list = new ArrayList();
        switch (mLoadType){
            case 100:
                setWeight(array);
                break;
            case 200:
                setSugar(array);
                break;
            case 300:
                setPressure(array);
                break;
            case 400:
                break;
            case 500:
                setSport(array);
                break;

        }
        return  true;
    }

    @Override
    protected void setEmptyDataView() {
    }

    /**
     * Builds one PressureBean per element into list, then the matching ContentValues, and
     * bulk-inserts them into the pressure table. With a null array the insert gets an empty array.
     */
    public void setPressure(JSONArray pressureArray) {
        if (pressureArray != null) {
            for (int i = 0; i < pressureArray.length(); i++) {
                JSONObject item = pressureArray.optJSONObject(i);
                PressureBean pressure = new PressureBean();
                pressure.created_at = item.optString("created_at");
                pressure.id = item.optString("id");
                pressure.category = item.optString("category");
                pressure.inspect_at = item.optString("inspect_at");
                pressure.diastolic = item.optString("diastolic");
                pressure.systolic = item.optString("systolic");
                pressure.user_id = item.optString("user_id");
                list.add(pressure);
            }
        }
        // Sized from list, so it has exactly one slot per array element for setContentValue to
        // fill.
        ContentValues[] values = new ContentValues[list.size()];
        if (pressureArray != null) {
            setContentValue(values, 0, pressureArray, true);
        }
        // Any exception, including a NullPointerException from getActivity() when the fragment is
        // detached, is caught and printed. The caller is never told about it.
        try{
            getActivity().getContentResolver().bulkInsert(ProviderContract.Pressure.contentUri, values);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Same steps as setPressure for sport rows. The sport's own id is kept separately from the
     * record id.
     */
    public void setSport(final JSONArray sportArray) {
        if (sportArray != null) {
            for (int i = 0; i < sportArray.length(); i++) {
                JSONObject item = sportArray.optJSONObject(i);
                SportBean sport = new SportBean();
                sport.created_at = item.optString("created_at");
                sport.id = item.optString("id");
                sport.energy = item.optString("energy");
                sport.value = item.optString("value");
                sport.inspect_at = item.optString("inspect_at");
                sport.name = item.optString("name");
                sport.sport_id = item.optString("sport_id");
                sport.user_id = item.optString("user_id");
                list.add(sport);
            }
        }
        ContentValues[] values = new ContentValues[list.size()];
        if (sportArray != null) {
            setContentValue(values, 0, sportArray, true);
        }
        try{
            getActivity().getContentResolver().bulkInsert(ProviderContract.Sport.contentUri, values);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Same steps as setPressure for blood-sugar rows, including category and status.
     */
    public void setSugar(final JSONArray sugarArray) {
        if (sugarArray != null) {
            for (int i = 0; i < sugarArray.length(); i++) {
                JSONObject item = sugarArray.optJSONObject(i);
                SugarBean sugar = new SugarBean();
                sugar.category = item.optString("category");
                sugar.id = item.optString("id");
                sugar.created_at = item.optString("created_at");
                sugar.inspect_at = item.optString("inspect_at");
                sugar.status = item.optString("status");
                sugar.value = item.optString("value");
                sugar.user_id = item.optString("user_id");
                list.add(sugar);
            }
        }
        ContentValues[] values = new ContentValues[list.size()];
        if (sugarArray != null) {
            setContentValue(values, 0, sugarArray, true);
        }
        try{
            getActivity().getContentResolver().bulkInsert(ProviderContract.Sugar.contentUri, values);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Same steps as setPressure for weight rows, which carry a single value.
     */
    public void setWeight(final JSONArray weightArray) {
        if (weightArray != null) {
            for (int i = 0; i < weightArray.length(); i++) {
                JSONObject item = weightArray.optJSONObject(i);
                WeightBean weight = new WeightBean();
                weight.created_at = item.optString("created_at");
                weight.id = item.optString("id");
                weight.inspect_at = item.optString("inspect_at");
                weight.user_id= item.optString("user_id");
                weight.value = item.optString("value");
                list.add(weight);
            }
        }
        ContentValues[] values = new ContentValues[list.size()];
        if (weightArray != null) {
            setContentValue(values, 0, weightArray, true);
        }
        try{
            getActivity().getContentResolver().bulkInsert(ProviderContract.Weight.contentUri, values);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Requests the reference limits each time the activity is created, after the base class
        // has finished its own setup.
        super.onActivityCreated(savedInstanceState);
        getValue();
    }

    /**
     * Compares the given string with the date part of each row's inspect_at and scrolls to the first
     * match. With an empty cursor nothing happens, not even a toast. If no row matches, a toast is
     * shown. The cursor is left on the matched row or past the last one.
     */
    public void quickSearch(String inspect_at){
        // Stays at -1 unless a row's date matches, which decides between scrolling and the "no
        // data for that date" toast below.
        int position = -1;
        int count = mCursor == null ? 0 : mCursor.getCount();
        if(count > 0) {
            // moveToPosition(-1) followed by moveToNext makes position 0 the first row compared.
            mCursor.moveToPosition(-1);

            while(mCursor.moveToNext()){
                // TextUtils.equals treats two nulls as equal and one null as unequal, so a null
                // date matches only a null argument.
                String date = CommonUtils.getDatePart(mCursor.getString(mCursor.getColumnIndex("inspect_at")));
                if(TextUtils.equals(date, inspect_at)){
                    position = mCursor.getPosition();
                    break;
                }
            }
            if(position >= 0){
                // The list position is offset by the header rows. For example, with one header, a
                // match at cursor row 2 selects list item 3.
                mListView.setSelection(position + mListView.getHeaderViewsCount());
            }else{
                ToastUtils.show(mContext,"未找到该日期数据");
            }

        }
    }

}
