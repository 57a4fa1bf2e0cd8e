/*
 * Shows a list of Sobject records in rows built from item_text_center_image_right, with the
 * record's attributes type in the small text and its name in the large text. The adapter counts
 * and reads rows from its own sobjects list, so setSobjects is the way to change what is shown; it
 * swaps the list and triggers a redraw. Each row's views are cached in a ViewHolder stored as the
 * row's tag.
 */
package de.zalratec.scanner.ui.salesforce.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.zalratec.scanner.R;

import java.util.List;

public class GenericSobjectAdapter extends ArrayAdapter<Sobject> implements Filterable {

    private List<Sobject> sobjects;
    private String constraint;
    private final Activity context;


    public GenericSobjectAdapter(Activity context, int resource, List<Sobject> sobjects) {
        super(context, resource);
        this.context = context;
        this.sobjects = sobjects;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        GenericSobjectAdapter.ViewHolder viewHolder;

        // New rows look up their views once and store them in the tag; recycled rows take the
        // holder back from the tag.
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_text_center_image_right, null);
            viewHolder = new GenericSobjectAdapter.ViewHolder();
            viewHolder.nameTextView = rowView.findViewById(R.id.adapter_singleItem_textView);
            viewHolder.nameTextViewBig = rowView.findViewById(R.id.adapter_singleItem_textView_big);
            viewHolder.imageView = rowView.findViewById(R.id.adapter_singleItem_ImageView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (GenericSobjectAdapter.ViewHolder) rowView.getTag();
        }

        // Each record needs non-null attributes, because its type is read straight away for the
        // small text.
        Sobject sobject = getSobject(position);
        String type = sobject.getAttributes().getType();
        viewHolder.nameTextView.setText(type);

        String name = sobject.getName();
        viewHolder.nameTextViewBig.setText(name);

        return rowView;
    }

    public Sobject getSobject(int position) {
        return sobjects.get(position);
    }

    public void setSobjects(List<Sobject> sobjects) {
        this.sobjects = sobjects;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sobjects.size();
    }

    static class ViewHolder {
        TextView nameTextViewBig;
        TextView nameTextView;
        ImageView imageView;
    }
}
