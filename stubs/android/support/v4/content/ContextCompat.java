// Stand-in for the Android support library's ContextCompat (not on Maven Central): the called member
// only, handing on to the platform's own call.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat
{
	/**
	 * Needs API 23, unlike the library.
	 */
	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkSelfPermission(permission);
	}
}
