package dk.dalvidex.borgerapp.dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import dk.dalvidex.borgerapp.activities.MainActivity;

public final class EulaChecker {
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
	 * Returns null if the package manager cannot find this app's own package.
	 */
	public final PackageInfo getPackageInfo2() {
		try {
			return activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
	}

	/**
	 * The flag is keyed by version code, e.g. "eula_12" for version code 12. A new version code
	 * reads false until it is stored again.
	 */
	public final boolean isEulaAccepted() {
		String key = eulaPrefix + getPackageInfo2().versionCode;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(activity);
		return preferences.getBoolean(key, false);
	}
}
