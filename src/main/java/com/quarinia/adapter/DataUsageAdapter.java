/*
 * Shows each Pair as a two-line list row, with key as the title and value as the details. Recycled
 * rows are reused through a view holder, so findViewById runs only when a row is inflated.
 */
package com.quarinia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarinia.R;
import com.quarinia.model.Pair;

import java.util.List;

/**
 * ListView adapter for data usage screen items.
 */
public final class DataUsageAdapter extends ArrayAdapter<Pair> {

    Context context;

    public DataUsageAdapter(Context context, List<Pair> objects) {
        // Resource 0 is never inflated by ArrayAdapter because getView is overridden and inflates
        // datausage_item_layout itself.
        super(context, 0, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair pair = getItem(position);
        DataUsageViewHolder holder;
        // A null convertView means a new row is inflated and its two text views are cached in the
        // tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.datausage_item_layout, parent, false);
            holder = new DataUsageViewHolder();

            // Set the views to the DataUsageViewHolder
            holder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.detailsText = (TextView) convertView.findViewById(R.id.tvDetails);
            convertView.setTag(holder);
        } else {
            holder = (DataUsageViewHolder) convertView.getTag();
        }

        // Both texts are set on every call, so a recycled row always shows the current pair.
        holder.titleText.setText(pair.key);
        holder.detailsText.setText(pair.value);
        return convertView;
    }

    /**
     * View holder for ListView item.
     */
    final class DataUsageViewHolder {
        TextView titleText, detailsText;
    }
}
