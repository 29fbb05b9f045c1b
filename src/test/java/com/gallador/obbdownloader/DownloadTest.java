/*
 * Runs DownloaderActivity, UnityDownloaderService and UnityAlarmReceiver under Robolectric, doing
 * the system's part by hand. Each test takes the service intent the app started, builds that
 * service and registers its binder so the activity's bind reaches it. A file created at
 * UnityLaunchActivityTest.obbFile counts as a finished download. Once it exists, the activity and
 * the receiver both leave the service unstarted.
 */
package com.gallador.obbdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void noDownloadRequiredReturnsToTheLauncher() throws Exception
	{
		// With the expansion file already in place, creating the activity starts no service and
		// hands straight back to UnityLaunchActivity.
		assertTrue(UnityLaunchActivityTest.obbFile(app).createNewFile());
		DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class).create().get();
		assertNull(shadowOf(app).getNextStartedService());
		UnityLaunchActivityTest.assertStarted(UnityLaunchActivity.class, activity);
	}

	@Test
	public void downloadScreenShowsTheRefusalThenProgressThenCompletion()
	{
		ActivityController<DownloaderActivity> controller = Robolectric.buildActivity(DownloaderActivity.class).create();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UnityDownloaderService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1.
		UnityDownloaderService service = Robolectric.buildService(UnityDownloaderService.class, started).create().startCommand(0, 1).get();
		// Robolectric answers the activity's later bind with this binder. Without it, the activity
		// would never get a service connection.
		shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));

		DownloaderActivity activity = controller.start().resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		TextView status = activity.findViewById(R.id.textStatus);
		assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), status.getText().toString());

		// Behind the licence check: a service that registers the client and sends it progress.
		AtomicReference<Messenger> client = new AtomicReference<>();
		// The handler keeps the replyTo of the activity's first message, which is its client
		// messenger. The proxy built from it then sends state and progress to the activity as the
		// service would.
		activity.onServiceConnected(new Messenger(new Handler(Looper.getMainLooper(), msg -> { client.set(msg.replyTo); return true; })));
		shadowOf(Looper.getMainLooper()).idle();
		IDownloaderClient proxy = DownloaderClientMarshaller.CreateProxy(client.get());
		proxy.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		// The total is 512 MiB and 128 MiB is done. The 3723000 ms remaining are 3723 s, which is
		// 1 h 2 min 3 s and shows as 1:02:03.
		proxy.onDownloadProgress(new DownloadProgressInfo(512L << 20, 128L << 20, 3723000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.contentdescription), status.getText().toString());
		assertEquals(app.getString(R.string.time_remaining, "1:02:03"), ((TextView) activity.findViewById(R.id.textTimeRemaining)).getText().toString());
		ProgressBar bar = activity.findViewById(R.id.progressBar);
		// The bar counts in units of 256 bytes. 536870912 bytes / 256 = 2097152, and 128 MiB gives
		// 524288.
		assertEquals(2097152, bar.getMax());
		assertEquals(524288, bar.getProgress());

		// On completion the download screen starts the launcher again and finishes.
		proxy.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		shadowOf(Looper.getMainLooper()).idle();
		UnityLaunchActivityTest.assertStarted(UnityLaunchActivity.class, activity);
	}

	@Test
	public void alarmRestartsTheDownloadOnlyWhileTheFileIsMissing() throws Exception
	{
		// With no expansion file present, the alarm starts the download service.
		app.sendBroadcast(new Intent(app, UnityAlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UnityDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Once the file exists, the same broadcast starts nothing.
		assertTrue(UnityLaunchActivityTest.obbFile(app).createNewFile());
		app.sendBroadcast(new Intent(app, UnityAlarmReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
