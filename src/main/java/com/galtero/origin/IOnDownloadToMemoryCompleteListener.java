package com.galtero.origin;

import com.galtero.origin.ParallelDownloader.DownloadMemoryInfo;

/**
 * Told on the main thread of every memory download that ends.
 */
public interface IOnDownloadToMemoryCompleteListener {
	public void onDownloadToMemoryCompletionListener(DownloadMemoryInfo dmi);
	public void onDownloadToMemoryErrorListener(DownloadMemoryInfo dmi);
}
