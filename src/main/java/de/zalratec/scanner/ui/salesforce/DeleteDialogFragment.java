/*
 * Builds a yes/no confirmation dialog whose positive button calls the hosting activity's
 * deleteOrUndelete(); the negative button has no listener, so it only dismisses the dialog.
 */
package de.zalratec.scanner.ui.salesforce;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import de.zalratec.scanner.R;

/**
 * Asks the user to confirm deleting the lead shown in LeadDetail; only "yes" deletes it.
 */
public class DeleteDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog carries no record id, because deleteOrUndelete() takes no arguments and the
        // activity itself decides which record is meant.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_confirmation_title)
                .setMessage(R.string.delete_confirmation_message)
                .setPositiveButton(R.string.delete_confirmation_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only LeadDetail shows this dialog.
                        ((LeadDetail) getActivity()).deleteOrUndelete();
                    }
                })
                .setNegativeButton(R.string.delete_confirmation_no, null)
                .create();
    }
}
