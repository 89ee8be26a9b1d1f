/*
 * Runs a camera scan for a QR code and hands the decoded text back to the calling screen. onResume
 * builds a new CameraManager and opens the camera at once if the preview surface exists; otherwise
 * it registers as the surface callback, and surfaceCreated opens the camera later. initCamera
 * creates the CaptureActivityHandler only after the camera driver opened. A result passed to
 * handleDecode triggers the beep and vibration, then finishes with the text under QR_RESULT.
 * onPause quits the handler before closing the camera, and mIsSurface records between these
 * callbacks whether the surface currently exists.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.widget.ViewfinderView;
import cn.valrara.tangbang.zxing.camera.CameraManager;
import cn.valrara.tangbang.zxing.decoding.CaptureActivityHandler;
import cn.valrara.tangbang.zxing.decoding.InactivityTimer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.support.libs.activity.BaseActivity;

import java.io.IOException;
import java.util.Vector;

/**
 * 二维码扫描
 */
public class CaptureActivity extends BaseActivity implements Callback {
    /**
     * Key under which showResult stores the decoded text in the result Intent, sent together with
     * RESULT_OK.
     */
    public static final String QR_RESULT = "result";

    /**
     * Non-null only between a successful initCamera and the next onPause, so getHandler and
     * restartPreviewAfterDelay can see null.
     */
    private CaptureActivityHandler mHandler;
    private ViewfinderView mViewFinderView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
     * opening the camera now and waiting for the surface.
     */
    private boolean mIsSurface;
    private Vector<BarcodeFormat> mDecodeFormats;
    private String mCharacterSet;
    private InactivityTimer mInactivityTimer;
    private MediaPlayer mMediaPlayer;
    /**
     * Recomputed in every onResume: true only when the ringer mode is normal.
     */
    private boolean mIsplayBeep;
    private boolean mIsvibrate;
    /**
     * Replaced by a new instance on every onResume and shared with the viewfinder view.
     */
    private CameraManager mCameraManager;
    private SurfaceView mSurFaceView;

    private static final long VIBRATE_DURATION = 200L;

    /**
     * Builds the beep player at most once, and only when beeping is enabled. If loading the asset
     * throws IOException, the player is released and set to null, so playBeepSoundAndVibrate then
     * skips the sound. The asset descriptor is closed in the finally block on both paths.
     */
    private void initBeepSound() {
        if (mIsplayBeep && mMediaPlayer == null) {
            // Makes the hardware volume keys control the music stream, the same stream the beep
            // plays on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(beepListener);
            AssetFileDescriptor file = null;
            try {
                file = getAssets().openFd("qrbeep.ogg");
                mMediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                mMediaPlayer.setVolume(0.1f, 0.1f);
                // Synchronous prepare, so a later start() plays without further setup.
                mMediaPlayer.prepare();
            } catch (IOException e) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }
    }

    /**
     * If openDriver throws IOException or RuntimeException, the method returns without creating a
     * handler, so no decoding starts. The null check keeps a second call, from onResume or
     * surfaceCreated, from creating a second handler.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            mCameraManager.openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (mHandler == null) {
            mHandler = new CaptureActivityHandler(this, mDecodeFormats, mCharacterSet);
        }
    }

    private void playBeepSoundAndVibrate() {
        // Plays only if the player survived initBeepSound; vibration lasts VIBRATE_DURATION, 200
        // ms.
        if (mIsplayBeep && mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        if (mIsvibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    /**
     * Only the text is returned and the bitmap is unused; finishing here ends the scan after the
     * first result.
     */
    private void showResult(Result rawResult, Bitmap barcode) {
        Intent intent = new Intent();
        intent.putExtra(QR_RESULT, rawResult.getText());
        Log.i("sjy", "showResult " + rawResult.getBarcodeFormat().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void drawViewfinder() {
        mViewFinderView.drawViewfinder();
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.activity_capture;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    public ViewfinderView getViewfinderView() {
        return mViewFinderView;
    }

    /**
     * Marks activity on the inactivity timer, signals the user, then closes the screen with the
     * result.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        mInactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        showResult(rawResult, barcode);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onDestroy() {
        // The camera was already closed in onPause; here only the timer and the beep player are
        // released.
        mInactivityTimer.shutdown();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels with RESULT_CANCELED; focus and camera keys are consumed by returning true
        // so they do nothing; any other key goes to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is stopped before the camera driver closes, and it is set to null so the
        // next initCamera creates a fresh one.
        if (mHandler != null) {
            mHandler.quitSynchronously();
            mHandler = null;
        }
        mCameraManager.closeDriver();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mCameraManager = new CameraManager(getApplication());
        mViewFinderView.setmCameraManager(mCameraManager);

        SurfaceHolder surfaceHolder = mSurFaceView.getHolder();
        // A surface that survived the pause lets the camera open immediately; otherwise
        // surfaceCreated will call initCamera.
        if (mIsSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        mDecodeFormats = null;
        mCharacterSet = null;
        mIsplayBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent or vibrate ringer modes turn off the beep; vibration stays on in every mode.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            mIsplayBeep = false;
        }
        initBeepSound();
        mIsvibrate = true;
    }

    /**
     * Sends message code 8 to the handler after delayMS milliseconds; nothing happens while no
     * handler exists.
     */
    public void restartPreviewAfterDelay(long delayMS) {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(8, delayMS);
        }
    }

    @Override
    protected void setupView() {
        mSurFaceView = (SurfaceView) findViewById(R.id.surfaceview);
        mViewFinderView = (ViewfinderView) findViewById(R.id.viewfinderview);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Starts false, so the first onResume always waits for surfaceCreated.
        mIsSurface = false;
        mInactivityTimer = new InactivityTimer(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening the camera a second time if surfaceCreated repeats without
        // surfaceDestroyed in between.
        if (!mIsSurface) {
            mIsSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsSurface = false;
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final OnCompletionListener beepListener = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };
}
