/*
 * Shows a dialog, which the user cannot cancel, telling them an update is required. When
 * NetworkChecker.updateUrl is set, the positive button opens that URL with ACTION_VIEW and the
 * negative button finishes the activity. Otherwise a single button, reusing the negative label,
 * finishes the activity.
 */
package dk.dalvidex.borgerapp.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.network.NetworkChecker;

public final class ForceUpdateDialog {
	Activity activity;
	public ForceUpdateDialog(Activity activity) {
		this.activity = activity;
	}
	
	public final void showForceUpdateDialog() {
		String title;
		AlertDialog.Builder builder;
		title = activity.getString(R.string.forceupdate_header_txt);

		// updateUrl is parsed as the URL to open. Without it there is no update button, and the
		// only choice closes the activity.
		if (NetworkChecker.updateUrl != null) {
			builder = new AlertDialog.Builder(activity)
			.setTitle(title)
			.setCancelable(false)
			.setPositiveButton(R.string.forceupdate_positive_button,
					new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog,
						int which) {
					// updateUrl is read when the button is pressed, not when the dialog is built,
					// so the value current at click time is the one opened.
					Intent intent = new Intent(
							Intent.ACTION_VIEW, Uri
							.parse(NetworkChecker.updateUrl));
					activity.startActivity(intent);
				}
			})
			.setNegativeButton(R.string.forceupdate_negative_button,
					new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog,
						int which) {
					activity.finish();
				}
			});
		} else {
			// The finishing action sits on the positive button here because it is the dialog's
			// only button.
			builder = new AlertDialog.Builder(activity)
			.setTitle(title)
			.setCancelable(false)
			.setPositiveButton(R.string.forceupdate_negative_button,
					new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog,
						int which) {
					activity.finish();
				}
			});
		}

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
