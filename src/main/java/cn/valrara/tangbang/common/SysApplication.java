/*
 * Holds process-wide flags and a list of activities that can all be finished at once. The flags
 * are static, so setters called on any instance change the value every caller sees. getInstance
 * lazily builds one instance under the class lock; activities added to it through addActivity are
 * finished together by finishAll.
 */
package cn.valrara.tangbang.common;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class SysApplication extends Application {
	private static SysApplication instance;
	private List activityList = new LinkedList();

	private static boolean exiting = false, foreground = false,loggedIn = false;
	
	private SysApplication() {
	}
	
	public static void setForeground(boolean f){
		foreground = f;
	}

	public static boolean isForeground(){
		return foreground;
	}
	
	public static boolean isExiting() {
	  return exiting;
    }
	
	public static boolean isLoggedIn() {
		return loggedIn;
	}

	public static synchronized SysApplication getInstance() {
		if (null == instance) {
			instance = new SysApplication();
		}
		return instance;
	}

	// 添加Activity到容器中
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
	
	/**
	 * Unboxing a null Boolean here throws NullPointerException.
	 */
	public void setLoggedIn(Boolean b) {
		loggedIn = b;
	}
	
	public void setExiting(Boolean b) {
		exiting = b;
	}
	
	// 遍历所有Activity并finish
	public void finishAll() {
		try {
			// Entries are only ever added, so already finished activities stay in the list and are
			// finished again.
			for (Object act : activityList) {
				if (act != null)
					((Activity) act).finish();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}
}
