/*
 * Shows two parallel string lists as two-line rows of the platform's simple_list_item_2 layout.
 * The row count and getItem come from product_info alone, and the value list is read at the same
 * position.
 */
package com.zalnero.micmobile.PartSearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Two lines a row: an application (make, model and years) above its quantity.
 */
public class PartSearch_BaseAdapter extends BaseAdapter {

    Context context;
    ArrayList<String> product_info;
    ArrayList<String> product_info_value;

    public PartSearch_BaseAdapter(Context context, ArrayList<String> product_info, ArrayList<String> product_info_value) {
        this.context = context;
        this.product_info = product_info;
        // product_info_value must hold at least as many entries as product_info, or getView throws
        // IndexOutOfBoundsException for the later rows.
        this.product_info_value = product_info_value;
    }

    @Override
    public int getCount() {
        return product_info.size();
    }

    @Override
    public Object getItem(int position) {
        return product_info.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a new view is inflated; a recycled one just has both texts replaced.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(product_info.get(position));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(product_info_value.get(position));
        return convertView;
    }
}
