// Stand-in for Google's expansion downloader library (not on Maven Central): starts the download
// service when the main expansion file is missing, and carries the service's messages to its client.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;
	public static final String EXTRA_PENDING_INTENT = "EPI";

	private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
	private static final int MSG_ONDOWNLOADPROGRESS = 11;

	/**
	 * Unlike the library, which also consults its stored record of earlier downloads and can
	 * return a third result asking for a licence check, this stub decides only by whether the main
	 * expansion file exists, and it returns only 0 or 2.
	 */
	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
			throws NameNotFoundException
	{
		int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		String path = Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, true, versionCode));
		if (new File(path).exists())
			return NO_DOWNLOAD_REQUIRED;

		Intent intent = new Intent(context, serviceClass);
		intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
		context.startService(intent);
		return DOWNLOAD_REQUIRED;
	}

	/** The client as the service sees it: each call is sent as a message on the client's messenger. */
	public static IDownloaderClient CreateProxy(final Messenger messenger)
	{
		return new IDownloaderClient()
		{
			// This stub drops this call; the library's proxy sends it to the client as a message
			// carrying the messenger.
			public void onServiceConnected(Messenger m)
			{
			}

			public void onDownloadStateChanged(int newState)
			{
				send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
			}

			public void onDownloadProgress(DownloadProgressInfo progress)
			{
				Message msg = Message.obtain(null, MSG_ONDOWNLOADPROGRESS);
				Bundle data = new Bundle();
				data.putLongArray("progress", new long[] {progress.mOverallTotal, progress.mOverallProgress, progress.mTimeRemaining});
				msg.setData(data);
				send(msg);
			}

			private void send(Message msg)
			{
				try
				{
					messenger.send(msg);
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		};
	}

	public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
	{
		return new IStub()
		{
			private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
					{
						client.onDownloadStateChanged(msg.arg1);
					}
					else if (msg.what == MSG_ONDOWNLOADPROGRESS)
					{
						long[] p = msg.getData().getLongArray("progress");
						client.onDownloadProgress(new DownloadProgressInfo(p[0], p[1], p[2]));
					}
				}
			});

			private final ServiceConnection connection = new ServiceConnection()
			{
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					client.onServiceConnected(new Messenger(service));
				}

				public void onServiceDisconnected(ComponentName name)
				{
				}
			};

			public Messenger getMessenger()
			{
				return messenger;
			}

			public void connect(Context c)
			{
				c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
			}

			public void disconnect(Context c)
			{
				c.unbindService(connection);
			}
		};
	}
}
