/*
 * Backs the Look Up list with a list of row_object held by reference, so changes made through
 * getlist_of_element show after notifyDataSetChanged. A row's checked state lives in its
 * row_object, not in the view. showCheckbox toggles select mode for every row at once.
 * getmap_of_parts_for_get_price_comma_separated_format reads the checked rows back in list order.
 */
package com.zalnero.micmobile.LookUp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalnero.micmobile.R;

import java.util.ArrayList;

/**
 * The Look Up list: a row shows its label and notice, and in select mode a check box that marks
 * the part for Get Price.
 */
public class BaseAdapter_LookUp extends BaseAdapter {

    Activity activity;
    ArrayList<row_object> list_of_element;
    /**
     * False at first, so rows start without check boxes until showCheckbox is called.
     */
    boolean show_checkbox = false;

    public BaseAdapter_LookUp(Activity activity, ArrayList<row_object> list_of_element) {
        this.activity = activity;
        this.list_of_element = list_of_element;
    }

    public ArrayList<row_object> getlist_of_element() {
        return list_of_element;
    }

    /**
     * Shows the check boxes when they are hidden and hides them when they are shown.
     */
    public void showCheckbox() {
        show_checkbox = !show_checkbox;
        notifyDataSetChanged();
    }

    /**
     * The checked part numbers, comma separated, in list order; "" when none is checked.
     */
    public String getmap_of_parts_for_get_price_comma_separated_format() {
        StringBuilder parts = new StringBuilder();
        for (row_object element : list_of_element) {
            if (element.getchecked()) {
                // The comma goes before every part but the first. With PF1001 unchecked and PF1002
                // and PF1003 checked, the result is "PF1002,PF1003".
                parts.append(parts.length() > 0 ? "," : "").append(element.getpart_number());
            }
        }
        return parts.toString();
    }

    @Override
    public int getCount() {
        return list_of_element.size();
    }

    @Override
    public Object getItem(int position) {
        return list_of_element.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view is reused as it is; only its texts, check box and listener are
            // rebound below.
            convertView = activity.getLayoutInflater().inflate(R.layout.list_row, parent, false);
        }
        final row_object element = list_of_element.get(position);
        ((TextView) convertView.findViewById(R.id.row_part_number)).setText(element.getpart_number());
        ((TextView) convertView.findViewById(R.id.row_notice)).setText(element.getnotice());

        CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.row_checkbox);
        // A recycled row must not pass its old row's state on to this one.
        checkbox.setOnCheckedChangeListener(null);
        // Without the null listener above, setChecked would fire the recycled view's old listener
        // and write this value into that other row's row_object.
        checkbox.setChecked(element.getchecked());
        checkbox.setVisibility(show_checkbox ? View.VISIBLE : View.GONE);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                element.setchecked(isChecked);
            }
        });
        return convertView;
    }
}
