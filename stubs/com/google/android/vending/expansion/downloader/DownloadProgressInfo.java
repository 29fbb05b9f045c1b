// Stand-in for Google's expansion downloader library (not on Maven Central): a download's progress.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
	public long mOverallTotal;
	public long mOverallProgress;
	public long mTimeRemaining;

	public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining)
	{
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
		mTimeRemaining = timeRemaining;
	}
}
