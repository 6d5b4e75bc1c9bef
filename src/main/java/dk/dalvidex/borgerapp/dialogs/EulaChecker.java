/*
 * Tracks whether the user has accepted the EULA for the installed version code. It stores a
 * boolean in the default shared preferences under "eula_" plus that code, so a new version code
 * asks again. isEulaAccepted() reads the flag. showEula() shows a dialog whose accept listener
 * writes the flag and then calls eulaCallback, while its decline listener finishes the activity.
 * Accepting calls eulaCallback, so showEula() needs the two-argument constructor.
 */
package dk.dalvidex.borgerapp.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;

import dk.dalvidex.borgerapp.R;
import dk.dalvidex.borgerapp.activities.MainActivity;

public final class EulaChecker {
	/**
	 * Start of every flag key: version code 12 gives "eula_12". Both isEulaAccepted() and
	 * showEula() build the key from it, so they must agree.
	 */
	public String eulaPrefix = "eula_";
	public Activity activity;
	MainActivity.Callback eulaCallback;

	public EulaChecker(Activity activity) {
		this.activity = activity;
	}

    public EulaChecker(Activity activity, MainActivity.Callback eulaCallback) {
        this.activity = activity;
        this.eulaCallback = eulaCallback;
    }

	/**
	 * Looks up this app's own package info. It returns null only when the lookup throws
	 * NameNotFoundException, and callers read versionCode from the result directly.
	 */
	public final PackageInfo getPackageInfo() {
		try {
			return activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public final boolean isEulaAccepted() {
		// Defaults to false, so a version code that was never accepted reads as not accepted.
		String key = eulaPrefix + getPackageInfo().versionCode;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		return preferences.getBoolean(key, false);
	}

	/**
	 * Shows the EULA on a dialog that only its buttons close: accepting stores the flag for this
	 * version code and runs the callback, declining finishes the activity.
	 */
	public final void showEula() {
		String key = eulaPrefix + getPackageInfo().versionCode;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.title_disclaimer_txt)
				.setMessage(Html.fromHtml(activity.getString(R.string.app_disclaimer_txt)))
				.setCancelable(false)
				.setPositiveButton(R.string.general_ok_button, new AcceptListener(this, preferences, key))
				.setNegativeButton(R.string.general_cancel_button, new DeclineListener(this))
				.show();
	}

	public static final class DeclineListener implements DialogInterface.OnClickListener {
		final EulaChecker	checker;

		public DeclineListener(EulaChecker eulachecker) {
			checker = eulachecker;
		}
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			checker.activity.finish();
		}
	}

	public static final class AcceptListener implements DialogInterface.OnClickListener {
		final EulaChecker	checker;
		final String	key;
		final SharedPreferences	preferences;

	     public AcceptListener(EulaChecker eulachecker, SharedPreferences sharedpreferences, String eulaKey) {
			checker = eulachecker;
			preferences = sharedpreferences;
			key = eulaKey;
		}
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			// commit() writes synchronously, so by the time the callback runs, isEulaAccepted()
			// already returns true for this key.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(key, true);
			editor.commit();
	        checker.eulaCallback.onAction();
			dialog.dismiss();
		}
	}

	/**
	 * Dismisses its dialog and writes no preference.
	 */
	public static final class DisclaimerOkListener implements DialogInterface.OnClickListener {
		final EulaChecker	checker;
		public DisclaimerOkListener(EulaChecker eulachecker) {
			checker = eulachecker;
		}
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
