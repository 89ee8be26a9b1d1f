/*
 * Shows custom-layout toasts from any thread by posting the work to the main looper. Every public
 * method ends in the four-argument string show, which drops empty messages and null contexts. On
 * the main thread, createToast builds a new toast into the static currentToast. setToastText then
 * writes the message into that same toast, so the two calls must run back to back.
 */
package cn.valrara.tangbang.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.valrara.tangbang.R;

public class ToastUtils {

	private static Toast currentToast = null;

	public static void show(final Context context, final int messageId) {
		show(context, messageId, Toast.LENGTH_SHORT, Gravity.CENTER);
	}

	public static void show(final Context context, final int messageId,
			final int duration, int gravity) {
		// The id is resolved before the empty check, so an unknown id throws from getString
		// instead of being skipped.
		show(context, context.getString(messageId), duration, gravity);
	}

	public static void show(final Context context, final String message) {
		show(context, message, Toast.LENGTH_SHORT, Gravity.CENTER);
	}

	public static void show(final Context context, final String message,
			final int duration, final int gravity) {
		if (TextUtils.isEmpty(message))
			return; // 不显示空的消息
		if (context == null)
			return; // context为空，不显示
		try {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						Toast toast = createToast(context, gravity, duration);
						setToastText(message);
						toast.show();
					} catch (Exception e) {
					}
				}
			};
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(r);

		} catch (Exception e) {
		}
	}

	/** 根据参数设置新建一个Toast */
	private static Toast createToast(Context context, int gravity, int duration) {
		try {
			View layout = LayoutInflater.from(context).inflate(
					R.layout.toast_layout, null);
			currentToast = new Toast(context);
			// The offset is one sixth of the screen height; on a 1920-pixel screen the toast sits
			// 320 pixels off centre.
			currentToast.setGravity(Gravity.CENTER, 0, context.getResources()
					.getDisplayMetrics().heightPixels / 6);
			currentToast.setDuration(duration);
			currentToast.setView(layout);
		} catch (Exception e) {
		}
		// A normal build leaves gravity at CENTER, so this branch runs only for other requested
		// gravities, which get a zero offset.
		if (null != currentToast && gravity != currentToast.getGravity()) {
			currentToast.setGravity(gravity, 0,
					Gravity.CENTER == gravity ? context.getResources()
							.getDisplayMetrics().heightPixels / 6 : 0);
		}
		// If inflation threw, this returns whatever toast the field last held, or null.
		return currentToast;
	}

	/** 设置显示的消息 */
	private static Toast setToastText(String message) {
		if (null != currentToast) {
			try {
				// The layout needs a TextView with id ToastText; otherwise the error is swallowed
				// and the toast shows no message.
				TextView text = (TextView) currentToast.getView().findViewById(
						R.id.ToastText);
				text.setText(message);
			} catch (Exception e) {
			}
		}
		return currentToast;
	}

	/**
	 * showToast, show2, showText and showMessage give a short centred toast; showLong gives a long
	 * one.
	 */
	public static void showToast(final Context context, final int messageId) {
		show(context, messageId, Toast.LENGTH_SHORT, Gravity.CENTER);
	}

	public static void showToast(final Context context, final String message) {
		show(context, message, Toast.LENGTH_SHORT, Gravity.CENTER);
	}

	public static void show2(final Context context, final String message) {
		show(context, message);
	}

	public static void show2(final Context context, final int messageId) {
		show(context, messageId);
	}

	public static void showText(final Context context, final String message) {
		show(context, message);
	}

	public static void showMessage(final Context context, final String message) {
		show(context, message);
	}

	public static void showLong(final Context context, final String message) {
		show(context, message, Toast.LENGTH_LONG, Gravity.CENTER);
	}

	public static void showLong(final Context context, final int messageId) {
		show(context, messageId, Toast.LENGTH_LONG, Gravity.CENTER);
	}
}
