package dk.dalvidex.borgerapp.dialogs;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog. Nothing is stored and the activity stays open.
 */
public final class EulaChecker$3 implements DialogInterface.OnClickListener {
	final EulaChecker	checker;
	public EulaChecker$3(EulaChecker eulachecker) {
		checker = eulachecker;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		dialoginterface.dismiss();
	}
}
