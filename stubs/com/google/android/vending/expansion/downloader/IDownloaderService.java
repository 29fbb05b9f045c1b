// Stand-in for Google's expansion downloader library (not on Maven Central): the download service as
// its clients see it.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
	/**
	 * Only this call here; the library's interface also has pause, continue and abort requests.
	 */
	void onClientUpdated(Messenger clientMessenger);
}
