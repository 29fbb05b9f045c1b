/*
 * Gives external callers access to a few Android features through the most recently constructed
 * instance. These are an indeterminate loading spinner drawn over the activity's content view, the
 * app's system settings page, and plain-text clipboard access. The constructor stores the context,
 * activity and content FrameLayout in static fields shared by every instance, and prepares a
 * Looper on the calling thread. Spinner changes are posted to the activity's UI thread and do
 * nothing when no activity was supplied.
 */
package com.tordavan.nativeplugin;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.nio.charset.Charset;

public class NativePlugin
{
	
	private static NativePlugin npInstance = null;
	private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	private static FrameLayout mFrameLayout = null;
	private static Context mContext = null;
	private static Activity mActivity = null;
	private ProgressBar mProgress = null;
	
	private int nativeActivityIndicatorStyle;
	private float nativeActivityIndicatorScale;
	private float nativeActivityScreenX;
	private float nativeActivityScreenY;
	
	public NativePlugin(ContextWrapper wrapper)
	{
		// Each construction replaces the instance returned by getInstance and the shared static
		// fields.
		npInstance = this;
		mContext = wrapper;
		if (mContext != null && mContext instanceof Activity)
		{
			mActivity = (Activity) mContext;
			View contentView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
			if (contentView != null && contentView instanceof FrameLayout)
			{
				// When the content view is not a FrameLayout, mFrameLayout keeps whatever it held
				// before, and the spinner is not shown while that is null.
				mFrameLayout = (FrameLayout) contentView;
			}
		}
		else
		{
			mActivity = null;
			mFrameLayout = null;
		}

	nativeActivityIndicatorStyle = 0;
	nativeActivityIndicatorScale = 1.0f;
	nativeActivityScreenX = 0.5f;
	nativeActivityScreenY = 0.5f;

	// Make sure the calling thread has a Looper
	if (Looper.myLooper() == null) Looper.prepare();
	}
	
	
	public static synchronized NativePlugin getInstance() {
		return npInstance;
	}
	
	public static synchronized Activity getActivity() {
		return mActivity;
	}
	
	private void runOnUiThread(Runnable action) {
		if (mActivity != null) {
			mActivity.runOnUiThread(action);
		}
	}
	
	public void startActivityIndicator(float screenX, float screenY, int indicatorStyle, float indicatorScale) {
		
		// Values are stored first because the UI-thread runnable reads them later; they take
		// effect only when a new bar is built.
		nativeActivityIndicatorStyle = indicatorStyle;
		nativeActivityIndicatorScale = indicatorScale;
		nativeActivityScreenX = screenX;
		nativeActivityScreenY = screenY;
		
		if (mFrameLayout != null) {
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (mProgress == null) {
						// indicatorStyle indexes this four-entry array, so it must be 0 to 3.
						final int styles[] = new int[] {android.R.attr.progressBarStyleLarge, android.R.attr.progressBarStyleSmall, android.R.attr.progressBarStyleLargeInverse, android.R.attr.progressBarStyleSmallInverse};
						
						mProgress = new ProgressBar(mContext, null, styles[nativeActivityIndicatorStyle]);
						mProgress.setIndeterminate(true);
						
						// Accurately position the progress indicator
						final int layoutWidth = mFrameLayout.getWidth();
						final int layoutHeight = mFrameLayout.getHeight();
						// Sizes are 7% of the layout at scale 1. For a 1000 by 2000 layout at 0.5,
						// 0.5, the bar is 70 by 140 with left and top margins of 465 and 930,
						// which puts its center on the chosen point.
						final int width = (int) (0.07f * layoutWidth * nativeActivityIndicatorScale);
						final int height = (int) (0.07f * layoutHeight * nativeActivityIndicatorScale);
						final int offsetX = (int) (layoutWidth * nativeActivityScreenX) - (width / 2);
						final int offsetY = (int) (layoutHeight * nativeActivityScreenY) - (height / 2);

						final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
						params.setMargins(offsetX, offsetY, offsetX + width, offsetY + height);

						mFrameLayout.addView(mProgress, params);
					}

					mProgress.setVisibility(View.VISIBLE);

					mFrameLayout.bringChildToFront(mProgress);
				}
			});
		}
	}
	
	public void stopActivityIndicator() {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mProgress != null) {
					mProgress.setVisibility(View.GONE);
					// Clearing the field makes the next start build a new bar; the hidden one
					// is taken off the layout.
					mFrameLayout.removeView(mProgress);
					mProgress = null;
				}
			}
		});
	}

	public void openAppSettings() {
		final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package: URI makes the settings screen open the details page for this app.
		final Uri uri = Uri.parse("package:" + mContext.getPackageName());
		intent.setData(uri);
		// Starting an activity from a non-activity context needs a new task.
		if (mActivity == null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	public boolean setClipboard(byte[] data) {
		// The bytes are decoded as UTF-8 and stored as a plain text clip; success is reported only
		// when the thread has a Looper.
		String text = new String(data, UTF8_CHARSET);
		boolean success = false;

		if (Looper.myLooper() != null)
		{
			ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Your OTP", text);
			clipboard.setPrimaryClip(clip);
			success = true;
		}

		return success;
	}
	
	public byte[] getClipboard() {
		String text = "";

		if (Looper.myLooper() != null)
		{
			ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
			CharSequence paste = clipboard.getText();
			if (paste != null)
			{
				text = paste.toString();
			}
		}

		// With no Looper or nothing on the clipboard, an empty array is returned.
		return text.getBytes(UTF8_CHARSET);
	}
	
}
