/*
 * Builds a two-button confirmation dialog. The positive button calls the SDK's logout with the
 * hosting activity; the negative button has no listener, so it only dismisses the dialog.
 */
package de.zalratec.scanner.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.salesforce.androidsdk.app.SalesforceSDKManager;

import de.zalratec.scanner.R;

/**
 * Asks the user to confirm the logout; only "yes" logs out through the SDK.
 */
public class LogoutDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.logout_confirmation_title)
                .setMessage(R.string.logout_confirmation_message)
                .setPositiveButton(R.string.logout_confirmation_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity is read when the button is pressed, so the fragment must
                        // still be attached to its activity at that moment.
                        SalesforceSDKManager.getInstance().logout(getActivity());
                    }
                })
                .setNegativeButton(R.string.logout_confirmation_no, null)
                .create();
    }
}
