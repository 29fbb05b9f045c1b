// Stand-in for Google's expansion downloader library (not on Maven Central): the download service.
// On start it asks Google Play's licence service for the expansion file. That service is not on this
// machine: its stand-in always refuses, so the download ends unlicensed and no file is fetched.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service
{
	private int state = IDownloaderClient.STATE_FETCHING_URL;
	private IDownloaderClient client;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A client that registers gets the current state at once.
			if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE)
			{
				client = DownloaderClientMarshaller.CreateProxy(msg.replyTo);
				client.onDownloadStateChanged(state);
			}
		}
	});

	/**
	 * Key, salt and alarm receiver are never read in this stub; the library uses them for the
	 * licence check and retries.
	 */
	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Google Play's licence service would answer with the file's address; its stand-in refuses.
		setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		return START_NOT_STICKY;
	}

	private void setState(int newState)
	{
		state = newState;
		if (client != null)
			client.onDownloadStateChanged(state);
	}
}
