/*
 * Builds an AppCompat alert dialog whose content is an inflated custom layout. The constructor
 * hides the title, message, button row and both buttons, and each with* call shows and fills only
 * the parts it sets. Button clicks go through listener objects that read this builder's dialog
 * field, which only create() assigns, so a click can reach that dialog only after create() or
 * showDialog() has run.
 */
package app.blocker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbeto.microblocker.R;

public class CustomDialogBuilder extends androidx.appcompat.app.AlertDialog.Builder
{

	/**
	 * The inflated layout; every with* method finds its views inside it.
	 */
	public View rootView;

	/**
	 * Null until create() runs; the button listeners pass this field to the caller and dismiss it.
	 */
	public androidx.appcompat.app.AlertDialog dialog;

	// dismiss the dialog after a button click
	public boolean cancelable = true;

	@Override
	public androidx.appcompat.app.AlertDialog create() {
		// Keeps the built dialog so the button listeners can reach it.
		return dialog = super.create();
	}

	public CustomDialogBuilder(Context context)
	{
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated without a parent because the dialog attaches it through setView.
		rootView = inflater.inflate(R.layout.fragment_dialog, null);

		LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.mViews);
		rootView.findViewById(R.id.mTitle).setVisibility(View.GONE);
		rootView.findViewById(R.id.mMessage).setVisibility(View.GONE);
		rootView.findViewById(R.id.mButtons).setVisibility(View.GONE);
		rootView.findViewById(R.id.mButtonPos).setVisibility(View.GONE);
		rootView.findViewById(R.id.mButtonNeg).setVisibility(View.GONE);

		setView(rootView);
	}

	public CustomDialogBuilder withMessage(CharSequence message) {
		rootView.findViewById(R.id.mMessage).setVisibility(View.VISIBLE);
		((TextView) rootView.findViewById(R.id.mMessage)).setText(message);
		return this;
	}

	public CustomDialogBuilder withTitle(CharSequence title) {
		rootView.findViewById(R.id.mTitle).setVisibility(View.VISIBLE);
		((TextView) rootView.findViewById(R.id.mTitle)).setText(title);
		return this;
	}

	/**
	 * Builds and shows the dialog, then makes the window's inset background fully transparent so
	 * only the custom layout's own background shows.
	 */
	public androidx.appcompat.app.AlertDialog showDialog()
	{
		try {
			// This local and the field refer to the same dialog, because create() assigns the
			// field.
			final androidx.appcompat.app.AlertDialog dialog = this.create();
			dialog.show();
			((InsetDrawable) dialog.getWindow().getDecorView().getBackground()).setAlpha(0);
		} catch (Exception ignored) {

		}
		// Exceptions are swallowed, so the dialog stays shown even when the background is not an
		// InsetDrawable; the field is null if create() itself failed.
		return dialog;
	}

	public CustomDialogBuilder withNegativeButton(int textId, final DialogInterface.OnClickListener listener)
	{
		// The text comes from a string resource id, not a literal.
		String text = getContext().getString(textId);
		rootView.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.mButtonNeg).setVisibility(View.VISIBLE);
		((Button) rootView.findViewById(R.id.mButtonNeg)).setText(text);
		rootView.findViewById(R.id.mButtonNeg).setOnClickListener(new NegativeButtonListener(this, listener));

		return this;
	}

	public CustomDialogBuilder withPositiveButton(int textId, final DialogInterface.OnClickListener listener)
	{
		String text = getContext().getString(textId);
		// Shows the shared button row as well as this button, because the constructor hides both.
		rootView.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.mButtonPos).setVisibility(View.VISIBLE);
		((Button) rootView.findViewById(R.id.mButtonPos)).setText(text);
		rootView.findViewById(R.id.mButtonPos).setOnClickListener(new PositiveButtonListener(this, listener));

		return this;

	}

	/**
	 * Resolves the string resource and hands it to the CharSequence overload.
	 */
	public CustomDialogBuilder withMessage(int messageId) {
		return withMessage(getContext().getString(messageId));
	}

	public CustomDialogBuilder withTitle(int titleId) {
		return withTitle(getContext().getString(titleId));
	}

}
