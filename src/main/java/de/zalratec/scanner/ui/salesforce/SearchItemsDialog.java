package de.zalratec.scanner.ui.salesforce;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import de.zalratec.scanner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog for letting the user decide which search items he wants to search for in the global search
 */
public class SearchItemsDialog extends DialogFragment {

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface OnSearchItemsSelectedListener {
        /**
         * If the user clicks ok
         * @param selectedItems
         */
        void onSearchItemsSelected(String[] selectedItems);
    }

    /**
     * Set in onAttach from the host activity; it is never set any other way.
     */
    OnSearchItemsSelectedListener onSearchItemsSelectedListener;

    /**
     * Ids are only positions, 0 to n-1, matching allItemNames.
     */
    long[] allItemIds;
    String[] allItemNames;

    //Helper field.
    List<Integer> mSelectedItemIds;

    /**
     * Creates a new dialog
     * @param activity
     * @param context
     * @param items
     * @return
     */
    public static SearchItemsDialog newInstance(Activity activity, Context context, String[] items) {
        // Items go into the arguments so the dialog can rebuild them after the fragment is
        // recreated. Example: {"Acme", "Berlin"} is stored with ids {0, 1}. A null array throws at
        // items.length.
        SearchItemsDialog searchItemsDialog = new SearchItemsDialog();

        String[] all = new String[items.length];
        long[] allIds = new long[items.length];

        for(int i = 0; i < items.length; i++) {
            all[i] = items[i];
            allIds[i] = i;
        }

        Bundle args = new Bundle();
        args.putStringArray("all", all);
        args.putLongArray("allIds", allIds);
        searchItemsDialog.setArguments(args);

        return searchItemsDialog;
    }

    /**
     * Attach listener for selected items
     * @param activity
     */
    @Override
    public void onAttach(Activity activity) {
        // The dialog may only be shown from an activity that implements
        // OnSearchItemsSelectedListener; any other host fails here with a ClassCastException.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SeachItemListener so we can send events to the host
            onSearchItemsSelectedListener = (OnSearchItemsSelectedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SeachItemListener");
        }
    }

    /**
     * Initialize variables
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the items handed over in the arguments
        if (getArguments() != null) {
            // Without arguments both arrays stay null.
            allItemNames = getArguments().getStringArray("all");
            allItemIds = getArguments().getLongArray("allIds");
        }
    }

    /**
     * Show the dialog
     * @param savedInstanceState
     * @return
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Create a list of all selected items
        mSelectedItemIds = new ArrayList<>();

        //Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancelling or pressing back sends no callback; only OK reports a selection. Nothing
        // starts checked, and each new dialog starts with an empty selection.
        builder.setTitle(getResources().getString(R.string.search_for))
                // Specify the list array, the items to be selected by default (null for none),
                // and the listener through which to receive callbacks when items are selected
                .setCancelable(true)
                .setMultiChoiceItems(allItemNames, null,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                // which is the position in allItemNames. Removal uses
                                // Integer.valueOf so it removes by value; remove(int) would remove
                                // by index.
                                if (isChecked) {
                                    //If the user checked the item, add it to the selected storage.
                                    mSelectedItemIds.add(which);
                                } else if (mSelectedItemIds.contains(which)) {
                                    //Else, if the item is already in the storage, remove it.
                                    mSelectedItemIds.remove(Integer.valueOf(which));
                                }
                            }
                        })
                // Set the action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK, so return the selected items to the component that opened the dialog
                        String[] selectedItems = new String[mSelectedItemIds.size()];

                        //Insert selected items into array
                        for(int i = 0; i < mSelectedItemIds.size(); i++) {
                            // Order follows click order, not list order. Ticking 2 then 0 returns
                            // {names[2], names[0]}; OK with nothing ticked returns an empty array.
                            selectedItems[i] = allItemNames[mSelectedItemIds.get(i)];
                        }

                        //Return selected items
                        onSearchItemsSelectedListener.onSearchItemsSelected(selectedItems);
                    }
                })
                ;

        return builder.create();
    }
}
