/*
 * Downloads a URL to a file over HttpURLConnection, going through the system default proxy when
 * the active network passes isWifi. downloadFile opens the connection, then sets the user agent
 * and timeouts. It streams the body in 8 KB chunks into a ".te" sibling and renames that over the
 * target only after the whole body is written. A DownloadListener can follow progress and cancel
 * between chunks, and every failure is logged and returned as false rather than thrown.
 */
package cn.valrara.tangbang.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class HttpUtils {
	
	public interface DownloadListener {

		public boolean isCancelled();
		
		public void onProgress(int value);
		
	}

	/**
	 * Get the NetworkInfo
	 */
	public static NetworkInfo getActiveNetworkInfo2(Context context)
	{
		ConnectivityManager connect = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return connect.getActiveNetworkInfo();
	}
	
	private static URLConnection openConnection(final Context context,
			final String url) throws IOException {
		// The string passes through LibConfig.rewriteUrl before parsing, so the URL requested can
		// differ from the one given.
		return openConnection(context, new URL(com.support.libs.config.LibConfig.rewriteUrl(url)));
	}

	private static URLConnection openConnection(final Context context,
			final URL url) throws IOException {
		// A proxy is used only when isWifi holds and the system reports a non-empty host and a
		// port other than -1.
		if (isWifi(getActiveNetworkInfo2(context))) {
			final String host = Proxy.getDefaultHost();
			final int port = Proxy.getDefaultPort();
			if ((-1 != port) && (!TextUtils.isEmpty(host))) {
				final String protocol = url.getProtocol().toUpperCase();
				// HTTPS goes through an HTTP proxy. Otherwise valueOf needs an exact Proxy.Type name
				// such as HTTP. Any other protocol throws IllegalArgumentException, which
				// downloadFile reports as a failed download.
				final java.net.Proxy.Type proxy = "HTTPS".equals(protocol)
						? java.net.Proxy.Type.HTTP : java.net.Proxy.Type.valueOf(protocol);
				final SocketAddress address = new InetSocketAddress(host, port);
				return url.openConnection(new java.net.Proxy(proxy, address));
			}
		}

		return url.openConnection();
	}

	private static void configureConnection(final URLConnection conn,
			final int connectTimeout, final int readTimeout) {
		configureConnection(conn, connectTimeout, readTimeout, null, null);
	}

	private static void configureConnection(final URLConnection conn,
			final int connectTimeout, final int readTimeout,
			final String userAgent, Map<String, String> headers) {
		// Any User-Agent entry in headers is set later and replaces this value.
		final String ua = TextUtils.isEmpty(userAgent) ? "UA" : userAgent;
		conn.setRequestProperty("User-Agent", ua);

		// A timeout of zero or less keeps the connection default; the three-argument downloadFile
		// passes 0 for both.
		if (connectTimeout > 0) {
			conn.setConnectTimeout(connectTimeout);
		}

		if (readTimeout > 0) {
			conn.setReadTimeout(readTimeout);
		}

		if (headers != null) {
			Iterator<Entry<String, String>> iterator = headers.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				final Entry<String, String> header = iterator.next();
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
	}

	public static boolean downloadFile(final Context context,
			final String fileUrl, final String filePath) {
		return downloadFile(context, fileUrl, filePath, 0, 0, null);
	}

	public static boolean downloadFile(final Context context,
			final String fileUrl, final String filePath,
			final int connectTimeout, final int readTimeout,
			final DownloadListener listener) {
		try {
			// If filePath has no '/', lastIndexOf gives -1, substring throws and this directory
			// step is skipped silently.
			new File(filePath.substring(0, filePath.lastIndexOf('/')))
					.mkdirs();
		} catch (final Exception ex) {
		}

		HttpURLConnection connection = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			// A URL whose connection is not an HttpURLConnection fails this cast, which the catch
			// below turns into false.
			connection = (HttpURLConnection) openConnection(context, fileUrl);
			configureConnection(connection, connectTimeout, readTimeout);
			in = new BufferedInputStream(connection.getInputStream(),
					8192);
			final File outFile = new File(filePath);
			String //.te文件 替换下载，保证文件完整性，防止下载一半被使用。
			tempFile = filePath + ".te";
			out = new BufferedOutputStream(new FileOutputStream(tempFile),
					8192);
			int len = 0;
			final byte[] buff = new byte[8192];
			while ((len = in.read(buff)) > 0) {
				out.write(buff, 0, len);
				if (listener != null) {
					if (listener.isCancelled()) {
						Logger.info("TB.HttpUtils",
								"Downloading of [" + fileUrl + "] cancelled");
						// The finally block still runs and closes both streams, but the partial
						// ".te" file stays on disk.
						return false;
					} else {
						// The listener gets each chunk's byte count, not a running total; chunks
						// of 8192 and 1000 bytes call it with 8192, then 1000.
						listener.onProgress(len);
					}
				}
			}
			// rename()
			out.close();
			File f = new File(tempFile);
			if (!f.renameTo(outFile)) {
				throw new IOException("Rename failed [" + tempFile + "]");
			}
		} catch (final Exception ex) {
			Logger.error("TB.HttpUtils", "Error in downloadFile [" + fileUrl
					+ "]", ex);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException ex) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (final IOException ex) {
				}
			}
		}
		return true;
	}

	public static boolean isWifi(final NetworkInfo info) {
		// Requires a connected or connecting network whose type equals 0.
		return isConnected(info) && (info.getType() == 0);
	}

	public static boolean isConnected(final NetworkInfo info) {
		return info != null && info.isConnectedOrConnecting();
	}

}
