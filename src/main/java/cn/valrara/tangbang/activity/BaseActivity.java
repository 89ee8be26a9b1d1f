/*
 * Shared base for the app's screens. onCreate tints the status bar when changeTitleColor allows
 * it, then stores the context and application that the other helpers rely on. Lifecycle hooks
 * report pause and resume to Baidu StatService and call VolleyHelper.cancelAll with this activity
 * on stop. initActionBar routes the title bar's left button to doLeftButtonClick and the right
 * text or image to doRightButtonClick, both of which subclasses override. One progress dialog
 * lives in the dialog field: showProgress creates it only when it is absent, and closeProgress,
 * which isSuccess also calls first, cancels and clears it.
 */
package cn.valrara.tangbang.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valrara.tangbang.DialogHelper;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.update.UserManager;
import com.support.libs.volley.request.VolleyHelper;
import cn.valrara.tangbang.model.Audio;
import cn.valrara.tangbang.model.Item;
import cn.valrara.tangbang.model.Pair;
import cn.valrara.tangbang.model.User;
import com.support.libs.utils.EmoUtils;
import cn.valrara.tangbang.util.ToastUtils;
import cn.valrara.tangbang.util.CommonUtils;
import cn.valrara.tangbang.widget.MenuPopupWindow;
import cn.valrara.tangbang.widget.SpannableTextView;
import cn.valrara.tangbang.widget.SystemBarTintManager;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基类
 */
public abstract class BaseActivity extends FragmentActivity {
    public static final String tag = "tags";
    /**
     * Assigned to this in onCreate and null before then, so the toast, dialog and keyboard helpers
     * that read it must run after onCreate.
     */
    protected Context context;
    public Activity activity;
    /**
     * Cast from getApplication() in onCreate.
     */
    public TangApp app;
    private ImageView iv_right;
    /**
     * Set only by initActionBar when a non-empty right button name is given, so getRightButton
     * returns null otherwise.
     */
    private TextView tv_ok;

    /**
     * The single progress dialog; non-null from showProgress until closeProgress runs.
     */
    protected Dialog dialog;

