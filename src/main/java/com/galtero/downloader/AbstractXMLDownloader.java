/*
 * Base for one-shot XML fetches. The constructor registers with the shared ParallelDownloader,
 * starts the download and remembers its group id. Results for any other group id are ignored. Its
 * own result first unregisters the downloader, then parses the data with the subclass's
 * startElement as the handler.
 */
package com.galtero.downloader;

import android.util.Log;
import android.util.Xml;

import com.galtero.GalteRoApplication;
import com.galtero.origin.IOnDownloadToMemoryCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;

/**
 * Downloads one XML document through the ParallelDownloader and parses it with itself as the
 * handler; onLoaded or onLoadFailed follows on the main thread.
 */
abstract class AbstractXMLDownloader extends AbstractInterruptibleXMLHandler implements IOnDownloadToMemoryCompleteListener {
	private final ParallelDownloader mPD;
	private final int mGroupId;

	protected AbstractXMLDownloader(String url) {
		mPD = GalteRoApplication.getParallelDownloaderInstance();
		mPD.addMemoryDownloadListener(this);
		mGroupId = mPD.downloadToMemory(url);
	}

	protected abstract void onLoaded();

	protected abstract void onLoadFailed();

	@Override public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi) {
		if (dmi.groupId != mGroupId) return;
		mPD.removeMemoryDownloadListener(this);
		try {
			// Any exception here, including one thrown by a subclass's startElement, turns into
			// onLoadFailed. An empty body fails too, since parsing an empty string throws.
			// Whatever the subclass collected before the failure stays in its fields.
			Xml.parse(new String(dmi.data, "UTF-8"), this);
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "bad XML from " + dmi.url + ": " + e);
			onLoadFailed();
			return;
		}
		onLoaded();
	}

	@Override public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi) {
		if (dmi.groupId != mGroupId) return;
		mPD.removeMemoryDownloadListener(this);
		onLoadFailed();
	}
}
