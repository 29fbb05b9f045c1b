// Stand-in for Google's expansion downloader library (not on Maven Central): the client side of a
// download, with the states that the project's code names and that the service sends.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient
{
	/**
	 * These numbers differ from the library's, which starts at STATE_IDLE = 1.
	 */
	int STATE_FETCHING_URL = 1;
	int STATE_CONNECTING = 2;
	int STATE_DOWNLOADING = 3;
	int STATE_COMPLETED = 4;
	int STATE_FAILED_UNLICENSED = 5;

	void onServiceConnected(Messenger m);

	void onDownloadStateChanged(int newState);

	void onDownloadProgress(DownloadProgressInfo progress);
}
