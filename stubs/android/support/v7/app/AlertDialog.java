// Stand-in for the Android support library's AlertDialog (not on Maven Central): the called members
// only, handing on to the platform's own AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog
{
	protected AlertDialog(Context context)
	{
		super(context);
	}

	public static class Builder
	{
		private final Context context;
		private int messageId;
		private int positiveTextId;
		private DialogInterface.OnClickListener positiveListener;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setMessage(int messageId)
		{
			this.messageId = messageId;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
		{
			positiveTextId = textId;
			positiveListener = listener;
			return this;
		}

		/**
		 * Unlike the library, an unset message or button throws here.
		 */
		public AlertDialog create()
		{
			AlertDialog dialog = new AlertDialog(context);
			dialog.setMessage(context.getText(messageId));
			dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positiveListener);
			return dialog;
		}
	}
}
