/*
 * Holds the profile and session of a user and moves it between Android components as a Parcelable.
 * Identity for equals and hashCode is other_id, not user_id. writeToParcel and
 * CREATOR.createFromParcel must handle the same fields in the same order. reset clears most of the
 * profile back to null. Most profile fields are private strings reached through plain getters and
 * setters.
 */
package cn.valrara.tangbang.model;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {

    /**
     * Public flag that also has isLogin and setLogin accessors; reset sets it back to false.
     */
    public boolean isLogin = false;

    /**
     * Not used by equals or hashCode; those read other_id.
     */
    public String user_id;

    /**
     * Cleared by reset and carried through the parcel right after user_id.
     */
    public String user_session_key;

    public String origin;

    private String head_icon_100_100;

    private String head_icon_50_50;

    private String head_icon;

    private String nick_name;

    private String description;

    private String fans_size;

    private String follow_size;

    private String no;

    private String gender;

    private String birthday;

    private String telNum;

    private String distance;

    private String professional;

    private String title;

    private String location;

    private String areas_of_expertise;

    private String disease_type;

    /** 患病日期 **/
    private String confirmed_at;

    private String mode_of_onset;

    private String symptoms_of_onset;

    private String relative_contact;

    private String complications;

    /**
     * Identity key: equals compares it and hashCode parses it as an int, so it is expected to hold
     * a decimal number.
     */
    private String other_id;

    private String last_login_at;

    /** 用户类型 **/
    private String role;

    /**
     * reset leaves role and roleName as they were; the parcel carries both right after
     * complications.
     */
    private String roleName;

    /**
     * The five tips start as empty strings, and reset leaves them untouched. A parcel round trip
     * keeps whatever value was written, null included.
     */
    public String sugar_tips = "";
    public String pressure_tips = "";
    public String weight_tips = "";
    public String food_tips = "";
    public String sport_tips = "";

    /**
     * Has no accessor in this class; it is only filled from a parcel and written back to one.
     */
    private String city;

    /**
     * Leaves every field null, except isLogin false and the tips as empty strings.
     */
    public User() {
    }

    /**
     * Sets other_id, not user_id, so the result takes part in equals and hashCode by that id;
     * every other field keeps its default.
     */
    public User(String userId, String userName) {
        other_id = userId;
        nick_name = userName;
    }

    /**
     * Returns the same CREATOR instance used by the Parcelable machinery.
     */
    public static Creator<User> getCreator() {
        return CREATOR;
    }

    @Override
    public boolean equals(Object o) {
        // Starts false, and only a non-empty other_id can turn it true. So users with a null or
        // empty other_id compare unequal to every object, themselves included.
        boolean equal = false;
        if (other_id != null && other_id.length() != 0) {
            User userInfo = (User) o;
            // Example: other_id "7" against another user whose other_id is "7" gives true,
            // whatever their user_id or nick_name.
            equal = other_id.equals(userInfo.getOther_id());
        }
        return equal;
    }

    public String getAreas_of_expertise() {
        return areas_of_expertise;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getComplications() {
        return complications;
    }

    public String getConfirmed_at() {
        return confirmed_at;
    }

    public String getDescription() {
        return description;
    }

    public String getDisease_type() {
        return disease_type;
    }

    public String getDistance() {
        return distance;
    }

    public String getFans_size() {
        return fans_size;
    }

    public String getFollow_size() {
        return follow_size;
    }

    public String getFood_tips() {
        return food_tips;
    }

    public String getGender() {
        return gender;
    }

    public String getHead_icon() {
        return head_icon;
    }

    public String getHead_icon_100_100() {
        return head_icon_100_100;
    }

    public String getHead_icon_50_50() {
        return head_icon_50_50;
    }

    public String getLast_login_at() {
        return last_login_at;
    }

    public String getLocation() {
        return location;
    }

    public String getMode_of_onset() {
        return mode_of_onset;
    }

    public String getNick_name() {
        return nick_name;
    }

    public String getNo() {
        return no;
    }

    public String getOrigin() {
        return origin;
    }

    public String getOther_id() {
        return other_id;
    }

    public String getPressure_tips() {
        return pressure_tips;
    }

    public String getProfessional() {
        return professional;
    }

    public String getRelative_contact() {
        return relative_contact;
    }

    public String getRole() {
        return role;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getSport_tips() {
        return sport_tips;
    }

    public String getSugar_tips() {
        return sugar_tips;
    }

    public String getSymptoms_of_onset() {
        return symptoms_of_onset;
    }

    public String getTelNum() {
        return telNum;
    }

    public String getTitle() {
        return title;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUser_session_key() {
        return user_session_key;
    }

    public String getWeight_tips() {
        return weight_tips;
    }

    @Override
    public int hashCode() {
        // Example: other_id "1024" gives hash 1024, and a null or empty other_id falls back to the
        // identity hash. The id must parse as an int, or Integer.parseInt throws
        // NumberFormatException.
        return other_id != null && other_id.length() != 0 ? Integer.parseInt(other_id)
                : super.hashCode();
    }

    /**
     * Reads the public flag directly; setLogin and reset are the other writers inside this class.
     */
    public boolean isLogin() {
        return isLogin;
    }

    /**
     * Clears the session and most profile fields to null and sets isLogin to false. role,
     * roleName, city and the five tips fields keep their current values.
     */
    public void reset() {
        isLogin = false;
        user_id = null;
        user_session_key = null;
        origin = null;
        head_icon_100_100 = null;
        head_icon_50_50 = null;
        head_icon = null;
        other_id = null;
        nick_name = null;
        description = null;
        fans_size = null;
        follow_size = null;
        no = null;
        gender = null;
        birthday = null;
        telNum = null;
        title = null;
        professional = null;
        location = null;
        location = null;
        areas_of_expertise = null;
        disease_type = null;
        confirmed_at = null;
        mode_of_onset = null;
        symptoms_of_onset = null;
        relative_contact = null;
        complications = null;
        last_login_at = null;
        distance = null;
    }

    public void setAreas_of_expertise(String areas_of_expertise) {
        this.areas_of_expertise = areas_of_expertise;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setComplications(String complications) {
        this.complications = complications;
    }

    public void setConfirmed_at(String confirmed_at) {
        this.confirmed_at = confirmed_at;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisease_type(String disease_type) {
        this.disease_type = disease_type;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public void setFans_size(String fans_size) {
        this.fans_size = fans_size;
    }

    public void setFollow_size(String follow_size) {
        this.follow_size = follow_size;
    }

    public void setFood_tips(String food_tips) {
        this.food_tips = food_tips;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHead_icon(String head_icon) {
        this.head_icon = head_icon;
    }

    public void setHead_icon_100_100(String head_icon_100_100) {
        this.head_icon_100_100 = head_icon_100_100;
    }

    public void setHead_icon_50_50(String head_icon_50_50) {
        this.head_icon_50_50 = head_icon_50_50;
    }

    public void setLast_login_at(String last_login_at) {
        this.last_login_at = last_login_at;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public void setMode_of_onset(String mode_of_onset) {
        this.mode_of_onset = mode_of_onset;
    }

    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setOther_id(String other_id) {
        this.other_id = other_id;
    }

    public void setPressure_tips(String pressure_tips) {
        this.pressure_tips = pressure_tips;
    }

    public void setProfessional(String professional) {
        this.professional = professional;
    }

    public void setRelative_contact(String relative_contact) {
        this.relative_contact = relative_contact;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setSport_tips(String sport_tips) {
        this.sport_tips = sport_tips;
    }

    public void setSugar_tips(String sugar_tips) {
        this.sugar_tips = sugar_tips;
    }

    public void setSymptoms_of_onset(String symptoms_of_onset) {
        this.symptoms_of_onset = symptoms_of_onset;
    }

    /**
     * Stores the given number in telNum, which getTelNum returns and the parcel carries.
     */
    public void setTelNum(String mobile) {
        this.telNum = mobile;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUser_session_key(String user_session_key) {
        this.user_session_key = user_session_key;
    }

    public void setWeight_tips(String weight_tips) {
        this.weight_tips = weight_tips;
    }

    @Override
    public String toString() {
        // Returns nick_name alone, which is null until set, so a User can print as null.
        return nick_name;
    }

    // 从Parcel容器中读取User对象数据
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        // 实现从source中创建出类的实例的功能
        @Override
        public User createFromParcel(Parcel source) {
            // Reads back, in the same order, each value that writeToParcel writes. A change to
            // either list must be mirrored in the other, or later fields receive shifted values.
            User user = new User();
            // A stored 0 means logged in, because writeToParcel writes 0 for true and 1 for false.
            // Example: true is written as 0 and read back as true.
            user.isLogin = (source.readInt() == 0);
            user.user_id = source.readString();
            user.user_session_key = source.readString();
            user.origin = source.readString();
            user.head_icon_100_100 = source.readString();
            user.head_icon_50_50 = source.readString();
            user.head_icon = source.readString();
            user.other_id = source.readString();
            user.nick_name = source.readString();
            user.description = source.readString();
            user.fans_size = source.readString();
            user.follow_size = source.readString();
            user.no = source.readString();
            user.gender = source.readString();
            user.birthday = source.readString();
            user.telNum = source.readString();
            user.professional = source.readString();
            user.title = source.readString();
            user.location = source.readString();
            user.areas_of_expertise = source.readString();
            user.disease_type = source.readString();
            user.confirmed_at = source.readString();
            user.mode_of_onset = source.readString();
            user.symptoms_of_onset = source.readString();
            user.relative_contact = source.readString();
            user.complications = source.readString();
            user.role = source.readString();
            user.roleName = source.readString();
            user.last_login_at = source.readString();
            user.distance = source.readString();

            // city sits between distance and the tips in both methods; moving it on one side only
            // would shift every later string.
            user.city = source.readString();

            // Overwrites the empty-string defaults from the constructor with whatever was written,
            // null included.
            user.sugar_tips = source.readString();
            user.pressure_tips = source.readString();
            user.weight_tips = source.readString();
            user.food_tips = source.readString();
            user.sport_tips = source.readString();

            return user;
        }

        // 创建指定长度的数组
        @Override
        public User[] newArray(int size) {
            // Returns an array of the given size with every slot null, as the Parcelable contract
            // expects.
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    // 序列化功能对象将被写入Parcel
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Inverted encoding: true is written as 0 and false as 1, matching the read in
        // createFromParcel.
        dest.writeInt(isLogin ? 0 : 1);
        // Strings follow in a fixed order that createFromParcel reads in the same sequence;
        // writeString accepts null.
        dest.writeString(user_id);
        dest.writeString(user_session_key);
        dest.writeString(origin);
        dest.writeString(head_icon_100_100);
        dest.writeString(head_icon_50_50);
        dest.writeString(head_icon);
        dest.writeString(other_id);
        dest.writeString(nick_name);
        dest.writeString(description);
        dest.writeString(fans_size);
        dest.writeString(follow_size);
        dest.writeString(no);
        dest.writeString(gender);
        dest.writeString(birthday);
        dest.writeString(telNum);
        dest.writeString(professional);
        dest.writeString(title);
        dest.writeString(location);
        dest.writeString(areas_of_expertise);
        dest.writeString(disease_type);
        dest.writeString(confirmed_at);
        dest.writeString(mode_of_onset);
        dest.writeString(symptoms_of_onset);
        dest.writeString(relative_contact);
        dest.writeString(complications);
        dest.writeString(role);
        dest.writeString(roleName);
        dest.writeString(last_login_at);
        dest.writeString(distance);

        // Written here though the class has no setter for it, so it round-trips only a value that
        // came from a parcel.
        dest.writeString(city);

        // The tips come last on both sides; new fields added after them in both methods keep the
        // existing order intact.
        dest.writeString(sugar_tips);
        dest.writeString(pressure_tips);
        dest.writeString(weight_tips);
        dest.writeString(food_tips);
        dest.writeString(sport_tips);
    }
}
