/*
 * Owns the one Camera used by the scan screen. openDriver opens it, attaches it to the preview
 * surface and records the preview size; closeDriver stops preview and releases it. startPreview
 * and stopPreview switch preview, and mPreviewing makes repeat calls do nothing.
 * requestPreviewFrame delivers at most one frame per call to the given Handler, so a decoder must
 * ask again for each frame it wants. getFramingRect computes the on-screen scan square once and
 * then returns the cached value.
 */
package cn.valrara.tangbang.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 摄像头：打开/关闭、预览、按需取一帧预览数据交给解码线程
 */
public final class CameraManager {
    private final Context mContext;
    /**
     * Null until openDriver succeeds and again after closeDriver; the preview and frame methods do
     * nothing while it is null.
     */
    private Camera mCamera;
    private Point mPreviewSize;
    private Rect mFramingRect;
    private boolean mPreviewing;

    public CameraManager(Context context) {
        mContext = context;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (mCamera == null) {
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new IOException("没有可用的摄像头");
            }
            mCamera.setPreviewDisplay(holder);
            // Only turns the on-screen preview to portrait; the frames handed out and mPreviewSize
            // keep the camera's own orientation.
            mCamera.setDisplayOrientation(90);
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewSize = new Point(size.width, size.height);
        }
    }

    public void closeDriver() {
        if (mCamera != null) {
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public void stopPreview() {
        if (mCamera != null && mPreviewing) {
            // Drops a pending one-shot request, so no frame arrives after preview has stopped.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }

    /**
     * 下一帧预览到达时发给handler：what，arg1/arg2 = 宽/高，obj = YUV数据
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        if (mCamera != null && mPreviewing) {
            mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    handler.obtainMessage(what, mPreviewSize.x, mPreviewSize.y, data).sendToTarget();
                }
            });
        }
    }

    /**
     * 取景框：屏幕中央的正方形
     */
    public Rect getFramingRect() {
        if (mFramingRect == null) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // Example: a 1080x1920 screen gives side 648, left 216 and top 636, so the rect is
            // (216, 636, 864, 1284).
            int side = Math.min(dm.widthPixels, dm.heightPixels) * 3 / 5;
            int left = (dm.widthPixels - side) / 2;
            int top = (dm.heightPixels - side) / 2;
            mFramingRect = new Rect(left, top, left + side, top + side);
        }
        return mFramingRect;
    }
}
