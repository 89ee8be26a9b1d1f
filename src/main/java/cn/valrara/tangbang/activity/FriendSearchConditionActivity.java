/*
 * Lets the user pick friend-search filters (gender, age band, role, area) with four radio groups
 * plus a keyword box, then opens the result list. setupView first loads the last choices through
 * PrefHelper, checks the matching radio buttons and registers this class as listener. Each later
 * radio change updates a field and writes it back under the same key that setupView reads. The
 * confirm button hands the current fields to FriendSearchListActivity.start.
 */
package cn.valrara.tangbang.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.PrefHelper;

import com.support.libs.activity.BaseActivity;

public class FriendSearchConditionActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Gender code sent to the search; 0 is both the default and the value of the search_sex_2
     * button, so button suffixes and codes differ.
     */
    private int mGender = 0;
    /**
     * Age band as a "min,max" string in which -1 marks an open end, e.g. "40,-1" for 40 and above.
     */
    private String mAgeType = null;
    private int mRoleType = 0;
    /**
     * Area code, passed on to the list screen as its province/city value.
     */
    private int mRange = 0;
    private EditText mSearchText;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_friend_search_condition_layout;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        switch (id) {
            // 性别
            case R.id.search_sex_2:
                mGender = 0;
                PrefHelper.putInt2(FriendSearchConditionActivity.this, "prefs_choose_friend_sex", mGender);
                break;
            case R.id.search_sex_0:
                mGender = 1;
                PrefHelper.putInt2(FriendSearchConditionActivity.this, "prefs_choose_friend_sex", mGender);
                break;
            case R.id.search_sex_1:
                mGender = 2;
                PrefHelper.putInt2(FriendSearchConditionActivity.this, "prefs_choose_friend_sex", mGender);
                break;
            // 年龄
            case R.id.search_age_0:
                mAgeType = "-1,20";
                PrefHelper.putString2(FriendSearchConditionActivity.this, "prefs_choose_friend_age",
                                mAgeType);
                break;
            case R.id.search_age_1:
                mAgeType = "20,40";
                PrefHelper.putString2(FriendSearchConditionActivity.this, "prefs_choose_friend_age",
                                mAgeType);
                break;
            case R.id.search_age_2:
                mAgeType = "40,-1";
                PrefHelper.putString2(FriendSearchConditionActivity.this, "prefs_choose_friend_age",
                                mAgeType);
                break;
            // 角色类型
            case R.id.search_role_0:
                mRoleType = 0;
                PrefHelper.putInt2(FriendSearchConditionActivity.this, "prefs_choose_friend_role", mRoleType);
                break;
            case R.id.search_role_1:
                mRoleType = 1;
                PrefHelper.putInt2(FriendSearchConditionActivity.this, "prefs_choose_friend_role", mRoleType);
                break;

            // Area buttons map straight to codes 0, 1 and 2.
            case R.id.search_area_0:
                mRange = 0;
                PrefHelper.putInt2(FriendSearchConditionActivity.this, "prefs_choose_friend_province", mRange);
                break;
            case R.id.search_area_1:
                mRange = 1;
                PrefHelper.putInt2(FriendSearchConditionActivity.this, "prefs_choose_friend_province", mRange);
                break;
            case R.id.search_area_2:
                mRange = 2;
                PrefHelper.putInt2(FriendSearchConditionActivity.this, "prefs_choose_friend_province", mRange);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        FriendSearchListActivity.start(this, mSearchText.getText().toString().trim(), mGender, mAgeType, mRoleType,
                        mRange);
    }

    @Override
    protected void setupView() {

        // Preferences are read before any listener is attached, so the fields already hold the
        // saved values when check() below fires onCheckedChanged, and the callback just stores the
        // same value again.
        mAgeType = PrefHelper.getString2(FriendSearchConditionActivity.this, "prefs_choose_friend_age",
                        "-1,20");
        mGender = PrefHelper.getInt2(FriendSearchConditionActivity.this, "prefs_choose_friend_sex", 0);

        mRoleType = PrefHelper.getInt2(FriendSearchConditionActivity.this, "prefs_choose_friend_role", 0);

        mRange = PrefHelper.getInt2(FriendSearchConditionActivity.this, "prefs_choose_friend_province", 0);

        mSearchText = (EditText) findViewById(R.id.et_search);

        RadioGroup sex = (RadioGroup) findViewById(R.id.search_sex);
        sex.setOnCheckedChangeListener(this);
        // Reverses the gender mapping: 0 selects sex_2, 1 selects sex_0, and any other stored
        // value selects sex_1 (code 2).
        int id = (mGender == 0) ? R.id.search_sex_2 : ((mGender == 1) ? R.id.search_sex_0 : R.id.search_sex_1);
        sex.check(id);

        RadioGroup age = (RadioGroup) findViewById(R.id.search_age);
        age.setOnCheckedChangeListener(this);
        // Any age string other than "-1,20" or "20,40" falls through to search_age_2.
        id = TextUtils.equals(mAgeType, "-1,20") ? R.id.search_age_0 : ((TextUtils.equals(mAgeType, "20,40")) ? R.id.search_age_1
                        : R.id.search_age_2);
        age.check(id);

        RadioGroup role = (RadioGroup) findViewById(R.id.search_role);
        role.setOnCheckedChangeListener(this);
        id = (mRoleType == 0) ? R.id.search_role_0 : (R.id.search_role_1);
        role.check(id);

        RadioGroup area = (RadioGroup) findViewById(R.id.search_area);
        area.setOnCheckedChangeListener(this);
        // Values other than 0 or 1 select the third area button.
        id = (mRange == 0) ? R.id.search_area_0 : (mRange == 1 ? R.id.search_area_1 : R.id.search_area_2);
        area.check(id);

        findViewById(R.id.search_confirm).setOnClickListener(this);
    }
}
