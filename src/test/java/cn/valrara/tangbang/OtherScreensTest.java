/*
 * Starts screens directly with AppDriver.start and the intent extras each reads, then checks their
 * views, results, toasts, preferences and stub server data. frame builds a camera preview frame
 * holding a QR code for the scanner. until polls a condition while the looper clock moves, then
 * ends with AppDriver.idleUntil. toast compares the latest toast. call runs a stubs/server route
 * directly as the logged-in user, changing data that a screen started next loads. Tests that need
 * a user log in with AppDriver.loggedIn first; resetForgottenPassword starts from AppDriver.reset
 * instead.
 */
package cn.valrara.tangbang;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import cn.valrara.tangbang.activity.CaptureActivity;
import cn.valrara.tangbang.activity.CashCouponListActivity;
import cn.valrara.tangbang.activity.CashGetActivity;
import cn.valrara.tangbang.activity.CheckHeadPictureActivity;
import cn.valrara.tangbang.activity.FriendSearchConditionActivity;
import cn.valrara.tangbang.activity.FriendSearchListActivity;
import cn.valrara.tangbang.activity.GuideActivity;
import cn.valrara.tangbang.activity.LoginNewActivity;
import cn.valrara.tangbang.activity.MyFavoriteActivity;
import cn.valrara.tangbang.activity.PasswordResetActivity;
import cn.valrara.tangbang.activity.Protocol3Activity;
import cn.valrara.tangbang.activity.UserInfoActivity;
import cn.valrara.tangbang.common.PrefHelper;
import stubs.server.StubServer;
import cn.valrara.tangbang.activity.MyLikeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Screens that nothing in the app starts, each started by the intent its code reads. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /** A camera preview frame (NV21) at the camera's preview size, black where the QR code of the text is dark. */
    static byte[] frame(Camera camera, String text) throws Exception {
        // The frame must match the size the camera reports, since the scanner reads frames of that
        // size.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luma plane of width x height bytes, then interleaved chroma at
        // half that size, so 3/2 bytes per pixel. A 640 x 480 preview, for example, gives 460800
        // bytes.
        byte[] yuv = new byte[size.width * size.height * 3 / 2];
        // 0xFF everywhere makes the picture white; only luma bytes are then set to 0.
        Arrays.fill(yuv, (byte) 0xFF);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            // Centres the 300 x 300 code; at 640 x 480, left = 170 and top = 90. The preview must
            // be at least 300 pixels each way for these offsets to stay inside the plane.
            int left = (size.width - 300) / 2, top = (size.height - 300) / 2;
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++) if (code.get(x, y)) yuv[(top + y) * size.width + left + x] = 0;
        }
        return yuv;
    }

    /** Like AppDriver.idleUntil, but the main looper's clock moves on too (delayed loads, throttled loaders). */
    static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Up to 100 steps of 100 ms move the clock on by about ten seconds; AppDriver.idleUntil
        // then makes the final check as in other tests.
        for (int i = 0; i < 100 && !condition.call(); i++) AppDriver.idleFor(100);
        AppDriver.idleUntil(condition);
    }

    /** Whether the latest toast shows the text. */
    static boolean toast(String text) {
        // The expected text comes first, so a null latest toast yields false.
        return text.equals(AppDriver.toast());
    }

    @Test
    public void scanQrCode() throws Exception {
        // the host's player plays any sound it is given: the beep, a 150 ms tone
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        CaptureActivity scan = AppDriver.start(CaptureActivity.class, new android.content.Intent());
        SurfaceView surface = (SurfaceView) scan.findViewById(R.id.surfaceview);
        // The fake surface holder only records callbacks; calling surfaceCreated by hand is what
        // makes the screen open the camera and start its preview.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(scan.getCameraManager(), "mCamera");
        assertEquals(true, shadowOf(camera).isPreviewing());
        // a frame without a code: the screen keeps scanning
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        AppDriver.idleFor(500);
        assertFalse(scan.isFinishing());
        // A frame with a code ends the scan: the screen finishes with RESULT_OK and the decoded
        // text under QR_RESULT.
        shadowOf(camera).invokePreviewCallback(frame(camera, "https://tb.example/u/800001"));
        AppDriver.idleUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("https://tb.example/u/800001", shadowOf(scan).getResultIntent().getStringExtra(CaptureActivity.QR_RESULT));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // The decode vibrates for 200 ms.
        assertEquals(200L, shadowOf(vibrator).getMilliseconds());
        android.media.MediaPlayer beep = ReflectionHelpers.getField(scan, "mMediaPlayer");
        // the beep was started (it may have played to its end)
        assertEquals(true, java.util.EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED).contains(shadowOf(beep).getState()));
    }

    @Test
    public void olderScreenShowsItsTitleAndSkip() {
        // The screen is started with the extra from set to role_select.
        Protocol3Activity commitment = AppDriver.start(Protocol3Activity.class, new android.content.Intent().putExtra("from", "role_select"));
        assertEquals(true, AppDriver.texts(commitment).containsAll(Arrays.asList("诚信承诺", "跳过")));
        AppDriver.click(commitment, "跳过");
        // 跳过 finishes the screen with result code 1000.
        assertEquals(1000, shadowOf(commitment).getResultCode());
        assertEquals(true, commitment.isFinishing());
    }

    @Test
    public void vouchers() {
        AppDriver.loggedIn("13800000002", "123456");
        final CashCouponListActivity list = AppDriver.start(CashCouponListActivity.class, new android.content.Intent());
        // The user starts with no voucher, so the list shows its empty text.
        AppDriver.idleUntil(() -> AppDriver.texts(list).contains("您目前没有可用的代金券"));
        for (String code : new String[] {"TB2018A", "TB2018B"}) {
            // The toolbar's right item opens the redeem screen.
            shadowOf(list).clickMenuItem(R.id.action_right);
            CashGetActivity get = AppDriver.follow(list, CashGetActivity.class);
            get.findViewById(R.id.cash_button).performClick();
            // An empty code is refused with a toast before any request.
            AppDriver.idleUntil(() -> toast("请输入邀请码"));
            ((EditText) get.findViewById(R.id.cash_input)).setText(code);
            get.findViewById(R.id.cash_button).performClick();
            AppDriver.idleUntil(() -> get.isFinishing() && toast("您的代金券兑换成功"));
            // The finished screen's result is handed to the list by hand, which is what makes the
            // list reload and show the new code.
            shadowOf(list).receiveResult(new android.content.Intent(list, CashGetActivity.class), shadowOf(get).getResultCode(), null);
            AppDriver.idleUntil(() -> AppDriver.texts(list).contains("兑换码：" + code));
        }
        // After both codes are redeemed, the list shows ￥ 50.
        assertEquals(true, AppDriver.texts(list).contains("￥ 50"));
    }

    /** Calls an endpoint of stubs/server as the logged-in user, as another screen of the app would. */
    static void call(String path, String... params) throws Exception {
        // params must come in name and value pairs; an odd count makes params[i + 1] run past the
        // array.
        StubServer.Request r = new StubServer.Request();
        // The session key comes from UserManager, so this acts as the user that AppDriver.loggedIn
        // set.
        r.params.put("user_session_key", cn.valrara.tangbang.update.UserManager.getUserToken());
        for (int i = 0; i < params.length; i += 2) r.params.put(params[i], params[i + 1]);
        StubServer.ROUTES.get(path).handle(r);
    }

    @Test
    public void favouritesAndLikes() throws Exception {
        AppDriver.loggedIn("13800000001", "123456");
        // user_id 10001 is the account of 13800000001 logged in above.
        final MyFavoriteActivity favourites = AppDriver.start(MyFavoriteActivity.class, new android.content.Intent().putExtra("user_id", "10001"));
        until(() -> AppDriver.texts(favourites).containsAll(Arrays.asList("控糖一年的饮食心得", "胰岛素笔针头多久换一次")));
        // radio_right switches to the second list, whose rows load separately.
        favourites.findViewById(R.id.radio_right).performClick();
        until(() -> AppDriver.texts(favourites).containsAll(Arrays.asList("早餐怎么吃血糖才稳", "水果能不能吃，吃多少")));
        // what the topic screen's like buttons post shows in the lists of likes
        call("topics/like_topic", "id", "502");
        call("topics/support_topic", "reply_id", "601");
        final MyLikeActivity likes = AppDriver.start(MyLikeActivity.class, new android.content.Intent().putExtra("user_id", "10001"));
        until(() -> AppDriver.texts(likes).contains("胰岛素笔针头多久换一次"));
        // The second tab lists liked replies by their text.
        likes.findViewById(R.id.radio_right).performClick();
        until(() -> AppDriver.texts(likes).contains("学习了，谢谢分享经验！"));
    }

    @Test
    public void firstRunGuide() {
        GuideActivity guide = AppDriver.start(GuideActivity.class, new android.content.Intent());
        AppDriver.click(guide, "立即体验");
        // 立即体验 opens the login screen and finishes the guide.
        AppDriver.follow(guide, LoginNewActivity.class);
        assertEquals(true, guide.isFinishing());
        // The guide clears the first-run flag; the default true would make the check fail if the
        // flag were never written.
        assertFalse(PrefHelper.getBoolean2(guide, "prefs_first_login", true));
    }

    @Test
    public void friendSearchByConditions() {
        AppDriver.loggedIn("13800000001", "123456");
        FriendSearchConditionActivity search = AppDriver.start(FriendSearchConditionActivity.class, new android.content.Intent());
        search.findViewById(R.id.search_sex_1).performClick();
        search.findViewById(R.id.search_age_1).performClick();
        ((EditText) search.findViewById(R.id.et_search)).setText(" 糖友 ");
        search.findViewById(R.id.search_confirm).performClick();
        android.content.Intent list = shadowOf(search).getNextStartedActivity();
        assertEquals(FriendSearchListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("糖友", list.getStringExtra("search"));
        // search_sex_1 maps to sex 2 and search_age_1 to the age range 20,40.
        assertEquals(2, list.getIntExtra("sex", -1));
        assertEquals("20,40", list.getStringExtra("age"));
        // the users listed are the women of 20 to 40 (not 糖友小宇, born 2013)
        android.widget.ListView rows = (android.widget.ListView) AppDriver.start(FriendSearchListActivity.class, list).findViewById(R.id.my_list);
        AppDriver.idleUntil(() -> rows.getCount() > 0);
        StringBuilder names = new StringBuilder();
        // Each row's item is a User; the names are joined in adapter order, each followed by a
        // space.
        for (int i = 0; i < rows.getCount(); i++) names.append(((cn.valrara.tangbang.model.User) rows.getItemAtPosition(i)).getNick_name()).append(' ');
        assertEquals("糖友小李 糖友小周 糖友小郑 糖友小钱 糖友小赵 ", names.toString());
        // the conditions are kept for the next search
        FriendSearchConditionActivity again = AppDriver.start(FriendSearchConditionActivity.class, new android.content.Intent());
        assertEquals(true, ((RadioButton) again.findViewById(R.id.search_sex_1)).isChecked());
        assertEquals(true, ((RadioButton) again.findViewById(R.id.search_age_1)).isChecked());
    }

    @Test
    public void readOnlyProfileAndAvatar() throws Exception {
        AppDriver.loggedIn("13800000001", "123456");
        // The profile screen shows gender from the current user, so the login's user data must
        // have arrived first.
        until(() -> "1".equals(cn.valrara.tangbang.update.UserManager.getCurrentUser().gender));
        UserInfoActivity info = AppDriver.start(UserInfoActivity.class, new android.content.Intent().putExtra("userId", "10001"));
        // For gender 1 the screen shows 男, next to the account number and nickname.
        assertEquals(true, AppDriver.texts(info).containsAll(Arrays.asList("800001", "昵称", "糖友小王", "男")));
        // no user id: the screen closes
        assertEquals(true, AppDriver.start(UserInfoActivity.class, new android.content.Intent()).isFinishing());
        // An empty headId with headSex 1 shows the default male head picture.
        CheckHeadPictureActivity head = AppDriver.start(CheckHeadPictureActivity.class, new android.content.Intent().putExtra("headId", "").putExtra("headSex", "1"));
        ImageView image = (ImageView) head.findViewById(R.id.big_picture_imag);
        assertEquals(R.drawable.user_default_head_man, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Any touch down on the picture screen closes it.
        head.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(true, head.isFinishing());
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        AppDriver.reset();
        final PasswordResetActivity reset = AppDriver.start(PasswordResetActivity.class, new android.content.Intent());
        ((EditText) reset.findViewById(R.id.et_phone)).setText("13800000401");
        reset.findViewById(R.id.btn_code).performClick();
        // The stub server keeps the code it sent per phone, and the screen disables its button
        // while it counts down.
        until(() -> stubs.server.AccountRoutes.codes.containsKey("13800000401") && !reset.findViewById(R.id.btn_code).isEnabled());
        ((EditText) reset.findViewById(R.id.et_code)).setText("12a4");
        ((EditText) reset.findViewById(R.id.et_password)).setText("abc123");
        reset.findViewById(R.id.button_regist).performClick();
        // A code with a letter is refused by the screen's format check before any reset request.
        until(() -> toast("验证码格式不正确"));
        ((EditText) reset.findViewById(R.id.et_code)).setText(stubs.server.AccountRoutes.codes.get("13800000401"));
        reset.findViewById(R.id.button_regist).performClick();
        // the new password is stored, and the screen logs in with it and closes (starting MainActivity unless one runs)
        until(() -> reset.isFinishing());
        // The stub server stores the password as its MD5 hash; 10401 is the user of that phone.
        assertEquals(StubServer.md5("abc123"), StubServer.users.get("10401").getString("password"));
        // The reset also leaves that user logged in.
        assertEquals("10401", cn.valrara.tangbang.update.UserManager.getUserId());
    }
}