    public void closeProgress() {
        // The null check makes repeated calls harmless, and clearing the field lets the next
        // showProgress build a new dialog.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * 可能有变化的地方由子类实现
     */
    protected boolean changeTitleColor() {
        // A subclass returning false skips the translucent status bar and tint in onCreate.
        return true;
    }

    /**
     * Callback for showDialog, run only when the positive button is pressed.
     */
    public static interface OnPositiveListener {
        public void onPositive();
    }

    /**
     * Builds the JSON post body: text is always put, and images or audios arrays are added only
     * when their list is non-null and non-empty. For example, "hi" with images ["a.jpg"] and null
     * audios gives {"text":"hi","images":[{"url":"a.jpg"}]}. A null text is not stored, because
     * org.json's put with a null value removes the key. A JSONException is printed, and whatever
     * was built so far is still returned.
     */
    public String createContent(String text, List<String> images, List<Audio> audios) {
        JSONObject json = new JSONObject();
        try {
            json.put("text", text);
            if (images != null && images.size() != 0) {
                JSONArray _images = new JSONArray();
                for (int i = 0; i < images.size(); i++) {
                    JSONObject image = new JSONObject();
                    image.put("url", images.get(i));
                    _images.put(image);
                }
                json.put("images", _images);
            }
            if (audios != null && audios.size() != 0) {
                JSONArray _audios = new JSONArray();
                for (int i = 0; i < audios.size(); i++) {
                    Audio audio = audios.get(i);
                    JSONObject object = new JSONObject();
                    object.put("url", audio.getUrl());
                    // Each audio entry pairs its url with the length reported by the Audio model.
                    object.put("length", audio.getLength());
                    _audios.put(object);
                }
                json.put("audios", _audios);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Text-only content, with no images or audios keys.
     */
    public String createContent(String text) {
        return this.createContent(text, null, null);
    }

    public void createSpannableTextView(SpannableTextView textview, String content,
            String subContet) {
        // reset clears earlier pieces, so calling this again on the same view replaces the text
        // instead of appending to it.
        textview.reset();
        // The main content uses the text_black_333 color at 15sp, followed directly by subContet
        // in text_gray_8a at 13sp.
        textview.addPiece(new SpannableTextView.Piece.Builder(content)
                .textColor(TangApp.instance.getResources().getColor(R.color.text_black_333))
                .textSize((int) TangApp.instance.getResources().getDimension(R.dimen.text_size_15sp)).build());
        textview.addPiece(new SpannableTextView.Piece.Builder(subContet)
                .textColor(TangApp.instance.getResources().getColor(R.color.text_gray_8a))
                .textSize((int) TangApp.instance.getResources().getDimension(R.dimen.text_size_13sp)).build());
        textview.display();
    }

    public void doAnimation(Context context, View v, int animId) {
        // Loads the animation resource through the given context and starts it immediately.
        v.startAnimation(AnimationUtils.loadAnimation(context, animId));
    }

    public void doAnimation(View v, int startPercent, int endPercent, int range) {
        // Horizontal slide in absolute pixels, from startPercent*range to endPercent*range. For
        // example, 0, 2 and 120 move the view from 0 to 240 px over 200 ms. setFillAfter leaves it
        // drawn at the end position.
        TranslateAnimation anim = new TranslateAnimation(startPercent * range, endPercent * range,
                0, 0);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(200);
        anim.setFillAfter(true);
        v.startAnimation(anim);
    }

    /**
     * Opens a user's detail screen, or shows a toast and returns when the user is null.
     */
    public void doChangeToIfClickFace(User user) {
        if (user == null) {
            ToastUtils.show(context, "查无此人");
            return;
        }

        // When the user is the logged-in user, the detail screen opens with no extras. Anyone else
        // is opened with nick_name and friend_id for result code 505, which reaches
        // onActivityResult and the registered listener.
        if (user.getOther_id().equals(UserManager.getUserId())) {
            Intent intent4 = new Intent(context, UserDetailActivity.class);
            startActivity(intent4);
        } else {
            Intent intent2 = new Intent(context, UserDetailActivity.class);
            intent2.putExtra("nick_name", user.getNick_name());
            intent2.putExtra("friend_id", user.getOther_id());
            startActivityForResult(intent2, 505);
        }
    }

    public void doLeftButtonClick() {
        // Default left-button action closes the screen.
        finish();
    }

    /**
     * Hook shared by the right text button and the right image; v tells which one was clicked.
     */
    public void doRightButtonClick(View v) {

    }

    public TextView getRightButton() {
        return tv_ok;
    }

    public String getScreenshotAbsolutePath() {
        // A fixed file on external storage, so each screenshot overwrites the previous one.
        return new File(Environment.getExternalStorageDirectory(), "screenshot.jpg")
                .getAbsolutePath();
    }

    public void hideSoftInput() {
        // The cast works because context is this activity. Without a focused view there is no
        // window token, so nothing is hidden.
        View view = ((Activity) context).getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void initActionBar(String title, String rightBtnName) {
        // Same title bar setup with no right-side image.
        initActionBar(title, rightBtnName, null);
    }

    protected void initActionBar(String title, String rightBtnName, Drawable rightBtnDrawble) {
        // Every view is looked up by id and skipped when the layout lacks it, so screens with
        // partial title bars still work.
        TextView tv_enter_name = (TextView) findViewById(R.id.tv_enter_name);
        if (tv_enter_name != null) {
            tv_enter_name.setText(title);
        }
        View view = findViewById(R.id.ll_left_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doLeftButtonClick();
                }
            });
        }
        // The right text button is wired only for a non-null, non-empty name.
        if (!TextUtils.isEmpty(rightBtnName)) {
            tv_ok = (TextView) findViewById(R.id.tv_ok);
            if (tv_ok != null) {
                tv_ok.setText(rightBtnName);
                tv_ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doRightButtonClick(v);
                    }
                });
            }
        }
        // The right image is made visible and clickable only when a drawable is passed.
        if (rightBtnDrawble != null) {
            rightBtnDrawble.setBounds(0, 0, rightBtnDrawble.getMinimumWidth(),
                    rightBtnDrawble.getMinimumHeight());
            iv_right = (ImageView) findViewById(R.id.iv_right);
            if (iv_right != null) {
                iv_right.setVisibility(View.VISIBLE);
                iv_right.setImageDrawable(rightBtnDrawble);
                iv_right.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doRightButtonClick(v);
                    }
                });
            }
        }
    }



    // 从httpClient的结果中 判断返回状态
    public boolean isSuccess(JSONObject request) {
        // Expects a response shaped like {"result":{"status","message","code"}}. The progress
        // dialog is closed first, so every response check dismisses the spinner whatever the
        // outcome.
        this.closeProgress();
        JSONObject result = request.optJSONObject("result");
        String status = result.optString("status");
        String message = result.optString("message");
        // The status comparison ignores case, so "ok" also counts as success.
        if (!"OK".equalsIgnoreCase(status)) {
            // Code 4014 clears CommonUtils.stringList and mapList, opens login with show_dialog set and finishes this
            // screen. Any other failure only shows the message. Both paths return false.
            if (result.optString("code").equals("4014")) {
                CommonUtils.stringList.clear();
                CommonUtils.mapList.clear();
                Intent i = new Intent(context, LoginMethodChooseActivity.class);
                i.putExtra("show_dialog", true);
                startActivity(i);
                finish();
            } else {
                ToastUtils.show(context, message);
            }
            return false;
        }
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, such as request 505 from doChangeToIfClickFace, is forwarded after super
        // to the one listener set through setResultListener.
        super.onActivityResult(requestCode, resultCode, data);
        if (mResultListener != null) {
            mResultListener.onFragmentResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists from KitKat (API 19), and the tint manager then colors
        // the status bar area with actionbar_bg.
        if (changeTitleColor() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintResource(R.color.actionbar_bg);// 通知栏所需颜色

        }
        // Set after super.onCreate and the tint setup; subclasses can use context and app once
        // this method returns.
        context = this;
        app = (TangApp) getApplication();
    }

    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        // Sets or clears only the translucent-status bit, leaving the window's other flags as they
        // were, and reapplies the attributes.
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with StatService.onResume so the statistics service can track time spent on each
        // screen.
        StatService.onPause(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // VolleyHelper is asked to cancel work for this activity on every stop, so a screen coming
        // back to the foreground must reissue any request it still needs.
        VolleyHelper.cancelAll(this);
    }

    public void openWirelessSet() {
        // Every button cancels the dialog, and only the positive button opens the system wireless
        // settings.
        DialogHelper.createAlertDialog(this.context, "提示", getString(R.string.network_no_connect_prompt), "确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent callGPSSettingIntent = new Intent(
                                    android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            context.startActivity(callGPSSettingIntent);
                        }
                    }
                });
    }

    /**
     * 设置text旁边的图片
     *
     * @param id 图片id
     * @param tv 要设置的tv
     * @param p 位置0在内容左边，1在内容上方，2在内容右边，3在内容下方
     */
    public void setCompoundDrawable(int id, TextView tv, int p) {
        // setCompoundDrawables draws using the drawable's current bounds, so they are set to its
        // minimum size first. Each branch also clears the other three sides.
        Drawable dynamic = getResources().getDrawable(id);
        dynamic.setBounds(0, 0, dynamic.getMinimumWidth(), dynamic.getMinimumHeight());
        switch (p) {
            case 0:
                tv.setCompoundDrawables(dynamic, null, null, null);
                break;
            case 1:
                tv.setCompoundDrawables(null, dynamic, null, null);
                break;
            case 2:
                tv.setCompoundDrawables(null, null, dynamic, null);
                break;
            case 3:
                tv.setCompoundDrawables(null, null, null, dynamic);
                break;
            // Any position outside 0 to 3 places the drawable on the left, the same as 0.
            default:
                tv.setCompoundDrawables(dynamic, null, null, null);
                break;
        }
    }

    public void setEmoText(TextView textView, String str) {
        // EmoUtils turns the raw string into a spannable for display.
        textView.setText(EmoUtils.toSpannable(context, str));
    }

    /**
     * Only one listener is held, and each setResultListener call replaces the previous one.
     */
    private IFragmentResultListener mResultListener;

    public void setResultListener(IFragmentResultListener l) {
        mResultListener = l;
    }

    public void setTitle(String title) {
    }

    /**
     * Message text comes from a string resource. The listener may be null, in which case the
     * dialog just closes.
     */
    public void showDialog(int msgId, final OnPositiveListener listener) {
        DialogHelper.createAlertDialog(this.context, "提示", getString(msgId), "确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (which == DialogInterface.BUTTON_POSITIVE && listener != null) {
                    listener.onPositive();
                }
            }
        });
    }

    public void showMenuPopupWindow(final TextView view, final String s) {
        // A long press shows a three-item popup with keys 0, 1 and 2; only key 0 has an action
        // here.
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ArrayList<Pair<Integer, Item>> dataList = new ArrayList<Pair<Integer, Item>>();
                dataList.add(new Pair<Integer, Item>(0, new Item(1,
                        R.drawable.ic_launcher, "复制")));
                dataList.add(new Pair<Integer, Item>(1, new Item(1,
                        R.drawable.ic_launcher, "删除")));
                dataList.add(new Pair<Integer, Item>(2, new Item(1,
                        R.drawable.ic_launcher, "更多")));

                View layout = LayoutInflater.from(context)
                        .inflate(R.layout.popwindow_layout, null);
                // The list is passed as a raw ArrayList, and each entry comes back as obj in
                // onItemClick, where it is cast back to Pair.
                MenuPopupWindow popupWnd =
                        new MenuPopupWindow(context, layout, (int) TangApp.instance.getResources()
                                .getDimension(R.dimen.popwindow_layout_padding), (ArrayList) dataList);
                // Dropped down below the pressed view with an 8 px vertical offset.
                popupWnd.showAsDropDown(v, 0, 8);
                popupWnd.setOnItemClickListener(new MenuPopupWindow.OnItemClickListener() {

                    @Override
                    public void onItemClick(int menu_id, Object obj) {
                        Pair<Integer, Item> pair = (Pair<Integer, Item>) obj;
                        switch (pair.first) {
                            case 0:
                                // Copies the TextView's current text to the clipboard.
                                ClipboardManager clipboard =
                                        (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setText(view.getText());
                                break;
                        }
                    }
                });
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    public void showNoEnoughMemoryDialog() {
        // The dialog cannot be dismissed without a button, and confirming it finishes the screen.
        DialogHelper.createNoCancelDialog(
                this.context,
                "提示",
                getString(R.string.no_enough_memory),
                "确定",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                });
    }

    public void showNoNetworkNotice() {
        ToastUtils.show(context, R.string.no_available_network);
    }

    /**
     * Does nothing while a dialog is held. Back can cancel it, but the field stays set, so later
     * calls show nothing until closeProgress runs.
     */
    public void showProgress() {
        if (dialog == null) {
            dialog = new Dialog(this, R.style.dialog_NoTitle);
            // The dialog's whole content is a bare indeterminate ProgressBar.
            dialog.setContentView(new ProgressBar(getApplicationContext()));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    public void showSoftInput(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT requests the keyboard as a non-forced show for the given view.
        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** 保存bitmap图片在手机里 */
    private static void savePic(Bitmap b, String strFileName) {
        // Writes a JPEG at quality 90 and overwrites any existing file. Failures are only printed,
        // so the caller gets no signal, and the finally block closes the stream on every path.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(strFileName);
            if (null != fos) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** 获取当前屏幕的截图，从内容区域顶部开始截取 */
    private static Bitmap takeScreenShot(Activity activity) {
        // Copies the decor view's drawing cache, cropped from the top of the content view. The
        // height is the smaller of the display height and the cache height, minus that top offset.
        // For example, a 1920 display, a 1920 cache and a content top of 75 give a crop from y 75
        // with height 1845. The cache is destroyed after the copy is made.
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap b1 = view.getDrawingCache();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int heigth = activity.getWindowManager().getDefaultDisplay().getHeight();
        int statusBarHeight = 0;
        int titleBarHeight = 0;
        titleBarHeight =
                activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop()
                        - statusBarHeight;
        int b1Height = b1.getHeight();
        if (heigth > b1Height) {
            heigth = b1Height - (statusBarHeight + titleBarHeight);
        } else {
            heigth = heigth - (statusBarHeight + titleBarHeight);
        }
        Bitmap b =
                Bitmap.createBitmap(b1, 0, statusBarHeight + titleBarHeight, width, heigth);
        view.destroyDrawingCache();
        return b;
    }

    /** 获取某个View的截图，view存在时可用，view被回收时可能获取不到 */
    public static Bitmap getBitmapByView(View view, int width) {
        // Width is chosen by the caller and height is the view's current height. RGB_565 has no
        // alpha channel, and a view with zero height makes createBitmap throw.
        int height = view.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        return bitmap;
    }

    public void takeShot(Activity activity) {
        // Captures the whole window below the title area and saves it to the shared screenshot
        // path.
        savePic(takeScreenShot(activity), getScreenshotAbsolutePath());
    }

    public void takeShot(View view, int width) {
        // Captures only the given view at the given width and saves it to the same path.
        Bitmap bitmap = getBitmapByView(view, width);
        if (bitmap == null) {
            Log.i("tag", "b is null");
        } else {
            savePic(bitmap, getScreenshotAbsolutePath());
        }
    }

    /**
     * Receives the onActivityResult arguments unchanged, as forwarded by this activity.
     */
    public static interface IFragmentResultListener {
        public void onFragmentResult(int requestCode, int resultCode, Intent intent);
    }
}
