/*
 * Alert dialog whose title comes from newInstance. Its one button sends the user to the system's
 * details screen for this app, where the permission can be granted.
 */
package sg.sytalor.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import sg.elviLix.R;

/**
 * Says that the location permission is needed; its button opens this app's settings page.
 */
public class AppSettingsDialogFragment extends DialogFragment {
    private static final String TITLE = "title";

    public static AppSettingsDialogFragment newInstance(String title) {
        AppSettingsDialogFragment fragment = new AppSettingsDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        // The title travels in the arguments bundle, which the framework restores when it
        // recreates the fragment, so onCreateDialog reads it from there.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(TITLE))
                .setMessage(R.string.location_permission_msg)
                .setPositiveButton("App settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A package URI carrying this app's package name tells the system which
                        // app's settings page to open.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", requireContext().getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .create();
    }
}
