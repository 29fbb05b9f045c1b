/*
 * Shows expansion file download progress, or hands control back to the launcher when no download
 * is needed. onCreate asks the downloader library to start UnityDownloaderService, and only builds
 * a client stub and the progress UI if a download is required. The stub is connected in onResume
 * and disconnected in onStop. Once the service connects, the activity registers its messenger so
 * the service can push state changes and progress to it. A completed state starts
 * UnityLaunchActivity and closes this one.
 */
package com.gallador.obbdownloader;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class DownloaderActivity extends AppCompatActivity implements IDownloaderClient
{
	private final String TAG = "OBBDownloader";
	
	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	private ProgressBar progressBar;
	private TextView statusText, estimateText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG,"Invoking oncreate");
		try 
		{
			super.onCreate(savedInstanceState);
			
			Intent notifierIntent = new Intent(this , getClass());
			notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Log.i(TAG,"Made notifier intent");
			
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Log.i(TAG,"Made pending intent");
			
			//Start the actual download
			int startResult = DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
			try
			{
				startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, UnityDownloaderService.class);
				Log.i(TAG,"Started download service");
			} 
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			
			// When no download is required the download UI is skipped and the launcher is started
			// again.
			if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				// The stub exists only on the download path; onResume and onStop check it for null
				// before connecting or disconnecting.
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);
				Log.i(TAG,"Created download client stub");
				
				//Display the download UI
				setContentView(R.layout.activity_downloader);
				Log.i(TAG,"Set content view");
				 
				statusText = findViewById(R.id.textStatus);
				Log.i(TAG,"Fetched ID 1");
				
				estimateText = findViewById(R.id.textTimeRemaining);
				Log.i(TAG,"Fetched ID 2");
				
				progressBar = findViewById(R.id.progressBar);
				Log.i(TAG,"Fetched ID 3");
			}
			else
			{
				Log.i(TAG,"Starting intent to return");
	            final Intent newIntent = new Intent(this, UnityLaunchActivity.class);
	            startActivity(newIntent);
	            Log.i(TAG,"Started activity");
	            // Finishing removes this activity so Back does not return to it.
	            finish();
	            Log.i(TAG,"Calling finish");
			}
		} catch (Exception e)
		{
			Log.i(TAG,"Printing stack trace");
			e.printStackTrace();
		}
		Log.i(TAG,"Finishing oncreate");
	}
	
	@Override
	protected void onResume()
	{
		Log.i(TAG,"Invoking onresume");
		super.onResume();
		if(null != mDownloaderClientStub)
			mDownloaderClientStub.connect(this);
		Log.i(TAG,"Finishing onresume");
	}
	
	@Override
	protected void onStop()
	{
		Log.i(TAG,"Invoking onstop");
		if(null != mDownloaderClientStub)
			mDownloaderClientStub.disconnect(this);
		
		super.onStop();
		Log.i(TAG,"Finishing onstop");
	}
	
	@Override
	public void onServiceConnected(Messenger m)
	{
		Log.i(TAG,"Invoking onserviceconnected");
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Passing the client messenger to the service lets it deliver onDownloadStateChanged and
		// onDownloadProgress calls to this activity.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
		Log.i(TAG,"Finishing onserviceconnected");
	}
	
	@Override
	public void onDownloadStateChanged(int newState)
	{
		Log.i(TAG,"Invoking onDownloadStateChanged");
		switch(newState)
		{
		// The three active states share one fixed status string instead of the library's per-state
		// text.
		case STATE_FETCHING_URL:
		case STATE_CONNECTING:
		case STATE_DOWNLOADING:
			statusText.setText(R.string.contentdescription);
			break;
			
		case STATE_COMPLETED:
			{
				//Download completed, launch unity  
				Intent startIntent = new Intent(this, UnityLaunchActivity.class);
				startActivity(startIntent);
				finish();
			}
			break;
			
			default:
				// Every other state shows the library's string resource for that state.
				statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
		}
		Log.i(TAG, "Finishing onDownloadStateChanged");
	}
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		Log.i(TAG, "Invoking onDownloadProgress");
		estimateText.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));
		// Shifting by 8 divides byte counts by 256 so they fit in an int. For example, a 3 GiB
		// total of 3221225472 bytes becomes 12582912, and progress uses the same scale, so the
		// ratio is unchanged.
		progressBar.setMax((int) (progress.mOverallTotal >> 8));
		progressBar.setProgress((int) (progress.mOverallProgress >> 8));
		Log.i(TAG, "Finishing onDownloadProgress");
	}

}
