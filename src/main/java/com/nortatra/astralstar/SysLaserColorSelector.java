package com.nortatra.astralstar;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Adapter showing one solid swatch per ARGB color. The item is the color value and the id is the
 * position.
 */
public class SysLaserColorSelector extends BaseAdapter {

    private final Context context;
    private final int[] colors; // ARGB color values

    public SysLaserColorSelector(Context context, int[] colors) {
        this.context = context;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int position) {
        return colors[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // If the convertView is null, create a new view
        if (convertView == null) {
            // New views are a 48 dp square converted to pixels, for example 96 px at density 2.0.
            // Recycled views keep that size and only get a new background color.
            view = new View(context);

            // Set layout parameters for the color block (e.g., 48dp x 48dp)
            int size = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());  // Adjust size here (48dp for both width and height)

            AbsListView.LayoutParams params = new AbsListView.LayoutParams(size, size);
            view.setLayoutParams(params);
        } else {
            view = convertView;
        }

        // Set the color of the block
        view.setBackgroundColor(colors[position]);

        return view;
    }
}
