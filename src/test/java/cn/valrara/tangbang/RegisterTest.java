/*
 * Robolectric tests that register new accounts through the login screen's register tab and the
 * screens after it. The helpers chain in order: askCode fills in the phone and password and asks
 * for a code; checkCode reads the code the stub server kept in AccountRoutes.codes and submits it;
 * pickRole sets the nickname and role; registered waits until the server account and the app's
 * current user agree. Each helper returns the screen the next one needs. A further test continues
 * from the doctor role through certificate upload, details and the clause page, and
 * AppDriver.reset runs after each test.
 */
package cn.valrara.tangbang;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import cn.valrara.tangbang.activity.LoginNewActivity;
import cn.valrara.tangbang.activity.MainActivity;
import cn.valrara.tangbang.activity.NicknameActivity;
import cn.valrara.tangbang.activity.Protocol1Activity;
import cn.valrara.tangbang.activity.Protocol2Activity;
import cn.valrara.tangbang.activity.Protocol4Activity;
import cn.valrara.tangbang.activity.Regist3Activity;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.update.UserManager;
import stubs.server.AccountRoutes;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register with an SMS code and doctor certification, with the registration rules. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @After
    public void tearDown() {
        AppDriver.reset();
    }

    /** The register tab: types the phone and password and asks for a code. */
    static LoginNewActivity askCode(String phone, String password) {
        LoginNewActivity login = AppDriver.loginScreen();
        ((ViewPager) login.findViewById(R.id.login_viewpager)).setCurrentItem(1);
        // Lets the pager's switch to the register page run before its fields are filled.
        AppDriver.idleFor(100);
        ((EditText) login.findViewById(R.id.register_password)).setText(password);
        ((EditText) login.findViewById(R.id.register_phone)).setText(phone);
        login.findViewById(R.id.btn_code).performClick();
        return login;
    }

    /** Enters the code the server sent and goes on to the nickname screen. */
    static NicknameActivity checkCode(LoginNewActivity login, String phone) {
        // The stub server records each code it sends under the phone number, so the test waits for
        // that entry instead of an SMS.
        AppDriver.idleUntil(() -> AccountRoutes.codes.containsKey(phone));
        ((EditText) login.findViewById(R.id.register_code)).setText(AccountRoutes.codes.get(phone));
        // Submits the code; only a correct code leads on to the nickname screen returned below.
        login.findViewById(R.id.register_btn).performClick();
        return AppDriver.follow(login, NicknameActivity.class);
    }

    /** Nickname, then the role grid (position, or none when -1), then 下一步. */
    static Regist3Activity pickRole(NicknameActivity nick, String nickname, int position) {
        ((EditText) nick.findViewById(R.id.et_nickname)).setText(nickname);
        nick.findViewById(R.id.button_next).performClick();
        Regist3Activity roles = AppDriver.follow(nick, Regist3Activity.class);
        GridView grid = (GridView) roles.findViewById(R.id.gv_role);
        // Clicks the grid cell's child view at that position; -1 skips the click and leaves no
        // role chosen.
        if (position >= 0) grid.performItemClick(grid.getChildAt(position), position, position);
        roles.findViewById(R.id.btn_next).performClick();
        return roles;
    }

    static JSONObject serverUser(String phone) {
        // Linear scan of the stub users by phone; returns null when none matches, so callers can
        // poll until the account exists.
        for (JSONObject u : StubServer.users.values()) if (phone.equals(u.optString("phone"))) return u;
        return null;
    }

    /** Waits for the account and the user_info after it, then for Regist3Activity's 1 s pause. */
    static void registered(String phone) {
        // Ready when the stub account for the phone exists, its id is the app's logged-in user id,
        // and the current user has a nickname, showing that the user info was fetched.
        AppDriver.idleUntil(() -> serverUser(phone) != null && serverUser(phone).optString("id").equals(UserManager.getUserId())
                && UserManager.getCurrentUser().nick_name != null);
        // 1100 ms covers the 1 s pause with 100 ms to spare, so the next screen has been started
        // before callers follow it.
        AppDriver.idleFor(1100);
    }

    /** A chat message to the user reaches the app's messages: the app has logged its chat client in. */
    static void chatReceives(String userId) throws Exception {
        // Sends from user 10002 through ChatTest's helper.
        ChatTest.send("10002", userId, "欢迎来到糖帮");
        AppDriver.idleUntil(() -> {
            // A Message2 row for the user appears only once the app's chat client has received and
            // stored the message.
            try (Cursor c = TangApp.context.getContentResolver().query(ProviderContract.Message2.contentUri, null, "userId=?", new String[]{userId}, null)) {
                return c.getCount() > 0;
            }
        });
    }

    @Test
    public void registerWithSmsCodeThenLogInWithTheSamePassword() throws Exception {
        // Each row holds phone, password, nickname, grid position and the role the server must
        // store; for example, position 1 is expected as role "2" and position 0 as role "1".
        String[][] people = {{"13911110001", "abc123", "新糖友", "1", "2"}, {"13911110002", "xyz789", "小张", "0", "1"}};
        for (String[] p : people) {
            Regist3Activity roles = pickRole(checkCode(askCode(p[0], p[1]), p[0]), p[2], Integer.parseInt(p[3]));
            registered(p[0]);
            AppDriver.follow(roles, MainActivity.class);
            JSONObject user = serverUser(p[0]);
            assertEquals(p[2], user.optString("nick_name"));
            assertEquals(p[4], user.optString("role"));
            assertEquals(p[2], UserManager.getCurrentUser().nick_name);
            chatReceives(user.optString("id"));

            // Logging in again with the same phone and password must give back the same user id,
            // showing the registered password works.
            AppDriver.logIn(p[0], p[1]);
            assertEquals(user.optString("id"), UserManager.getUserId());
        }
    }

    @Test
    public void registrationMistakesGetTheirAnswers() {
        // a number that is already registered
        askCode("13800000001", "abc123");
        AppDriver.idleUntil(() -> "输入的手机号已注册".equals(AppDriver.toast()));
        // A rejected number never gets a code stored on the stub server.
        assertFalse(AccountRoutes.codes.containsKey("13800000001"));

        // a wrong code
        LoginNewActivity login = askCode("13911110003", "abc123");
        AppDriver.idleUntil(() -> AccountRoutes.codes.containsKey("13911110003"));
        // Chooses a code sure to differ from the one sent: "0000", unless the sent code is "0000",
        // in which case it uses "1111".
        String wrong = "0000".equals(AccountRoutes.codes.get("13911110003")) ? "1111" : "0000";
        ((EditText) login.findViewById(R.id.register_code)).setText(wrong);
        login.findViewById(R.id.register_btn).performClick();
        AppDriver.idleUntil(() -> "验证失败，请检查验证码稍后重试".equals(AppDriver.toast()));
        // No next screen was started after the failed check.
        assertNull(shadowOf(login).getNextStartedActivity());

        // an empty nickname does not go on; with no role picked the role sent is 22
        NicknameActivity nick = checkCode(login, "13911110003");
        // The nickname field is still empty here, so 下一步 must not start the role screen.
        nick.findViewById(R.id.button_next).performClick();
        assertNull(shadowOf(nick).getNextStartedActivity());
        pickRole(nick, "无角色", -1);
        registered("13911110003");
        // With no cell picked, the stub server stores role "22".
        assertEquals("22", serverUser("13911110003").optString("role"));
    }

    @Test
    public void doctorCertificationAfterRegistering() throws Exception {
        Regist3Activity roles = pickRole(checkCode(askCode("13911110004", "doc123"), "13911110004"), "王医生", 3);
        // Cell 3 is the one whose text includes 医生.
        assertTrue(AppDriver.texts(((GridView) roles.findViewById(R.id.gv_role)).getChildAt(3)).contains("医生"));
        registered("13911110004");
        // role 33 is registered as 4 and goes on to the certificate
        assertEquals("4", serverUser("13911110004").optString("role"));
        // After a doctor registers, the next screen is the certificate upload, not the main
        // screen.
        Protocol1Activity p1 = AppDriver.follow(roles, Protocol1Activity.class);

        p1.findViewById(R.id.upload_btn).performClick();
        // Uploading before a photo is chosen only shows this toast.
        assertEquals("请先选择照片", AppDriver.toast());
        p1.findViewById(R.id.upload_pic).performClick();
        // The photo-source dialog's item at index 1 starts the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera;
        // Skips other started intents until the image-capture one; this is the intent the result
        // must answer.
        do camera = shadowOf(p1).getNextStartedActivity(); while (!android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.getAction()));
        // The camera result below carries no data, so the picture is first written as tmp.jpg in
        // AppConfig.tempDir, where the screen is expected to read it.
        new File(AppConfig.tempDir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(AppConfig.tempDir + "tmp.jpg")) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(p1).receiveResult(camera, Activity.RESULT_OK, null);
        p1.findViewById(R.id.upload_btn).performClick();
        Protocol2Activity p2 = AppDriver.follow(p1, Protocol2Activity.class);

        p2.findViewById(R.id.upload_btn).performClick();
        // The details step requires a name before uploading.
        assertEquals("请填写姓名", AppDriver.toast());
        ((EditText) p2.findViewById(R.id.name_et)).setText("王明");
        ((EditText) p2.findViewById(R.id.content_et)).setText("北京某医院内分泌科主治医师");
        p2.findViewById(R.id.upload_btn).performClick();
        Protocol4Activity p4 = AppDriver.follow(p2, Protocol4Activity.class);
        // The clause screen loads its page from the stub server's base URL.
        assertTrue(shadowOf((android.webkit.WebView) p4.findViewById(R.id.webView)).getLastLoadedUrl().equals(System.getProperty("api.server") + "/im/doctor_escape_clause.html"));
        p4.findViewById(R.id.agree).performClick();
        AppDriver.follow(p4, MainActivity.class);
        JSONObject doctor = serverUser("13911110004").getJSONObject("doctor_info");
        assertEquals("王明", doctor.getString("name"));
        // An http link shows the license photo was uploaded and the server stored its URL.
        assertTrue(doctor.getString("license_pic").startsWith("http"));
    }
}
