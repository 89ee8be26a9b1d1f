/*
 * Shows the profile of the user whose id arrives in the userId extra, loaded through
 * UserManager.loadUser, and closes the screen when no user can be loaded. Users whose professional
 * field is "1" get a short layout with name, gender, title, description and areas of expertise.
 * All others get number, nickname, gender, age and a medical history whose numeric codes are
 * turned into labels through lookup lists built in initViews. Whether R.id.layout is visible
 * depends on both the viewer's and the shown user's professional field.
 */
package cn.valrara.tangbang.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.model.Complication;
import cn.valrara.tangbang.model.KeyValue;
import cn.valrara.tangbang.model.NewUser;
import cn.valrara.tangbang.model.SymptomsOfOnset;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.activity.BaseActivity;

import java.util.ArrayList;

public class UserInfoActivity extends BaseActivity{

    /**
     * Set only in setupView; it stays null when the extra is empty or loadUser returns null, and
     * the activity then finishes instead of building views.
     */
    private NewUser mUser;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_user_info;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void setupView() {
        String userId = getIntent().getStringExtra("userId");
        // A null or empty id skips the load entirely, so mUser stays null and the branch below
        // closes the screen.
        if (!TextUtils.isEmpty(userId)) {
            mUser = UserManager.loadUser(this, userId);
        }
        if (mUser == null) {
            finish();
        } else {
            initViews();
        }
    }

