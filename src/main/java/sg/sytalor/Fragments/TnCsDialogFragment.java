/*
 * Alert dialog that shows the text given to newInstance. The positive button has no listener, so
 * tapping it only dismisses the dialog.
 */
package sg.sytalor.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the terms of use, with a button that closes them.
 */
public class TnCsDialogFragment extends DialogFragment {
    private static final String TEXT = "text";

    public static TnCsDialogFragment newInstance(String text) {
        TnCsDialogFragment fragment = new TnCsDialogFragment();
        Bundle args = new Bundle();
        args.putString(TEXT, text);
        // The text is kept in the arguments so it survives recreation of the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(TEXT))
                .setPositiveButton("Close", null)
                .create();
    }
}
