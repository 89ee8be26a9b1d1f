/*
 * Decodes camera frames with ZXing on its own Looper thread, away from the thread of
 * CaptureActivityHandler. The constructor fixes the reader's hints. run creates the thread's
 * Handler and then opens the latch, and getHandler blocks callers until that has happened. Each
 * DECODE message decodes one YUV frame and sends exactly one DECODE_SUCCEEDED or DECODE_FAILED to
 * the result handler. QUIT stops the Looper, which ends run and the thread.
 */
package cn.valrara.tangbang.zxing.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * 解码线程：在自己的Looper上解码预览帧，结果发回CaptureActivityHandler
 */
final class DecodeThread extends Thread {
    private final Handler mResultHandler;
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final CountDownLatch mReady = new CountDownLatch(1);
    private Handler mHandler;

    DecodeThread(Handler resultHandler, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        mResultHandler = resultHandler;
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // With no formats requested, the reader looks only for QR, EAN-13 and Code 128.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
                ? EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13, BarcodeFormat.CODE_128) : decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        mReader.setHints(hints);
    }

    /**
     * Blocks until run has created mHandler; if the wait is interrupted, the returned value can
     * still be null.
     */
    Handler getHandler() {
        try {
            mReady.await();
        } catch (InterruptedException e) {
        }
        return mHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (message.what == CaptureActivityHandler.DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == CaptureActivityHandler.QUIT) {
                    Looper.myLooper().quit();
                }
            }
        };
        // Counted down only after mHandler is assigned, so getHandler returns a fully built
        // handler.
        mReady.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // Uses the whole frame's luminance plane with no crop and no mirroring. Width and
            // height come from arg1 and arg2 of the DECODE message.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // 这一帧里没有可识别的码
        } finally {
            // Reset after every attempt, success or not, so state from one frame does not carry
            // into the next.
            mReader.reset();
        }
        if (result != null) {
            Message.obtain(mResultHandler, CaptureActivityHandler.DECODE_SUCCEEDED, result).sendToTarget();
        } else {
            Message.obtain(mResultHandler, CaptureActivityHandler.DECODE_FAILED).sendToTarget();
        }
    }
}
