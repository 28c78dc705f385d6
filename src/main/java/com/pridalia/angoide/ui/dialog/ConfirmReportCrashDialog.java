/*
 * Wraps a failure message in a dialog whose positive button starts the feedback intent with that
 * message. Both public factories go through the private newInstance. It stores the message in the
 * arguments, so the message survives recreation, and it fixes whether Back or a touch outside
 * closes the dialog.
 */
package com.pridalia.angoide.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.pridalia.angoide.R;
import com.pridalia.angoide.utils.Utils;

/**
 * Shows what failed and offers to report it by e-mail.
 */
public class ConfirmReportCrashDialog extends DialogFragment {

    /**
     * Creates an instance that Back or a touch outside can't dismiss.
     */
    public static ConfirmReportCrashDialog newInstance(String message) {
        return newInstance(message, false);
    }

    public static ConfirmReportCrashDialog newCancelableInstance(String message) {
        return newInstance(message, true);
    }

    private static ConfirmReportCrashDialog newInstance(String message, boolean cancelable) {
        ConfirmReportCrashDialog fragment = new ConfirmReportCrashDialog();
        Bundle arguments = new Bundle(1);
        arguments.putString("message", message);
        fragment.setArguments(arguments);
        // Set on the fragment rather than on a dialog, so the DialogFragment applies it each time
        // it builds the dialog.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String message = getArguments().getString("message");
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.send_email, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same message goes into the feedback intent; RunActivityTest checks
                        // that it ends the e-mail text after "Extra info: ".
                        startActivity(Utils.createFeedbackIntent(getActivity(), message));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
