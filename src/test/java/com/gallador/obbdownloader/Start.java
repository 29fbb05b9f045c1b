package com.gallador.obbdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import adjust.AttributionServer;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.OnAttributionChangedListener;
import com.tordavan.epsfont.FontJob;
import com.tordavan.epsfont.ShadowGLUtils;
import com.tordavan.nativeplugin.NativePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The start: runs the app under Robolectric from UnityLaunchActivity, with the launcher intent that
 * Android gives it, playing Android's and Google Play's part. With -Dobb=FILE, Google Play's part is
 * to put FILE where the main expansion file belongs, and once the player is up it plays Unity's part
 * with -Dtext=TEXT and -Dfont=NAME. Its name matches no test pattern, so the test
 * run leaves it out; the README runs it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLUtils.class)
public class Start
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception
	{
		String obb = System.getProperty("obb");
		// Files.copy without REPLACE_EXISTING throws FileAlreadyExistsException if something is
		// already at the target.
		if (obb != null)
			Files.copy(new File(obb).toPath(), UnityLaunchActivityTest.obbFile(app).toPath());

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, UnityLaunchActivity.class);
		// Follows the app's own activities until none starts another. Each is built with the
		// intent that started it.
		while (intent != null)
		{
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
			// Services are built between create and start, so binds made in start or resume find
			// their binder registered.
			startServices();
			Activity activity = controller.start().postCreate(null).resume().visible().get();
			// Runs posted work, such as dialogs and service messages, before the screen is
			// printed.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("Activity: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
			printScreen(activity.getWindow().getDecorView());
			if (activity instanceof MyUnityPlayerActivity)
				unity(activity);
			intent = nextActivity();
		}
	}

	/** Unity's part, as the game's scripts do it: the plug-ins' calls on the command line's input. */
	private void unity(Activity player) throws Exception
	{
		byte[] text = System.getProperty("text", "Hello").getBytes(StandardCharsets.UTF_8);
		NativePlugin plugin = new NativePlugin(player);
		plugin.startActivityIndicator(0.5f, 0.5f, 0, 1f);
		FrameLayout content = player.findViewById(android.R.id.content);
		// The indicator is taken to be the last child the plug-in added to the content frame.
		View indicator = content.getChildAt(content.getChildCount() - 1);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicator.getLayoutParams();
		System.out.println("startActivityIndicator: " + params.width + "x" + params.height + " at " + params.leftMargin + "," + params.topMargin
				+ " in " + content.getWidth() + "x" + content.getHeight() + ", visible " + indicator.isShown());
		plugin.stopActivityIndicator();
		System.out.println("stopActivityIndicator: visible " + indicator.isShown());

		plugin.openAppSettings();
		// Robolectric records the settings activity rather than launching it.
		Intent settings = shadowOf(app).getNextStartedActivity();
		System.out.println("openAppSettings: " + settings.getAction() + " " + settings.getData());

		System.out.println("setClipboard: " + plugin.setClipboard(text));
		System.out.println("getClipboard: " + new String(plugin.getClipboard(), StandardCharsets.UTF_8));

		FontJob job = new FontJob(text, System.getProperty("font", ""), 24, true, false, false, false, false, 0f, 0f, 0, 512, 128, 4, 1);
		System.out.println("getGlyphMetrics: " + Arrays.toString(job.getGlyphMetrics()));
		job.render();
		// The alpha texture as it reached GL, which has no driver here.
		Bitmap texture = ShadowGLUtils.uploaded;
		System.out.println("render: " + texture.getWidth() + "x" + texture.getHeight() + " alpha texture");
		for (int y = 0; y < texture.getHeight(); y++)
		{
			StringBuilder row = new StringBuilder("  ");
			for (int x = 0; x < texture.getWidth(); x++)
				row.append(" .:#".charAt(Color.alpha(texture.getPixel(x, y)) / 64));
			System.out.println(row);
		}

		attribute(player, attribution -> System.out.println("onAttributionChanged (follow-through): " + attribution));
		System.out.println("getAttribution: " + AdjustExtensionMethods.getAttribution());
	}

	/**
	 * Adjust's part, as its Unity plug-in does it in the game, against the stand-in for Adjust's server;
	 * returns once the attribution has come, or after 30 seconds.
	 */
	static void attribute(Activity player, OnAttributionChangedListener followThrough) throws Exception
	{
		// Android grants INTERNET, a normal permission, when the app is installed.
		shadowOf(player.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		AdjustTestOptions options = new AdjustTestOptions();
		// Test options point the SDK at the local server instead of Adjust's own.
		options.baseUrl = AttributionServer.start();
		Adjust.setTestOptions(options);
		AdjustConfig config = new AdjustConfig(player, "2fm9gkqubvpc", AdjustConfig.ENVIRONMENT_SANDBOX);
		// The app's listener receives the attribution and passes it on to the follow-through set
		// below.
		config.setOnAttributionChangedListener(AdjustExtensionMethods.GetInstance());
		AtomicBoolean came = new AtomicBoolean();
		AdjustExtensionMethods.GetInstance().SetFollowThroughListener(attribution ->
		{
			came.set(true);
			followThrough.onAttributionChanged(attribution);
		});
		// onResume after onCreate starts the session, whose answer carries the attribution.
		Adjust.onCreate(config);
		Adjust.onResume();
		// Idles the main looper while waiting, because the SDK posts its callbacks there. After 30
		// s it returns without an attribution and does not fail.
		for (long end = System.currentTimeMillis() + 30000; !came.get() && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** As Android does: creates each service that the app started, and hands its binder to the app's binds. */
	private void startServices() throws Exception
	{
		// Loops until the queue is empty, so services started while another is being created are
		// built too.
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
		// Skips intents without a component and other packages' activities.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
				return intent;
		return null;
	}

	/**
	 * Walks depth first. An indeterminate spinner has no number to print, so it is left out.
	 */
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
