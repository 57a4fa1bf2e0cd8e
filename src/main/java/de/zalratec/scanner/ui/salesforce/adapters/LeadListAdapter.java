/*
 * Fills list rows with Leads in the same way as the Contact adapter: setData replaces the contents
 * and keeps the list in sObjects, and getView reads each row's Lead from sObjects by position.
 * Each row shows the full name, the company, a coloured oval holding the name's first character,
 * and a cloud icon that turns grey while the Lead has local changes. setBubbleColor derives the
 * colour from the whole name and picks it from LeadList.LEAD_COLORS.
 */
package de.zalratec.scanner.ui.salesforce.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalratec.scanner.R;
import de.zalratec.scanner.model.Lead;
import de.zalratec.scanner.ui.salesforce.LeadList;

import java.util.List;

/**
 * Adapter for displaying Lead data.
 */
public class LeadListAdapter extends ArrayAdapter<Lead> {

    private List<Lead> sObjects;
    private String filterTerm;
    private int listItemLayoutId;

    /**
     * Parameterized constructor.
     * 
     * @param context Context.
     * @param resourceId Resource ID.
     */
    public LeadListAdapter(Context context, int resourceId) {
        super(context, resourceId);
        this.listItemLayoutId = resourceId;
    }

    /**
     * Sets the data that will be used to populate the adapter.
     * 
     * @param sObjects List of Leads.
     */
    public void setData(List<Lead> sObjects) {
        // Clearing first means that passing null leaves the list empty.
        this.clear();
        this.sObjects = sObjects;
        if (sObjects != null) {
            this.addAll(sObjects);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is supplied, and otherwise inflates the layout given to
        // the constructor.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(listItemLayoutId, null);
        }
        if (sObjects != null) {
            final Lead sObject = sObjects.get(position);
            if (sObject != null) {
                final TextView name = convertView.findViewById(R.id.obj_name);
                final TextView type = convertView.findViewById(R.id.obj_type);
                final TextView image = convertView.findViewById(R.id.obj_image);
                if (name != null) {
                    name.setText(sObject.getName());
                }
                if (type != null) {
                    type.setText(sObject.getCompany());
                }
                if (image != null) {
                    String firstLetter;
                    // Any failure while taking the first character, such as an empty name, shows
                    // "?" instead.
                    try {
                        firstLetter = sObject.getName().substring(0, 1);
                    } catch (Exception e) {
                        firstLetter = "?";
                    }
                    image.setText(firstLetter);
                    setBubbleColor(image, sObject.getName());
                }
                final ImageView cloud = convertView.findViewById(R.id.sync_status_view);
                if (cloud != null) {
                    if (sObject.isLocallyModified()) {
                        //cloud view change until sync completed
                        cloud.setImageResource(R.drawable.ic_cloud_grey);
                    } else {
                        cloud.setImageResource(R.drawable.ic_cloud);
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * The colour index is the sum of the trimmed name's char codes modulo the palette size; for
     * "Bo" the sum is 66+111 = 177, which with six colours gives index 3. A blank name falls to
     * index 0.
     */
    private void setBubbleColor(TextView imageTextView, String name) {
        int total = 0;
        String trimmedName = name.trim();
        if (!TextUtils.isEmpty(trimmedName)) {
            for (int i = 0; i < trimmedName.length(); i++) {
                total += trimmedName.charAt(i);
            }
        }

        int index = total % LeadList.LEAD_COLORS.length;
        int color = LeadList.LEAD_COLORS[index];

        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setColor(color);
        bgShape.setShape(GradientDrawable.OVAL);

        imageTextView.setBackground(bgShape);
    }
}
