/*
 * Exercises NativePlugin on a fully set-up MyUnityPlayerActivity. It covers the activity indicator
 * added to the content frame, the app-details settings intent and UTF-8 clipboard round trips. It
 * also repeats the clipboard and settings calls from an application context.
 */
package com.tordavan.nativeplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.gallador.obbdownloader.MyUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest
{
	/**
	 * setup() runs the lifecycle through to visible, so the content frame has been laid out with a
	 * non-zero size.
	 */
	private final Activity activity = Robolectric.buildActivity(MyUnityPlayerActivity.class).setup().get();
	private final NativePlugin plugin = new NativePlugin(activity);

	@Test
	public void indicatorIsSizedAndCentredThenReusedAndHidden()
	{
		FrameLayout content = activity.findViewById(android.R.id.content);
		int width = content.getWidth(), height = content.getHeight();
		assertTrue(width > 0 && height > 0);

		plugin.startActivityIndicator(0.25f, 0.75f, 0, 2f);
		ProgressBar indicator = (ProgressBar) content.getChildAt(content.getChildCount() - 1);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicator.getLayoutParams();
		// Each side of the indicator is 7% of that frame side times the last argument. With a
		// scale of 2 and a width of 480, that is (int) 67.2 = 67.
		assertEquals((int) (0.07f * width * 2f), params.width);
		assertEquals((int) (0.07f * height * 2f), params.height);
		// The margins put the indicator's centre at the given fractions. For x, that is 0.25 of
		// the width less half the indicator's own width.
		assertEquals((int) (width * 0.25f) - params.width / 2, params.leftMargin);
		assertEquals((int) (height * 0.75f) - params.height / 2, params.topMargin);
		assertEquals(View.VISIBLE, indicator.getVisibility());

		int children = content.getChildCount();
		// A second start reuses the same view instead of adding another. Stopping later sets that
		// view to GONE.
		plugin.startActivityIndicator(0.5f, 0.5f, 1, 1f);
		assertEquals(children, content.getChildCount());
		assertSame(indicator, content.getChildAt(children - 1));

		plugin.stopActivityIndicator();
		assertEquals(View.GONE, indicator.getVisibility());
	}

	@Test
	public void openAppSettingsShowsThisAppsDetails()
	{
		plugin.openAppSettings();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:com.gallador.castlecreepsbattles", started.getDataString());
	}

	@Test
	public void clipboardKeepsUtf8Text()
	{
		// Non-ASCII text, including a surrogate pair, must come back unchanged after the UTF-8
		// round trip.
		byte[] text = "Gr\u00fc\u00dfe \u65e5\u672c \ud83c\udff0".getBytes(StandardCharsets.UTF_8);
		assertTrue(plugin.setClipboard(text));
		assertEquals(new String(text, StandardCharsets.UTF_8), new String(plugin.getClipboard(), StandardCharsets.UTF_8));
	}

	@Test
	public void nonActivityContextStillCopiesAndOpensSettings()
	{
		// From an application context the clipboard still round-trips, and the settings start is
		// recorded on the application.
		NativePlugin plugin = new NativePlugin(activity.getApplication());
		assertTrue(plugin.setClipboard("Hello".getBytes(StandardCharsets.UTF_8)));
		assertEquals("Hello", new String(plugin.getClipboard(), StandardCharsets.UTF_8));

		plugin.openAppSettings();
		Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
	}
}
