/*
 * Shows the "text" extra in an alert dialog and plays the default notification sound. The dialog
 * is built in onCreate, shown once in the first onStart and dismissed in onDestroy. Pressing OK or
 * cancelling the dialog finishes the activity.
 */
package ru.brisavia.couirier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class NotificationActivity extends Activity {
	private AlertDialog.Builder mDialogBuilder;
	private AlertDialog mShownDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get tracker.
		Tracker t = ((CouirierApplication) getApplication()).getTracker();

		// Set screen name.
		t.setScreenName("Notification GPS Screen");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		Intent intent = getIntent();
		// A missing extra leaves the message empty rather than null.
		String text = "";
		if (intent.hasExtra("text")) {
			text = intent.getStringExtra("text");
		}

		mDialogBuilder = new AlertDialog.Builder(this);
		mDialogBuilder.setTitle(" ");
		mDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		mDialogBuilder.setMessage(text);
		mDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// Back cancels the dialog, so this also finishes the activity instead of leaving an empty
		// screen.
		mDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Shown once: back from the background, the dialog is still over the screen.
		if (mShownDialog != null) {
			return;
		}
		// The returned dialog is kept both for the guard above and for dismissal in onDestroy.
		mShownDialog = mDialogBuilder.show();

		// Any failure while playing the sound is caught and printed; the dialog is already on
		// screen by then.
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here stops the dialog's window from outliving the destroyed activity.
		if (mShownDialog != null) {
			mShownDialog.dismiss();
		}
		super.onDestroy();
	}
}
