/*
 * Restarts the expansion-file download when the alarm broadcast arrives. It builds a pending
 * intent that reopens DownloaderActivity and passes it to DownloaderClientMarshaller, which starts
 * UnityDownloaderService only while the download is still needed.
 */
package com.gallador.obbdownloader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * The download service's retry alarm: restarts the download while the expansion file is still
 * required.
 */
public class UnityAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, DownloaderActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		try
		{
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, UnityDownloaderService.class);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package's own info can't be read, the error is only logged and the broadcast
			// ends without starting the service.
			e.printStackTrace();
		}
	}
}
