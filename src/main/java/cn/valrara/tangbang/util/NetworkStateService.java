/*
 * Background service that listens for connectivity broadcasts between onCreate and onDestroy and
 * shows a toast whenever a change leaves no network available.
 */
package cn.valrara.tangbang.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import cn.valrara.tangbang.R;

import com.support.libs.utils.NetworkUtils;

/**
 * Started by SplashActivity. While it runs, losing the network shows the no-network toast.
 */
public class NetworkStateService extends Service {

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on every connectivity change, gains included, so this check keeps only the
            // case with no network.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                ToastUtils.show(context, R.string.error_no_network);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate; the two calls must stay paired.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound, only started.
        return null;
    }
}
