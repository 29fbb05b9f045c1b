/*
 * Decides at start-up whether the game can launch. If the main expansion file is missing, it opens
 * DownloaderActivity. If the file can be opened, or storage permission is already granted, it
 * starts MyUnityPlayerActivity with the launching intent attached. Otherwise it asks for
 * READ_EXTERNAL_STORAGE and waits for onRequestPermissionsResult, which starts the player on a
 * grant and closes the task on a denial.
 */
package com.gallador.obbdownloader;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class UnityLaunchActivity extends Activity
{
	private static final String TAG = "OBBDownloader";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		try
		{
			Log.v(TAG, "UnityLaunchActivity starting");

			if(!areExpansionFilesPresent())
			{
				Intent startIntent = new Intent(this, DownloaderActivity.class);
				startActivity(startIntent);
				finish();
			}
			else
			{
				// The || short-circuits, so permission is only checked or requested when the file
				// cannot be read. A false result means the permission is already granted and the
				// player starts anyway; true leaves this activity open for the permission
				// callback.
				if(areExpansionFilesReadable() || !requestPermissions())
				{
					Intent reLaunchIntent = new Intent(this, MyUnityPlayerActivity.class);
					// The original launch intent travels as the "Intent" extra so the player
					// activity can read it.
					reLaunchIntent.putExtra("Intent", getIntent());
					startActivity(reLaunchIntent);

					finish();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private boolean areExpansionFilesPresent()
	{
		Log.i(TAG,"Testing expansion file presence");
		int expansionFileVersion = 0;
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The app's versionCode is used as the expansion file version; if the package lookup
			// fails, it stays 0.
			expansionFileVersion = pInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		Log.i(TAG, "VersionCode="+expansionFileVersion);
		
		String obbPath = Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, true, expansionFileVersion));
		Log.i(TAG, "OBBPath=" + obbPath);
		
		File obbFile = new File(obbPath);
		boolean fileCheck = obbFile.exists();
		if(fileCheck)
			Log.i(TAG, "File Discovered OK");
		else
			Log.w(TAG, "File missing");
		
		// Existence is checked again for the return value; fileCheck only drives the log messages.
		return new File(obbPath).exists();
	}
	
	 @Override
	 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	 {
		 // Every request code is handled the same way, and only the first result is read because
		 // each request asks for one permission.
		 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		 {
		 // permission was granted, start the player
			 Intent reLaunchIntent = new Intent(this, MyUnityPlayerActivity.class);
			 // Unlike the path in onCreate, this intent carries no "Intent" extra.
			 startActivity(reLaunchIntent);
			 finish();
		 }
		 else
		 {
		 // permission denied, close down
			 finishAndRemoveTask();
		 }
	 }
	
	private boolean areExpansionFilesReadable()
	{
		int expansionFileVersion = 0;
		
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			expansionFileVersion = pInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		String obbPath =  Helpers.generateSaveFileName(this, Helpers.getExpansionAPKFileName(this, true, expansionFileVersion));
		
		File obbFile = new File(obbPath);
		// Opening a reader and closing it at once tests readability. Any IOException, such as a
		// missing file or denied access, makes the result false.
		boolean fail = true;
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(obbFile));
			reader.close();
			fail = false;
			Log.i(TAG,"File Read Ok");
		} 
		catch (IOException e)
		{
			fail = true;
			Log.e(TAG, "File read failed", e);
		}
		
		if(fail)
			return false;
		else
			return true;
	}
	
	private boolean requestPermissions()
	{
		// True means a request was made or a rationale dialog is showing; false means the
		// permission is already granted.
		boolean permissionRequested = true;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			Log.i(TAG, "Need to seek permission");
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				//lets explain this, shall we?
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.permissionreason)
				.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// The request is made only when OK is tapped in the rationale dialog.
						ActivityCompat.requestPermissions(UnityLaunchActivity.this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
		 		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
			}
		}
		else
			permissionRequested = false;
		return permissionRequested;
	}
	

}
