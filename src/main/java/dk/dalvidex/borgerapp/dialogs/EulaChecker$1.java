package dk.dalvidex.borgerapp.dialogs;

import android.content.DialogInterface;

/**
 * Declining finishes the checker's activity rather than just closing the dialog.
 */
public final class EulaChecker$1 implements DialogInterface.OnClickListener {
	final EulaChecker	checker;

	public EulaChecker$1(EulaChecker eulachecker) {
		checker = eulachecker;
	}
	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		checker.activity.finish();
	}
}
