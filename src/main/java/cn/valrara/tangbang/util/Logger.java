package cn.valrara.tangbang.util;

import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * 负责日志记录的工具类。<br>
 * 相对于{@link Log}而言新增功能如下：
 * <ul>
 * <li>自动将格式化之后的日志放入日志缓存{@link #logBuffer}；
 * <li>日志tag过滤，只记录指定类型的日志，由{@link #filterTag}标识；
 * <li>日志等级过滤，只记录指定等级的日志，由{@link #logLevel}标识；
 * <li>格式化日志为{@code Date LogLevel/Tag(PID): Msg}。{@code LogLevel}中，
 * {@code V}对应{@code VERBOSE}，
 * {@code D}对应{@code DEBUG}，{@code I}对应{@code INFO}，
 * {@code W}对应{@code WARNING}，{@code E}对应{@code ERROR}，
 * {@code O}对应{@code OTHER}。
 * </ul>
 */
public final class Logger {

	/** 依次记录各日志 */
	private static Vector<String> logBuffer = new Vector<String>();
	/** 过滤指定tag日志 */
	private static String filterTag;
	/** 日志时间 */
	private static final Date date = new Date();
	/** 日志时间格式化 */
	private static final DateFormat dateFormat = new SimpleDateFormat(
			"MM-dd HH:mm:ss:SSS");
	/** 只记录指定等级的日志 */
	private static int logLevel = -1;

	/**
	 * 记录日志
	 */
	private static void log(final int priority, final String tag,
			final String msg) {
		writeLog(priority, tag, msg, null);
	}

	/**
	 * A null filterTag and a logLevel of -1 disable filtering. Otherwise only the exact tag and
	 * the exact priority are buffered, not that level and above.
	 */
	private static void writeLog(final int priority, final String tag,
			final String msg, final Throwable tr) {
		// check tag & logLevel.
		if ((null != filterTag) && (!filterTag.equals(tag))) {
			return;
		}
		if ((-1 != logLevel) && (logLevel != priority)) {
			return;
		}

		// The shared date is set to the current time before each format.
		final String time;
		synchronized (dateFormat) {
			date.setTime(System.currentTimeMillis());
			time = dateFormat.format(date);
		}
		final StringBuilder builder = new StringBuilder(time);
		builder.append(' ');

		// output log level
		switch (priority) {
		case Log.VERBOSE:
			builder.append('V');
			break;
		case Log.DEBUG:
			builder.append('D');
			break;
		case Log.INFO:
			builder.append('I');
			break;
		case Log.WARN:
			builder.append('W');
			break;
		case Log.ERROR:
			builder.append('E');
			break;
		default:
			builder.append('O');
			break;
		}

		// Each line holds the time, a space, the level letter, "/tag(pid): ", the message, any
		// stack trace, then "\r\n".
		builder.append('/').append(tag).append('(')
				.append(android.os.Process.myPid()).append("): ");

		if (!TextUtils.isEmpty(msg)) {
			builder.append(msg);
		}

		// output Throwable
		if (null != tr) {
			// The stack trace follows the message with no separator.
			builder.append(Log.getStackTraceString(tr));
		}
		builder.append("\r\n");
		logBuffer.add(builder.toString());

	}

	/**
	 * 记录info日志
	 * 
	 * @see Log#i(String, String)
	 */
	public static void info(final String tag, final String msg) {
		// Logcat always receives the message, but the buffer gets it only when the filters pass.
		Log.i(tag, msg);
		log(Log.INFO, tag, msg);
	}

	/**
	 * 记录warn日志
	 * 
	 * @see Log#w(String, String, Throwable)
	 */
	public static void warn(final String tag, final String msg,
			final Throwable tr) {
		Log.w(tag, msg, tr);
		writeLog(Log.WARN, tag, msg, tr);
	}

	/**
	 * 记录warn日志。
	 * 
	 * @see Log#w(String, String, Throwable)
	 */
	public static void warn(final String tag, final Throwable tr) {
		// A null message is left out of the buffered line, which then holds only the header and
		// the trace.
		warn(tag, null, tr);
	}

	/**
	 * 记录error日志
	 * 
	 * @see Log#e(String, String, Throwable)
	 */
	public static void error(final String tag, final String msg) {
		error(tag, msg, null);
	}

	/**
	 * 记录error日志
	 * 
	 * @see Log#e(String, String, Throwable)
	 */
	public static void error(final String tag, final String msg,
			final Throwable tr) {
		Log.e(tag, msg, tr);
		writeLog(Log.ERROR, tag, msg, tr);
	}
}
