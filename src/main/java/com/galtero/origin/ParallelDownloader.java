/*
 * Runs downloads on a pool of two worker threads, so at most two fetch at once and the rest wait
 * in the queue. Each call gets a fresh group id. When a fetch ends, one main-thread message hands
 * the result to every registered listener, and each listener compares group ids to pick out its
 * own. A download counts as successful exactly when its data is non-null.
 */
package com.galtero.origin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads URLs into memory on background threads and tells every listener on the main thread.
 */
public class ParallelDownloader {
	private static final String TAG = "ParallelDownloader";

	/**
	 * One finished download: its group id, URL and, when it succeeded, its bytes.
	 */
	public static class DownloadMemoryInfo {
		public final int groupId;
		public final String url;
		/**
		 * The worker sets this only on success; null tells listeners the download failed.
		 */
		public byte[] data;

		public DownloadMemoryInfo(int groupId, String url) {
			this.groupId = groupId;
			this.url = url;
		}
	}

	/**
	 * Copy-on-write, so a listener may remove itself while the main thread is iterating, as
	 * AbstractXMLDownloader does inside its callback.
	 */
	private final List<IOnDownloadToMemoryCompleteListener> mListeners = new CopyOnWriteArrayList<IOnDownloadToMemoryCompleteListener>();
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Starts at 0 and is incremented before use, so the first id is 1.
	 */
	private final AtomicInteger mLastGroupId = new AtomicInteger();

	public void addMemoryDownloadListener(IOnDownloadToMemoryCompleteListener listener) {
		mListeners.add(listener);
	}

	public void removeMemoryDownloadListener(IOnDownloadToMemoryCompleteListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Starts the download and returns its new group id.
	 */
	public int downloadToMemory(final String url) {
		final DownloadMemoryInfo dmi = new DownloadMemoryInfo(mLastGroupId.incrementAndGet(), url);
		mExecutor.execute(new Runnable() {
			@Override public void run() {
				try {
					dmi.data = download(url);
				} catch (IOException ioe) {
					Log.w(TAG, "download of " + url + " failed: " + ioe);
				}
				// Posted on success and on failure alike. The id is returned before the fetch
				// finishes, so a caller on the main thread holds it before its callback runs.
				mUIHandler.post(new Runnable() {
					@Override public void run() {
						for (IOnDownloadToMemoryCompleteListener listener : mListeners) {
							if (dmi.data != null) {
								listener.onDownloadToMemoryCompletionListener(dmi);
							} else {
								listener.onDownloadToMemoryErrorListener(dmi);
							}
						}
					}
				});
			}
		});
		return dmi.groupId;
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connect and read each time out after 5000 ms, so a stalled server ends in an
		// IOException.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		try {
			// Any status other than 200 becomes an IOException, which the worker logs and reports
			// as an error with null data.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			return readFully(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readFully(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = is.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		is.close();
		return bos.toByteArray();
	}
}
