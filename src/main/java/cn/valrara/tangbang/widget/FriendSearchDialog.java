/*
 * Shows a full-width bottom sheet where the user picks a sex filter from a radio group and
 * confirms with a single button. onCreate inflates the layout first. initViews then restores the
 * last choice from PrefHelper and wires the listeners, and initValues stretches the window across
 * the screen and pins it to the bottom. onCheckedChanged keeps mSex in step with the checked
 * button, and the confirm click hands mSex to the OnOKClickListener before dismissing.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioGroup;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.PrefHelper;

public class FriendSearchDialog extends Dialog implements RadioGroup.OnCheckedChangeListener {
    private Context context;
    /**
     * Holds the sex code read by the confirm button; initViews overwrites this default from the
     * stored preference before any click can read it.
     */
    private int mSex = 2;
    private OnOKClickListener onOKClickListener;

    public FriendSearchDialog(Context context) {
        this(context, R.style.Theme_Search_Dialog_From_Bottom);
    }

    public FriendSearchDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        init();
    }

    private void init() {
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    private void initValues() {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = context.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        lp.width = d.widthPixels; // 宽度
        lp.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(lp);
    }

    private void initViews() {
        findViewById(R.id.btn_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onOKClickListener != null) {
                    // The year argument is always passed as 0 here; only the sex code comes from
                    // the radio group.
                    onOKClickListener.onOKClick(v, 0, mSex);
                }
                FriendSearchDialog.this.dismiss();
            }
        });
        RadioGroup sex = (RadioGroup) findViewById(R.id.search_sex);
        sex.setOnCheckedChangeListener(this);
        ((RadioGroup) findViewById(R.id.search_year)).setOnCheckedChangeListener(this);
        mSex = PrefHelper.getInt2(context, "prefs_choose_friend_sex", 0);
        // Maps the stored code back to its button: 0 checks search_sex_2, 1 checks search_sex_0,
        // and any other value such as 2 or 5 checks search_sex_1. Calling check fires
        // onCheckedChanged, which sets mSex back to 0, 1 or 2 to match.
        sex.check(mSex == 0 ? R.id.search_sex_2 : (mSex == 1 ? R.id.search_sex_0 : R.id.search_sex_1));
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.search_sex_0:
                mSex = 1;
                break;
            case R.id.search_sex_1:
                mSex = 2;
                break;
            case R.id.search_sex_2:
                mSex = 0;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_search_dialog_layout);
        initViews();
        initValues();
    }

    public void setOnOKClickListener(OnOKClickListener onOKClickListener) {
        this.onOKClickListener = onOKClickListener;
    }

    public interface OnOKClickListener {
        void onOKClick(View v, int year, int sex);
    }
}
