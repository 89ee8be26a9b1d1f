/*
 * Robolectric tests for the profile screens and the password change, with assertions made on the
 * user records in StubServer.users after each save. The profile helper logs in and opens the Me
 * tab header, and the class of screen that opens depends on the user. Further helpers drive the
 * pieces a profile screen opens: save fires the toolbar action, nickname, date, tick and edit fill
 * child screens and dialogs, and crop answers the crop request with a bitmap. The rule tests share
 * user 10603 and expect its stored birthday and nickname to stay as they were. passwordRules
 * restores the password it changes in a finally block.
 */
package cn.valrara.tangbang;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import android.support.v7.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.valrara.tangbang.activity.LoginNewActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.ModifyPasswordActivity;
import cn.valrara.tangbang.activity.NicknameActivity;
import cn.valrara.tangbang.activity.PersonalInfo2Activity;
import cn.valrara.tangbang.activity.ProfessionalInfoActivity;
import cn.valrara.tangbang.widget.wheel.WheelView;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile (avatar, nickname, birthday, diabetes data) and my password; then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ProfileEditTest {

    /** The Me tab's header, from the launcher of a saved login. */
    static <T extends Activity> T profile(String phone, Class<T> screen) {
        // Every helper user logs in with the password 123456.
        MainActivity main = AppDriver.loggedIn(phone, "123456");
        main.findViewById(R.id.indicator_four).performClick();
        // Lets the tab switch settle before the header is clicked.
        AppDriver.idleFor(300);
        main.findViewById(R.id.me_detail).performClick();
        return AppDriver.follow(main, screen);
    }

    static void save(Activity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_right, 0);
        // Gives the save action's handlers and any replies time to run before the caller checks
        // the outcome.
        AppDriver.idleFor(100);
    }

    /** Types the nickname on NicknameActivity and confirms; the screen that opened it gets the result. */
    static NicknameActivity nickname(Activity info, String name) {
        // layout_1 is the row that opens the nickname screen.
        info.findViewById(R.id.layout_1).performClick();
        NicknameActivity nick = AppDriver.follow(info, NicknameActivity.class);
        ((EditText) nick.findViewById(R.id.et_nickname)).setText(name);
        save(nick);
        // Robolectric doesn't pass a finished screen's result back by itself, so it is handed over
        // here. A refused nickname keeps the screen open, and then nothing is passed back.
        if (nick.isFinishing()) HealthDriver.returnResult(nick, info);
        return nick;
    }

    /** Picks the date on the wheels of the date dialog the row opens. */
    static void date(Activity activity, int row, int year, int month, int day) {
        activity.findViewById(row).performClick();
        // The wheels are found in view-tree order: year, then month, then day.
        View dialog = AppDriver.dialog();
        List<WheelView> wheels = new ArrayList<WheelView>();
        collect(dialog, wheels);
        // The wheels are zero-based: 1972-08-09 sets the items at 72, 7 and 8.
        wheels.get(0).setCurrentItem(year - 1900);
        wheels.get(1).setCurrentItem(month - 1);
        wheels.get(2).setCurrentItem(day - 1);
        AppDriver.click(dialog, "确定");
    }

    static void collect(View view, List<WheelView> out) {
        // Pre-order depth-first walk, so the wheels come out in the order they appear in the
        // layout.
        if (view instanceof WheelView) out.add((WheelView) view);
        // The instanceof test in the loop condition stops the walk at views that have no children.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            collect(((android.view.ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Ticks the named rows of the checkbox dialog the row opens, then confirms. */
    static void tick(Activity activity, int row, String... names) {
        // Each name is found as text in the dialog's list, and its parent row's item_1 checkbox is
        // clicked. btn_right then confirms the whole selection.
        activity.findViewById(row).performClick();
        AppDriver.idleFor(100);
        View dialog = AppDriver.dialog();
        ListView list = (ListView) dialog.findViewById(R.id.listView);
        for (String name : names) {
            View item = (View) AppDriver.find(list, name).getParent();
            item.findViewById(R.id.item_1).performClick();
        }
        dialog.findViewById(R.id.btn_right).performClick();
        AppDriver.idleFor(100);
    }

    /** The crop screen hands back a 200x200 picture, as "return-data" asks. */
    static void crop(Activity activity) {
        // Checks that the crop request's source file exists, then replies RESULT_OK with the
        // picture in the "data" extra.
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertTrue(new File(crop.getData().getPath()).exists());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }

    /** Stands in for the system's media store, which a camera intent with a file as its output asks to scan the file. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        /**
         * Returns true so the provider registers. Every other method answers with an empty or null
         * value.
         */
        public boolean onCreate() { return true; }
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) { return new android.os.Bundle(); }
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(android.net.Uri u) { return null; }
        public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes an 8x8 PNG to the cache directory and overwrites it on each call, so every caller
     * gets a fresh file.
     */
    static File photo() throws Exception {
        File photo = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** A patient edits the profile (saved, and shown again after a new start) and changes the password. */
    @Test
    public void editProfileAndPassword() throws Exception {
        PersonalInfo2Activity info = profile("13800000601", PersonalInfo2Activity.class);
        JSONObject user = StubServer.users.get("10601");
        // Checks the name, birthday, diabetes type and symptom that StubServer stores for user
        // 10601 before any edit.
        assertTrue(AppDriver.texts(info).containsAll(Arrays.asList("赵一鸣", "1970-05-06", "2型糖尿病", "多饮")));
        // the avatar: from the gallery, then from the camera, each cropped and uploaded
        info.findViewById(R.id.head_layout).performClick();
        AppDriver.click(AppDriver.dialog(), "从相册选择");
        Intent pick = shadowOf(info).getNextStartedActivity();
        // Answers the gallery request with the photo file, in the reply that ForumTest.picked
        // builds.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, ForumTest.picked(photo()));
        crop(info);
        // The upload is done once head_icon holds a /files/ path.
        AppDriver.idleUntil(() -> user.optString("head_icon").contains("/files/"));
        String first = user.getString("head_icon");
        info.findViewById(R.id.head_layout).performClick();
        // Registered before the camera option is chosen, so the media store authority resolves
        // when the camera flow uses it.
        org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        AppDriver.click(AppDriver.dialog(), "拍照");
        Intent camera = shadowOf(info).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Puts the picture where the app reads the camera's output, AppConfig.tempDir plus
        // tmp.jpg. The camera reply itself therefore carries no data.
        java.nio.file.Files.copy(photo().toPath(), new File(cn.valrara.tangbang.common.AppConfig.tempDir + "tmp.jpg").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        crop(info);
        // A second upload must replace the first head_icon value.
        AppDriver.idleUntil(() -> !first.equals(user.optString("head_icon")));
        // nickname, birthday, symptoms and complications, then 保存
        nickname(info, "赵大鸣");
        date(info, R.id.layout_4, 1972, 8, 9);
        tick(info, R.id.layout_9, "多尿");
        tick(info, R.id.layout_10, "糖尿病肾病", "脂肪肝");
        save(info);
        AppDriver.idleUntil(info::isFinishing);
        assertEquals("保存成功", AppDriver.toast());
        // Ticked symptoms and complications are stored as comma-separated codes, not as their
        // names.
        assertEquals(Arrays.asList("赵大鸣", "1972-08-09", "1,3", "3,8"), Arrays.asList(user.getString("nick_name"),
                user.getString("birthday"), user.getString("symptoms_of_onset"), user.getString("complications")));
        // a new start reads the profile back from users/user_info
        info = profile("13800000601", PersonalInfo2Activity.class);
        // On screen the ticked names are joined with newlines; the complications text also ends in
        // one.
        assertTrue(AppDriver.texts(info).containsAll(Arrays.asList("赵大鸣", "1972-08-09", "多饮\n多尿", "糖尿病肾病\n脂肪肝\n")));
        // the password: the login screen follows, where only the new one logs in
        info.findViewById(R.id.layout_password).performClick();
        ModifyPasswordActivity password = AppDriver.follow(info, ModifyPasswordActivity.class);
        ((EditText) password.findViewById(R.id.cur_password_edittext)).setText("123456");
        ((EditText) password.findViewById(R.id.new_password_edittext)).setText("tang2024");
        // A changed password sends the user to the login screen.
        save(password);
        LoginNewActivity login = AppDriver.follow(password, LoginNewActivity.class);
        // The old password must now fail.
        AppDriver.typeLogin(login, "13800000601", "123456");
        AppDriver.idleUntil(() -> "密码错误".equals(AppDriver.toast()));
        AppDriver.typeLogin(login, "13800000601", "tang2024");
        AppDriver.idleUntil(login::isFinishing); // back to the app that is still open
        // The login that succeeds stores the new password in the preferences.
        assertEquals("tang2024", cn.valrara.tangbang.common.PrefHelper.getString2(login, "prefs_password", null));
    }

    /** A professional's header opens the professional screen: avatar, nickname, gender, introduction and expertise are saved. */
    @Test
    public void professionalProfile() throws Exception {
        ProfessionalInfoActivity info = profile("13800000602", ProfessionalInfoActivity.class);
        JSONObject user = StubServer.users.get("10602");
        // The professional user 10602 shows a different set of fields: a title and an expertise
        // instead of the diabetes data.
        assertTrue(AppDriver.texts(info).containsAll(Arrays.asList("钱文远", "1968-09-10", "内分泌科医生", "糖尿病饮食")));
        // On this screen the avatar opens the gallery at once, with no dialog to choose a source
        // first.
        info.findViewById(R.id.person_icon).performClick();
        Intent pick = shadowOf(info).getNextStartedActivity();
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, ForumTest.picked(photo()));
        crop(info);
        AppDriver.idleUntil(() -> user.optString("head_icon").contains("/files/"));
        nickname(info, "钱大夫");
        // choose_sex_1 is stored on the server as gender "2".
        info.findViewById(R.id.choose_sex_1).performClick();
        edit(info, R.id.layout_6, "内分泌科主治医师，从医十年");
        edit(info, R.id.layout_7, "1型糖尿病，胰岛素泵");
        save(info);
        AppDriver.idleUntil(info::isFinishing);
        assertEquals(Arrays.asList("钱大夫", "2", "内分泌科主治医师，从医十年", "1型糖尿病，胰岛素泵"), Arrays.asList(user.getString("nick_name"),
                user.getString("gender"), user.getString("description"), user.getString("areas_of_expertise")));
    }

    /**
     * Opens the row's text dialog, types into et_content and confirms with btn_right.
     */
    static void edit(Activity activity, int row, String text) {
        activity.findViewById(row).performClick();
        AppDriver.idleFor(100);
        ((EditText) AppDriver.dialog().findViewById(R.id.et_content)).setText(text);
        AppDriver.dialog().findViewById(R.id.btn_right).performClick();
    }

    /** A wrong current password, a new one of the wrong form: the screen's own answers; a password changed elsewhere: the server's. */
    @Test
    public void passwordRules() throws Exception {
        PersonalInfo2Activity info = profile("13800000603", PersonalInfo2Activity.class);
        info.findViewById(R.id.layout_password).performClick();
        ModifyPasswordActivity password = AppDriver.follow(info, ModifyPasswordActivity.class);
        // Each case holds the current password, the new one and the dialog message expected. Both
        // cases are refused before anything reaches the server.
        String[][] cases = {{"654321", "abc12345", "当前密码不正确，请重新输入"}, {"123456", "12345", "请输入6-20位数字或字母组成的新密码"}};
        for (String[] c : cases) {
            ((EditText) password.findViewById(R.id.cur_password_edittext)).setText(c[0]);
            ((EditText) password.findViewById(R.id.new_password_edittext)).setText(c[1]);
            save(password);
            // Each refusal shows a dialog that must be dismissed before the next case.
            assertTrue(AppDriver.texts(AppDriver.dialog()).contains(c[2]));
            AppDriver.click(AppDriver.dialog(), "确定");
        }
        JSONObject user = StubServer.users.get("10603");
        // Keeps the stored password so the finally block can restore it for other tests.
        String old = user.getString("password");
        user.put("password", "E39249FB2E8EC74FE0BF5CC44F3DF874"); // 222222, set on another phone
        try {
            ((EditText) password.findViewById(R.id.new_password_edittext)).setText("abc12345");
            save(password);
            AppDriver.idleUntil(() -> "原密码错误".equals(AppDriver.toast()));
            // The server's refusal leaves the screen open.
            assertTrue(!password.isFinishing());
        } finally {
            user.put("password", old);
        }
    }

    /** NicknameActivity: nothing to confirm while empty; blanks and more than 8 characters get its toasts and stay. */
    @Test
    public void nicknameRules() throws Exception {
        PersonalInfo2Activity info = profile("13800000603", PersonalInfo2Activity.class);
        // Each case holds the nickname and the expected toast, or null when none is checked. The
        // last case has nine characters, one more than allowed.
        String[][] cases = {{"", null}, {"   ", "昵称至少1个字符"}, {"孙晓雯的第二个昵称", "昵称最多8个字符"}};
        for (String[] c : cases) {
            NicknameActivity nick = nickname(info, c[0]);
            assertTrue(!nick.isFinishing());
            if (c[1] != null) assertEquals(c[1], AppDriver.toast());
        }
        // None of the cases changes the nickname shown on the profile.
        assertEquals("孙晓雯", ((android.widget.TextView) info.findViewById(R.id.tv_1)).getText().toString());
    }

    /** A birthday after today is refused; an age below the years of illness is not saved; leaving unsaved asks first. */
    @Test
    public void birthdayRules() throws Exception {
        PersonalInfo2Activity info = profile("13800000603", PersonalInfo2Activity.class);
        JSONObject user = StubServer.users.get("10603");
        // Next year is in the future whatever day the test runs.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        date(info, R.id.layout_4, year + 1, 1, 1);
        assertEquals("出生时间不能超过今天", AppDriver.toast());
        // A refused date leaves the birthday row as it was.
        assertEquals("1995-01-02", ((android.widget.TextView) info.findViewById(R.id.tv_4)).getText().toString());
        date(info, R.id.layout_4, 2000, 1, 1);
        // A birthday in 2000 with a diagnosis in 1990 gives an age below the years of illness.
        date(info, R.id.layout_7, 1990, 1, 1); // ill for longer than alive
        save(info);
        assertEquals("亲，年龄不能小于病程，是不是填错了", AppDriver.toast());
        // Leaving with unsaved changes asks first; answering no closes the screen without saving.
        info.onBackPressed();
        assertTrue(AppDriver.texts(AppDriver.dialog()).contains("内容尚未保存，是否保存？"));
        AppDriver.click(AppDriver.dialog(), "否");
        assertTrue(info.isFinishing());
        // StubServer keeps the birthday that was stored before the test.
        assertEquals("1995-01-02", user.getString("birthday"));
    }

    /** Only the diagnosis date is picked: it is checked against the stored birthday, and saved. */
    @Test
    public void aDiagnosisDateAloneIsSaved() throws Exception {
        PersonalInfo2Activity info = profile("13800000603", PersonalInfo2Activity.class);
        JSONObject user = StubServer.users.get("10603");
        // Only the diagnosis row is changed; the birthday stays at its stored value.
        date(info, R.id.layout_7, 2012, 7, 7);
        save(info);
        AppDriver.idleUntil(info::isFinishing);
        assertEquals("保存成功", AppDriver.toast());
        // The picked date is saved as confirmed_at.
        assertEquals("2012-07-07", user.getString("confirmed_at"));
    }
}
