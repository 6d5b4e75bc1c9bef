package dk.dalvidex.borgerapp.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class EulaChecker$2 implements DialogInterface.OnClickListener {
	final EulaChecker	checker;
	final String	key;
	final SharedPreferences	preferences;

     public EulaChecker$2(EulaChecker eulachecker, SharedPreferences sharedpreferences, String s) {
		checker = eulachecker;
		preferences = sharedpreferences;
		key = s;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		android.content.SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, true);
		// commit() writes synchronously, so the flag is stored before the callback runs.
		editor.commit();
        // Needs a checker built with the callback constructor, since the other one leaves
        // eulaCallback null.
        checker.eulaCallback.onAction();
		dialoginterface.dismiss();
	}
}
