/*
 * Reuses the parent's two-line binding and only sets the typeface: bold at position 0, normal
 * elsewhere.
 */
package com.zalnero.micmobile.PartSearch;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The specs list: a description and its value a row. The first row is the header row that
 * PartSearch adds, and is shown in bold.
 */
public class PartSearch_BaseAdapter_Fix_Spec extends PartSearch_BaseAdapter {

    public PartSearch_BaseAdapter_Fix_Spec(Context context, ArrayList<String> product_info_desc, ArrayList<String> product_info_value) {
        super(context, product_info_desc, product_info_value);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row_view = super.getView(position, convertView, parent);
        // Normal is set back on every other row because a recycled header view would otherwise
        // keep its bold text.
        int style = position == 0 ? Typeface.BOLD : Typeface.NORMAL;
        ((TextView) row_view.findViewById(android.R.id.text1)).setTypeface(null, style);
        ((TextView) row_view.findViewById(android.R.id.text2)).setTypeface(null, style);
        return row_view;
    }
}
