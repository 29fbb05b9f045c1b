// Stand-in for Google's expansion downloader library (not on Maven Central): a client's calls to the
// download service, sent as messages on the service's messenger.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller
{
	public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

	public static IDownloaderService CreateProxy(final Messenger messenger)
	{
		return new IDownloaderService()
		{
			public void onClientUpdated(Messenger clientMessenger)
			{
				Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
				msg.replyTo = clientMessenger;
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
}
