/*
 * Restyles each row that SimpleAdapter has already filled in. Text children get the current font
 * size, and those tagged "b" get one and a half times that size. Children past a column limit are
 * hidden, except the last one. Rows then take alternating background colours. setFontSize redraws
 * the list at once, but setMaxDataCols only stores the new limit and reports whether it changed.
 */
package com.galnerix.manta2;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class FancyListAdapter extends SimpleAdapter {
    public static String TAG = "MantaFancyListAdapter";
    private int fontSize = 16;
    private int max_data_cols = 3;
    private int temp_data_cols = 3;

    public FancyListAdapter(Context ctx, List<HashMap<String,String>> data, int resource, String names[], int ids[]) {
        super(ctx, data, resource, names, ids);
    }

    // use this to override style of individual rows
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout must have a ViewGroup at its root, because its children are walked
        // directly.
        View v = super.getView(position, convertView, parent);
        ViewGroup rowview = (ViewGroup)v;
        int cnt = rowview.getChildCount();
        for (int ii=0; ii<cnt; ii++) {
            View cv = rowview.getChildAt(ii);
            if (cv instanceof TextView) {
                // A size of 16 gives 24sp for tagged views and 16sp for the rest.
                if (cv.getTag() instanceof String && (((String)cv.getTag()).equals("b"))) {
                    ((TextView)cv).setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(fontSize*1.5)); // big
                }
                else {
                    ((TextView)cv).setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                }
            }

            // Hide data columns beyond the smaller column limit, always keeping the last one
            if (ii > ((max_data_cols>=temp_data_cols) ? temp_data_cols : max_data_cols)
                && ii<cnt-1) {
                // The limit is the smaller of max_data_cols and temp_data_cols. With a limit of 3
                // and seven children, indexes 4 and 5 are hidden, while indexes 0 to 3 and 6 stay
                // shown.
                cv.setVisibility(View.GONE);
            }
        }

        // set background on row
        if (position%2 == 0) {
            // Both branches set a colour, so a recycled view never keeps the colour of its earlier
            // position. Position 0 gets otherrow.
            v.setBackgroundResource(R.color.otherrow);
        }
        else {
            v.setBackgroundResource(R.color.normalrow);
        }
        return v;
    }
    public void setFontSize(int newSize) {
        if (fontSize == newSize) return;
        fontSize = newSize;
        notifyDataSetChanged();
    }
    /**
     * No refresh is triggered here, so the caller must call notifyDataSetChanged when this returns
     * true.
     */
    public boolean setMaxDataCols(int max) {
        if (max_data_cols == max)
            return false;
        max_data_cols = max;
        return true;
    }
}
