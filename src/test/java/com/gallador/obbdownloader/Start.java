package com.gallador.obbdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: runs the app under Robolectric from UnityLaunchActivity, with the launcher intent that
 * Android gives it, playing Android's and Google Play's part. With -Dobb=FILE, Google Play's part is
 * to put FILE where the main expansion file belongs. Its name matches no test pattern, so the test
 * run leaves it out; the README runs it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception
	{
		String obb = System.getProperty("obb");
		if (obb != null)
			Files.copy(new File(obb).toPath(), UnityLaunchActivityTest.obbFile(app).toPath());

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, UnityLaunchActivity.class);
		while (intent != null)
		{
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
			startServices();
			Activity activity = controller.start().postCreate(null).resume().visible().get();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Activity: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
			printScreen(activity.getWindow().getDecorView());
			intent = nextActivity();
		}
	}

	/** As Android does: creates each service that the app started, and hands its binder to the app's binds. */
	private void startServices() throws Exception
	{
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			Service service = Robolectric.buildService(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1).get();
			shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
			System.out.println("Service: " + service.getClass().getSimpleName());
		}
	}

	/** The next of the app's own activities that was started. */
	private Intent nextActivity()
	{
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
				return intent;
		return null;
	}

	private static void printScreen(View view)
	{
		if (view instanceof TextView)
			System.out.println("  text: " + ((TextView) view).getText());
		else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate())
			System.out.println("  progress: " + ((ProgressBar) view).getProgress() + " of " + ((ProgressBar) view).getMax());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printScreen(((ViewGroup) view).getChildAt(i));
	}
}