    private void initViews() {
        if (mUser != null) {
            // R.id.layout is visible only when the signed-in viewer is professional and the shown
            // user is not; for example viewer "1" and user "0" gives VISIBLE, while a viewer who
            // is not "1" always gets GONE.
            if (!TextUtils.equals("1", UserManager.getCurrentUser().professional)) {
                findViewById(R.id.layout).setVisibility(View.GONE);
            } else {
                if (TextUtils.equals("1", mUser.professional)) {
                    findViewById(R.id.layout).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.layout).setVisibility(View.VISIBLE);
                }
            }
            // The professional profile hides rows 0 and 3 and shows rows 5 to 7; rows 1 and 2 are
            // visible in both branches, and the first label reads as a real name rather than a
            // nickname.
            if (TextUtils.equals("1", mUser.professional)) {
                findViewById(R.id.layout_0).setVisibility(View.GONE);
                findViewById(R.id.layout_1).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_2).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_3).setVisibility(View.GONE);
                findViewById(R.id.layout_5).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_6).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_7).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.tv_nick_name_text)).setText("姓名");
                ((TextView) findViewById(R.id.tv_nick_name)).setText(mUser.nick_name);
                ((TextView) findViewById(R.id.tv_gender)).setText(CommonUtils.genderText(mUser.gender));
                ((TextView) findViewById(R.id.tv_professional)).setText(mUser.title);
                ((TextView) findViewById(R.id.tv_des)).setText(mUser.description);
                ((TextView) findViewById(R.id.tv_areas_of_expertise)).setText(mUser.areas_of_expertise);
            } else {
                // The non-professional profile is the mirror image: rows 0 and 3 shown, rows 5 to
                // 7 hidden.
                findViewById(R.id.layout_0).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_1).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_2).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_3).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_5).setVisibility(View.GONE);
                findViewById(R.id.layout_6).setVisibility(View.GONE);
                findViewById(R.id.layout_7).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.tv_no)).setText(mUser.no);
                ((TextView) findViewById(R.id.tv_nick_name_text)).setText("昵称");
                ((TextView) findViewById(R.id.tv_nick_name)).setText(mUser.nick_name);
                ((TextView) findViewById(R.id.tv_gender)).setText(CommonUtils.genderText(mUser.gender));
                ((TextView) findViewById(R.id.tv_age)).setText(CommonUtils.getAge(mUser.birthday));
                
                // Codes "1" to "4" map to list positions 0 to 3 by subtracting one from the parsed
                // code.
                ArrayList<KeyValue> keyValues = new ArrayList<>();
                keyValues.add(new KeyValue("1", "1型糖尿病"));
                keyValues.add(new KeyValue("2", "2型糖尿病"));
                keyValues.add(new KeyValue("3", "妊娠糖尿病"));
                keyValues.add(new KeyValue("4", "特殊糖尿病"));

                TextView tv_8 = (TextView) findViewById(R.id.tv_8);
                if (TextUtils.isEmpty(mUser.disease_type)) {
                    tv_8.setText("");
                } else {
                    // Example: disease_type "2" gives index 1, the second entry; "0" or a negative
                    // code falls back to the first entry; a code above 4 throws
                    // IndexOutOfBoundsException and non-numeric text throws NumberFormatException.
                    KeyValue keyValue = Integer.parseInt(mUser.disease_type) > 0 ? keyValues.get(Integer.parseInt(mUser.disease_type) - 1) : keyValues.get(0);
                    tv_8.setText(keyValue.getSecond());
                }
                TextView tv_9 = (TextView) findViewById(R.id.tv_9);
                if (TextUtils.isEmpty(mUser.confirmed_at)) {
                    tv_9.setText("");
                } else {
                    // Only the first 10 characters are kept, so a 19-character timestamp is cut to
                    // its date part; shorter values are shown unchanged.
                    if (mUser.confirmed_at.length() >= 10) {
                        tv_9.setText(mUser.confirmed_at.substring(0, 10));
                    } else {
                        tv_9.setText(mUser.confirmed_at);
                    }
                }
                ArrayList<KeyValue> keyValues1 = new ArrayList<>();
                keyValues1.add(new KeyValue("1", "急性"));
                keyValues1.add(new KeyValue("2", "慢性"));
                TextView tv_10 = (TextView) findViewById(R.id.tv_10);
                if (TextUtils.isEmpty(mUser.mode_of_onset)) {
                    tv_10.setText("");
                } else {
                    // Code "1" maps to the first entry and "2" to the second; unlike disease_type
                    // there is no fallback, so "0" gives index -1 and throws.
                    KeyValue keyValue1 = keyValues1.get(Integer.parseInt(mUser.mode_of_onset) - 1);
                    tv_10.setText(keyValue1.getSecond());
                }
                // Symptom codes "1" to "18" map to positions 0 to 17 in this list by subtracting
                // one.
                ArrayList<SymptomsOfOnset> symptomsOfOnsets = new ArrayList<>();
                symptomsOfOnsets.add(new SymptomsOfOnset("1", "多饮", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("2", "多食", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("3", "多尿", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("4", "体重减轻", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("5", "疲劳乏力", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("6", "视力减退", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("7", "酮症酸中毒", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("8", "胃肠道反应", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("9", "脱水征", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("10", "泡沫尿", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("11", "口干", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("12", "饥饿", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("13", "皮肤感染", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("14", "浮肿", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("15", "手足麻木", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("16", "手抖", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("17", "低血糖昏迷", false));
                symptomsOfOnsets.add(new SymptomsOfOnset("18", "体检发现", false));
                TextView tv_11 = (TextView) findViewById(R.id.tv_11);
                if (TextUtils.isEmpty(mUser.symptoms_of_onset)) {
                    tv_11.setText("");
                } else {
                    // The field holds comma-separated codes; for example "1,4" shows the entries
                    // at positions 0 and 3 on separate lines, with no newline after the last one.
                    String[] ds = mUser.symptoms_of_onset.split(",");
                    for (int i = 0; i < ds.length; i++) {
                        SymptomsOfOnset symptomsOfOnset = symptomsOfOnsets.get(Integer.parseInt(ds[i]) - 1);
                        // append adds to the text the view already holds, so this relies on
                        // initViews running only once per activity.
                        tv_11.append(symptomsOfOnset.getName());
                        if (i != ds.length - 1) {
                            tv_11.append("\n");
                        }
                    }
                }

                // Complication codes "1" to "9" map to positions 0 to 8 in the same way as the
                // symptom codes.
                ArrayList<Complication> complications = new ArrayList<>();
                complications.add(new Complication("1", "无其他并发症", false));
                complications.add(new Complication("2", "糖尿病足病", false));
                complications.add(new Complication("3", "糖尿病肾病", false));
                complications.add(new Complication("4", "糖尿病视网膜病变", false));
                complications.add(new Complication("5", "糖尿病心脑血管病", false));
                complications.add(new Complication("6", "下肢静脉栓塞", false));
                complications.add(new Complication("7", "高尿酸血症", false));
                complications.add(new Complication("8", "脂肪肝", false));
                complications.add(new Complication("9", "急性并发症", false));
                TextView tv_12 = (TextView) findViewById(R.id.tv_12);
                if (TextUtils.isEmpty(mUser.complications)) {
                    tv_12.setText("");
                } else {
                    // Decoded like symptoms_of_onset: each comma-separated code minus one picks an
                    // entry, and the names are joined with newlines.
                    String[] cs = mUser.complications.split(",");
                    for (int i = 0; i < cs.length; i++) {
                        Complication complication = complications.get(Integer.parseInt(cs[i]) - 1);
                        tv_12.append(complication.getName());
                        if (i != cs.length - 1) {
                            tv_12.append("\n");
                        }
                    }
                }
            }
        }
    }
}
