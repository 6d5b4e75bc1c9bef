package dk.dalvidex.borgerapp.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import dk.dalvidex.borgerapp.R;

public class ErrorDialogFragment extends DialogFragment {


    /**
     * Keys are prefixed with the class name so they cannot clash with other argument keys.
     */
    private final static String ARG_ERROR_MESSAGE = ErrorDialogFragment.class.getName() + "ARG_ERROR_STRING_ID";
    private final static String ARG_ERROR_TITLE = ErrorDialogFragment.class.getName() + "ARG_ERROR_STRING_TITLE";

    /** Use this factory method to create a new instance of this fragment using the provided parameters.
     * @param message The text of the message that should be shown
     * @return new instance of ErrorDialogFragment
     */
    public static ErrorDialogFragment newInstance(final String message) {
        final ErrorDialogFragment fragment = new ErrorDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_ERROR_MESSAGE, message);
        // Title 0 is a sentinel meaning "use the default R.string.error title". newInstance always
        // stores 0.
        args.putInt(ARG_ERROR_TITLE, 0);
        fragment.setArguments(args);
        return fragment;
    }

    public ErrorDialogFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final String errorMessage = getArguments().getString(ARG_ERROR_MESSAGE);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AlertDialogEditText));

        // A missing title key also falls back to 0, which gives the default title.
        int title = getArguments().getInt(ARG_ERROR_TITLE, 0);
        builder.setTitle(title == 0 ? R.string.error : title);

        builder.setMessage(errorMessage)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();

        // Touching outside does not dismiss the dialog. The OK button dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before the title lookup, so its views exist to be found. If the
        // platform title id is not found, or is not a TextView, the size is left unchanged.
        dialog.show();

        int textViewId = getContext().getResources().getIdentifier("alertTitle", "id", "android");
        View v = dialog.findViewById(textViewId);
        if ((v != null) && (v instanceof TextView)) {
            ((TextView) v).setTextSize(20f);
        }
        return dialog;
    }

}
