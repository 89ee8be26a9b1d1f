/*
 * Profile of a user, mostly string fields; login state comes from userToken rather than a stored
 * flag.
 */
package cn.valrara.tangbang.model;

import android.text.TextUtils;

public class NewUser {

    public String userId;

    public String nick_name;

    public String head;

    public String gender;

    public String birthday;

    /**
     * Only this field decides isLogin, so setting it to null or an empty string makes isLogin
     * return false.
     */
    public String userToken;
    //用户积分
    public String userPoints;

    public String fans_size;
    public int status;
    public String follow_size;

    public String disease_type;
    public String areas_of_expertise;
    public String complications;
    public String title;
    public String no;

    public String distance;

    /** 用户类型 **/
    public String role;

    public String roleName;

    /** 患病日期 **/
    public String confirmed_at;
    /** 联系电话 **/
    public String phone;

    public String description;
    public String professional;
    public String mode_of_onset;
    public String symptoms_of_onset;
    public String relative_contact;
    public String last_login_at;
    public String location;
    public String city;

    /**
     * These five tips start null here, while User starts the same fields as empty strings.
     */
    public String sugar_tips = null;
    public String pressure_tips = null;
    public String weight_tips = null;
    public String food_tips = null;
    public String sport_tips = null;

    public String medalID;
    public String medalLevel;
    public String medal_size;
    public String medalImage;
    public String bgImage;

    /**
     * Example: userToken "abc" gives true; null or "" gives false, since TextUtils.isEmpty treats
     * both as empty.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(userToken);
    }
}
