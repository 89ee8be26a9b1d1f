/*
 * Drives the scan loop on the thread that builds it. The constructor starts a DecodeThread, starts
 * preview and asks for the first frame. Each frame goes to the decode thread as DECODE and comes
 * back as DECODE_SUCCEEDED or DECODE_FAILED. On failure the handler asks for another frame. On
 * success it hands the Result to CaptureActivity and asks for nothing more until RESTART_PREVIEW
 * arrives.
 */
package cn.valrara.tangbang.zxing.decoding;

import android.os.Handler;
import android.os.Message;

import cn.valrara.tangbang.activity.CaptureActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

/**
 * 扫描页的消息处理：让解码线程解码预览帧，解码成功交给CaptureActivity，失败则再取一帧
 */
public final class CaptureActivityHandler extends Handler {
    public static final int DECODE = 1;
    public static final int DECODE_SUCCEEDED = 2;
    public static final int DECODE_FAILED = 3;
    public static final int QUIT = 4;
    /** CaptureActivity.restartPreviewAfterDelay 发送 */
    public static final int RESTART_PREVIEW = 8;

    private final CaptureActivity mActivity;
    private final DecodeThread mDecodeThread;
    /**
     * Starts true so the constructor's first restartPreviewAndDecode goes through. It stays false
     * while a decode round runs, so a RESTART_PREVIEW sent during that round is ignored.
     */
    private boolean mSucceeded = true;

    public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        mActivity = activity;
        mDecodeThread = new DecodeThread(this, decodeFormats, characterSet);
        mDecodeThread.start();
        activity.getCameraManager().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case RESTART_PREVIEW:
                restartPreviewAndDecode();
                break;
            case DECODE_SUCCEEDED:
                mSucceeded = true;
                mActivity.handleDecode((Result) message.obj, null);
                break;
            case DECODE_FAILED:
                // No code in that frame: requesting the next one keeps the loop running.
                mActivity.getCameraManager().requestPreviewFrame(mDecodeThread.getHandler(), DECODE);
                break;
        }
    }

    public void quitSynchronously() {
        // Preview stops before QUIT so no further frame is sent. The handler then waits up to 500
        // ms for the thread to end and removes any results still queued, so handleDecode is not
        // called after quitting.
        mActivity.getCameraManager().stopPreview();
        Message.obtain(mDecodeThread.getHandler(), QUIT).sendToTarget();
        try {
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        if (mSucceeded) {
            mSucceeded = false;
            mActivity.getCameraManager().requestPreviewFrame(mDecodeThread.getHandler(), DECODE);
            mActivity.drawViewfinder();
        }
    }
}
