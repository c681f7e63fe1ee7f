/*
 * Passes a click on the custom positive button to the caller's listener, with 0 as the which
 * argument, then dismisses the dialog when cancelable is set.
 */
package app.blocker;

import android.content.DialogInterface;
import android.view.View;

public class PositiveButtonListener implements View.OnClickListener
{
	public final CustomDialogBuilder builder;
	public final DialogInterface.OnClickListener listener;

	public PositiveButtonListener(CustomDialogBuilder builder, DialogInterface.OnClickListener listener)
	{
		this.builder = builder;
		this.listener = listener;
	}

	@Override
	public void onClick(View v)
	{
		if(listener != null)
		{
			listener.onClick(builder.dialog, 0);
		}

		// The listener runs first, so it can read the dialog before it is dismissed.
		if (builder.dialog != null && builder.cancelable)
		{
			builder.dialog.dismiss();
		}
	}
}
