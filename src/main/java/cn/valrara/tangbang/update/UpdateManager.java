/*
 * Decides whether a newer app version exists and guides the user through installing it. A caller
 * first stores the server's data with setUpdateInfo and then calls checkUpdate, which compares
 * latestVersion with the installed versionName. With no update it reports false to the listener;
 * otherwise it shows a dialog. Confirming the dialog hands downloadUrl to the system
 * DownloadManager, which writes to a fixed file in AppConfig.downloadDir, and a receiver
 * registered on the application context installs that file once its own download completes. Before
 * installing, the archive's package name and signatures must match the installed app, or the file
 * is deleted. A forceUpdateFlag of "1" makes the dialog impossible to cancel, unless the check
 * came from settings.
 */
package cn.valrara.tangbang.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.AppConfig;

import java.io.File;
import java.util.Arrays;

public class UpdateManager {

    private Context context;
    private UpdateListener listener;

    private String updateMessage;
    private String downloadUrl;
    private String latestVersion;
    /**
     * The file name is fixed, so each download replaces the previous one.
     */
    private String apkFileName = "exampleco";
    private Dialog dialog;
    private String forceUpdateFlag;

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * 是否需要更新
     */
    public boolean needsUpdate() {
        // setUpdateInfo must run first, so that latestVersion is set before the comparison.
        String versionName = getVersionName(context);
        int update = compareVersions(latestVersion, versionName);
        return update > 0;
    }

    /**
     * Compares the dot-separated numeric parts from left to right, treating missing parts as 0.
     * For example, "1.10" against "1.9" gives 1 because 10 > 9, and "1.2" against "1.2.0" gives 0.
     * If any part is not a number, it falls back to plain string comparison, so "1.2a" against
     * "1.2" is compared as text.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        try {
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
                int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
                if (p != q) {
                    return p < q ? -1 : 1;
                }
            }
            return 0;
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /**
     * 检查更新,如果需要更新就显示dialog，否则调用listener.onUpdate(false);
     */
    public void checkUpdate(String checkType) {

        // Only the "setting" check type counts as a manual check, which keeps even a forced update
        // dismissible.
        Boolean updateImmediately = false;
        if (TextUtils.equals("setting", checkType)) {
            updateImmediately = true;
        }

        boolean hasNewVersion = needsUpdate();

        //有更新
        if (hasNewVersion) {
            // When the dialog is shown, the listener is not called, and any exception while
            // building the dialog is silently dropped.
            try {
                showUpdateDialog(updateImmediately);
            } catch (Exception e) {
            }
            //无更新
        } else {
            if (listener != null) {
                listener.onUpdate(false);
            }
        }
    }

    /**
     * 获取当前版本号
     */
    private String getVersionName(Context context) {

        // Stays "0" if the package is not found, so any positive latest version counts as newer.
        String versionName = "0";
        try {
            PackageInfo info = context.getPackageManager().
                    getPackageInfo("cn.valrara.tangbang", 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 更新信息
     */
    public void setUpdateInfo(String downloadUrl, String latestVersion, String updateMessage, String forceUpdateFlag) {

        this.downloadUrl = downloadUrl;
        this.updateMessage = updateMessage;
        this.forceUpdateFlag = forceUpdateFlag;
        this.latestVersion = latestVersion;
    }


    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * 显示更新dialog
     */
    private void showUpdateDialog(final boolean updateManually) {

        DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                } else {
                    return false;
                }
            }
        }; // 禁止响应按键

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View updateView = inflater.inflate(R.layout.update_dialog, null);

        TextView updateMessageTv = (TextView) updateView.findViewById(R.id.dialog_message_container);
        updateMessageTv.setText(this.updateMessage);
        updateMessageTv.setMovementMethod(ScrollingMovementMethod.getInstance());

        LinearLayout updateBackLayout = (LinearLayout) updateView.findViewById(R.id.dialog_back);

        LinearLayout updateConfirmLayout = (LinearLayout) updateView.findViewById(R.id.dialog_confirm);

        TextView exitTv = (TextView) updateView.findViewById(R.id.exit_tv);
        // When a forced update is offered outside settings, the back button is labelled as exiting
        // the app.
        if (TextUtils.equals(forceUpdateFlag, "1") && !updateManually) {
            exitTv.setText("退出应用");
        }

        builder.setView(updateView);

        dialog = builder.create();
        dialog.show();

        // Applied to the dialog after it is shown, so neither the back key nor a tap outside can
        // close a forced prompt.
        if (TextUtils.equals(forceUpdateFlag, "1") && !updateManually) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        updateBackLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // In forced mode, dismissing the prompt ends the process, but only when the
                // context is an Activity.
                if (TextUtils.equals(forceUpdateFlag, "1") && !updateManually && context instanceof Activity) {
                    try {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        updateConfirmLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                downloadApk();
            }
        });

    }

    /**
     安装APK
     */
    private void installApk() {
        // Uses the same path that downloadApk wrote to, and returns if the file is absent.
        File apkFile = new File(AppConfig.downloadDir, apkFileName);
        if (!apkFile.exists()) {
            return;
        }
        // A file that fails the package and signature check is deleted rather than offered for
        // install.
        if (!matchesInstalledPackage(apkFile)) {
            apkFile.delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + apkFile.toString()),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 校验APK包名与签名是否与当前应用一致
     */
    private boolean matchesInstalledPackage(File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // An archive that cannot be read, or one without signatures, is rejected.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo("cn.valrara.tangbang", PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element in order, so both
            // the signatures and their order must match.
            return TextUtils.equals(archive.packageName, installed.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     *  下载APK
     */
    private void downloadApk() {

        DownloadManager downManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        File dirs = new File(AppConfig.downloadDir);
        // mkdir creates only the last folder in the path, so AppConfig.appDir must already exist.
        if (!dirs.exists()) {
            dirs.mkdir();
        }
        File pathFile = new File(AppConfig.downloadDir, apkFileName);
        // Removes any leftover file, so the new download can use the fixed name at this path.
        if (pathFile.exists()) {
            pathFile.delete();
        }
        request.setDestinationUri(Uri.fromFile(pathFile));

        request.setTitle("Exampleco正在下载更新");
        request.setDescription("更新中请稍后……");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        final long downloadId = downManager.enqueue(request);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // The completion broadcast arrives for every download on the device, so the id check stops
        // other downloads from triggering an install.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == completeDownloadId) {
                    installApk();
                    // Unregisters only after its own download finishes, using the same application
                    // context that registered it.
                    UpdateManager.this.context.getApplicationContext().unregisterReceiver(this);
                }
            }
        };

        context.getApplicationContext().registerReceiver(receiver, filter);
    }

    public interface UpdateListener {
        public abstract void onUpdate(boolean result);
    }
}
