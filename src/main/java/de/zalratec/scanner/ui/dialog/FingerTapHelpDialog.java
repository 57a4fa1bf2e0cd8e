package de.zalratec.scanner.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import de.zalratec.scanner.R;

/**
 * Explains how to long-press a field and drag it onto another field to swap their texts. Its
 * button tells the activity, which must implement FingerTapHelpDialogClickListener, and closes.
 */
public class FingerTapHelpDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Listener for the dialog's button.
     */
    public interface FingerTapHelpDialogClickListener {
        void onFingerTapHelpDialogClicked();
    }

    /**
     * An empty title or message shows the default help text instead.
     */
    public static FingerTapHelpDialog newInstance(String title, String message) {
        FingerTapHelpDialog dialog = new FingerTapHelpDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString(ARG_TITLE);
        String message = getArguments().getString(ARG_MESSAGE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(TextUtils.isEmpty(title) ? getString(R.string.finger_tap_help_title) : title)
                .setMessage(TextUtils.isEmpty(message) ? getString(R.string.finger_tap_help_message) : message)
                .setPositiveButton(R.string.finger_tap_help_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((FingerTapHelpDialogClickListener) getActivity()).onFingerTapHelpDialogClicked();
                    }
                })
                .create();
    }
}
