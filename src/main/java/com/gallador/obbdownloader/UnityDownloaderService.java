/*
 * Configures the expansion file downloader service with the license public key, the salt the
 * library uses, and the class name of the alarm receiver the library should use.
 */
package com.gallador.obbdownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class UnityDownloaderService extends DownloaderService
{
	@Override
	public String getPublicKey()
	{
		return "YOUR_PLAY_LICENSE_PUBLIC_KEY";
	}
	
	@Override
	public byte[] getSALT()
	{
			return new byte[] { 0, 0, 0, 0, 0, 0,
	                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	                0, 0 };
	}	
	
	@Override
	public String getAlarmReceiverClassName() 
	{
		return UnityAlarmReceiver.class.getName();
	}

}
