/*
 * Drives UnityLaunchActivity through each branch it takes on the main expansion file. A readable
 * file starts MyUnityPlayerActivity, and a missing one starts DownloaderActivity. A directory at
 * that path, used here as a present but unreadable file, leads to the storage-read permission
 * request, with or without a rationale dialog first. Each test creates the launcher from a
 * launcher intent and reads the activity it started from Robolectric's record of starts.
 */
package com.gallador.obbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;


import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UnityLaunchActivityTest
{
	private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();

	/** Where Google Play puts the main expansion file for versionCode 1. */
	static File obbFile(Application app)
	{
		// Builds the library's file name for main expansion file version 1 and resolves it under
		// the app's expansion folder. mkdirs creates that folder so the tests' createNewFile or
		// mkdir can succeed.
		File file = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, 1)));
		file.getParentFile().mkdirs();
		return file;
	}

	private UnityLaunchActivity launch()
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// The player is expected to receive this launcher intent as its "Intent" extra, so the
		// category must be set here.
		return Robolectric.buildActivity(UnityLaunchActivity.class, launcher).create().get();
	}

	/** The next activity started is the given one, and the one that started it is finishing. */
	static void assertStarted(Class<?> activity, Activity starter)
	{
		// This consumes the next recorded start, so a later call sees the one after it.
		Intent started = shadowOf(starter.getApplication()).getNextStartedActivity();
		assertEquals(activity.getName(), started.getComponent().getClassName());
		assertTrue(starter.isFinishing());
	}

	@Test
	public void readableFileStartsThePlayerWithTheLaunchingIntent() throws Exception
	{
		assertTrue(obbFile(app).createNewFile());
		UnityLaunchActivity launcher = launch();
		// Peeking leaves the start in place for assertStarted to consume.
		Intent started = shadowOf(app).peekNextStartedActivity();
		assertStarted(MyUnityPlayerActivity.class, launcher);
		Intent extra = started.getParcelableExtra("Intent");
		assertTrue(extra.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void missingFileStartsTheDownload()
	{
		assertStarted(DownloaderActivity.class, launch());
	}

	@Test
	public void unreadableFileAsksForPermissionThenStartsThePlayer()
	{
		assertTrue(obbFile(app).mkdir());
		UnityLaunchActivity launcher = launch();
		assertEquals(READ, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
		// While the permission request is pending, the launcher stays open.
		assertFalse(launcher.isFinishing());

		// Request code 0 with READ granted makes the launcher start the player and finish.
		launcher.onRequestPermissionsResult(0, new String[] {READ}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertStarted(MyUnityPlayerActivity.class, launcher);
	}

	@Test
	public void rationaleDialogAsksOnOkayAndDenialClosesTheTask()
	{
		assertTrue(obbFile(app).mkdir());
		// Robolectric now reports that a rationale should be shown, so the launcher shows the
		// dialog and requests nothing until OK is pressed.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ, true);
		UnityLaunchActivity launcher = launch();
		assertNull(shadowOf(launcher).getLastRequestedPermission());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.permissionreason), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(READ, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
		// Earlier starts are cleared so the null check below sees only what the denial starts.
		shadowOf(app).clearNextStartedActivities();

		// A denial starts no activity and finishes the launcher.
		launcher.onRequestPermissionsResult(0, new String[] {READ}, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void grantedPermissionStartsThePlayerWithoutAsking()
	{
		assertTrue(obbFile(app).mkdir());
		// With the permission already granted, the launcher neither requests it nor shows a
		// dialog.
		shadowOf(app).grantPermissions(READ);
		UnityLaunchActivity launcher = launch();
		assertNull(shadowOf(launcher).getLastRequestedPermission());
		assertStarted(MyUnityPlayerActivity.class, launcher);
	}
}
