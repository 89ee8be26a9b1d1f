/*
 * Base for the date-range log pages built on a cursor fragment. onCreateView lets the base class
 * inflate the layout and then runs initView, which binds the start and end date fields and fills
 * them with one month ago and today. Once the activity is created, createActivity starts the
 * cursor loader. openTimeDialog builds a date picker for one of the fields. Confirming it writes
 * the date as yyyy-MM-dd, stores its year, month and day as the start or end date, and asks the
 * subclass for fresh data through doCommandGetLog.
 */
package cn.valrara.tangbang.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.util.Logger;
import cn.valrara.tangbang.widget.LoadMoreListView;

import com.support.libs.fragment.BaseCursorFragment;
import com.support.libs.widgets.DateSelectDialog;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class BasePage extends BaseCursorFragment implements View.OnClickListener {

    protected TextView tv_date_end, tv_date_start;
    protected View view;
    protected int mTextBlackColor;
    protected int mTextRedColor;
    protected TextView mEmptyView;

    protected int page = 1;

    protected DateSelectDialog mDatePicker = null;
    /**
     * Year, month and day of the chosen start and end dates; the month is Calendar's zero-based
     * month, and all three stay 0 until a date is set.
     */
    protected int mStartYear, mStartMonth, mStartDay;
    protected int mEndYear, mEndMonth, mEndDay;

    /** The old record pages: the context given to newInstance (the page in front resets it to its activity), the log's date range, their list and advice button. */
    protected static Context mcontext;
    protected String startDate, currentDate;
    protected LoadMoreListView listView;
    protected RelativeLayout tv_suggest;
    protected Cursor mCursornew;

    /** Requests the page's data; the old record pages call it from initView. */
    public void initData() {
    }

    /** As TangApi.checkResult: a failed result is shown (or sends the user to log in) and gives false. */
    public boolean isSuccess(JSONObject response) {
        return TangApi.isSuccess(response);
    }

    protected void createActivity() {
        initLoader();
    }

    /**
     * 发送记录命令
     */
    abstract void doCommandGetLog();

    /**
     * Must run after view is assigned, which onCreateView does just before calling it; the two
     * colours are read here so they are ready once the view exists.
     */
    protected void initView() {
        mTextBlackColor = getResources().getColor(R.color.text_color_c2);
        mTextRedColor = getResources().getColor(R.color.red);

        tv_date_start = (TextView) view.findViewById(R.id.tv_date_start);
        tv_date_start.setOnClickListener(this);
        tv_date_end = (TextView) view.findViewById(R.id.tv_date_end);
        tv_date_end.setOnClickListener(this);
        // The fields start with a one-month range ending today, but the stored start and end
        // values stay 0 until a date is picked or defaulted.
        tv_date_start.setText(CommonUtils.getOneMonthAgoDate());
        tv_date_end.setText(CommonUtils.formatToday("yyyy-MM-dd"));
        //空视图
        mEmptyView = (TextView) view.findViewById(R.id.emptyView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        createActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mcontext is shared by every page and set by the newest newInstance, so the page in front
        // takes it back for its own activity.
        mcontext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view must be assigned before initView runs, because initView looks up its fields in it.
        view = super.onCreateView(inflater, container, savedInstanceState);
        initView();
        return view;
    }

    /**
     * 设置起始或结束时间
     */
    public void openTimeDialog(int year, int month, int day, final TextView tv, final boolean flag) {
        try {
            // A 0/0/0 date, the initial value of the stored fields, means nothing was picked yet.
            // A start field then opens one month before now and an end field opens at today, and
            // that default is stored as if it had been chosen.
            if (year == 0 && month == 0 && day == 0) {
                Calendar calendar = Calendar.getInstance();
                if (flag) {
                    calendar.add(Calendar.MONTH, -1);
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    setDefaultStartDay(calendar.getTimeInMillis());
                } else {
                    year = calendar.get(Calendar.YEAR);
                    month = calendar.get(Calendar.MONTH);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    setDefaultEndDay(calendar.getTimeInMillis());
                }
            }

            // The dialog is built from mContext and the year, month and day settled above;
            // mDatePicker holds it so the click handler can read the picked date.
            mDatePicker = new DateSelectDialog(mContext, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        int[] date = mDatePicker.getDate();
                        // A missing date, or one without exactly year, month and day, leaves the
                        // field and the stored date unchanged and requests nothing.
                        if (date != null && date.length == 3) {
                            Calendar calendar = Calendar.getInstance();
                            // The picked month is zero-based like Calendar's, so month 0 prints as
                            // 01 in yyyy-MM-dd.
                            calendar.set(date[0], date[1], date[2]);
                            tv.setText(new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTimeInMillis()));
                            if (flag) {
                                setDefaultStartDay(calendar.getTimeInMillis());
                            } else {
                                setDefaultEndDay(calendar.getTimeInMillis());
                            }
                            // The new date is stored before the subclass is asked to reload, so
                            // doCommandGetLog can read the updated range.
                            doCommandGetLog();
                        }
                    }
                }
            }, year, month, day);
        } catch (Throwable e) {
            // Any failure while building the dialog is logged and swallowed, so the page keeps
            // running without a picker.
            Logger.warn("Lib.Fragment", e);
        }
    }

    public void setDefaultStartDay(long defValue) {
        // 0 means no value and keeps the stored start date; any other millisecond time is split
        // into year, zero-based month and day.
        if (defValue == 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(defValue);
        mStartYear = calendar.get(Calendar.YEAR);
        mStartMonth = calendar.get(Calendar.MONTH);
        mStartDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public void setDefaultEndDay(long defValue) {
        // Same rule as setDefaultStartDay, applied to the end date.
        if (defValue == 0) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(defValue);
        mEndYear = calendar.get(Calendar.YEAR);
        mEndMonth = calendar.get(Calendar.MONTH);
        mEndDay = calendar.get(Calendar.DAY_OF_MONTH);
    }
}
