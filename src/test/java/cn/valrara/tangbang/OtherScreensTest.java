package cn.valrara.tangbang;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import org.robolectric.shadows.ShadowToast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import cn.valrara.tangbang.activity.CaptureActivity;
import cn.valrara.tangbang.activity.CashCouponListActivity;
import cn.valrara.tangbang.activity.CashGetActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Issue 18: screens that nothing in the app starts, each started by the intent its code reads. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /** A camera preview frame (NV21) at the camera's preview size, black where the QR code of the text is dark. */
    static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] yuv = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(yuv, (byte) 0xFF);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            int left = (size.width - 300) / 2, top = (size.height - 300) / 2;
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++) if (code.get(x, y)) yuv[(top + y) * size.width + left + x] = 0;
        }
        return yuv;
    }

    /** Whether the latest toast (the app's toasts have their own view) shows the text. */
    static boolean toast(String text) {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast != null && (toast.getView() == null ? text.equals(ShadowToast.getTextOfLatestToast()) : AppDriver.texts(toast.getView()).contains(text));
    }

    @Test
    public void scanQrCode() throws Exception {
        CaptureActivity scan = AppDriver.start(CaptureActivity.class, new android.content.Intent());
        SurfaceView surface = (SurfaceView) scan.findViewById(R.id.surfaceview);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(scan.getCameraManager(), "mCamera");
        assertEquals(true, shadowOf(camera).isPreviewing());
        // a frame without a code: the screen keeps scanning
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        AppDriver.idleFor(500);
        assertFalse(scan.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(camera, "https://tb.example/u/800001"));
        AppDriver.idleUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("https://tb.example/u/800001", shadowOf(scan).getResultIntent().getStringExtra(CaptureActivity.QR_RESULT));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200L, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void vouchers() {
        AppDriver.loggedIn("13800000002", "123456");
        final CashCouponListActivity list = AppDriver.start(CashCouponListActivity.class, new android.content.Intent());
        AppDriver.idleUntil(() -> AppDriver.texts(list).contains("您目前没有可用的代金券"));
        for (String code : new String[] {"TB2018A", "TB2018B"}) {
            shadowOf(list).clickMenuItem(R.id.action_right);
            CashGetActivity get = AppDriver.follow(list, CashGetActivity.class);
            get.findViewById(R.id.cash_button).performClick();
            AppDriver.idleUntil(() -> toast("请输入邀请码"));
            ((EditText) get.findViewById(R.id.cash_input)).setText(code);
            get.findViewById(R.id.cash_button).performClick();
            AppDriver.idleUntil(() -> get.isFinishing() && toast("您的代金券兑换成功"));
            shadowOf(list).receiveResult(new android.content.Intent(list, CashGetActivity.class), shadowOf(get).getResultCode(), null);
            AppDriver.idleUntil(() -> AppDriver.texts(list).contains("兑换码：" + code));
        }
        assertEquals(true, AppDriver.texts(list).contains("￥ 50"));
    }
}
