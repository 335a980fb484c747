/*
 * Backs a ListView with SimpleItem rows. Each row shows its item's formatted title over a
 * pressed-state selector background. A click on a row reports its position to the
 * ItemClickListener given at construction. The list starts empty, and setItems swaps in the
 * caller's list by reference, so the caller must notify the adapter afterwards, as ListDialog
 * does.
 */
package ir.galverex.bazarkamion.userinterface.dialog.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.tools.DisplayTools;

import java.util.ArrayList;

public class ListAdapter extends BaseAdapter {

    Context context;
    ArrayList<SimpleItem> items;
    ItemClickListener listener;

    public ListAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;

        // Starts empty, so getCount returns 0 before setItems is called.
        this.items = new ArrayList<SimpleItem>();
    }

    public void setItems(ArrayList<SimpleItem> items) {
        // Keeps the caller's list itself; it must not be null, since getCount calls size() on it.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, e.g. row 3 has id 3, so an id does not follow its item when the
        // list changes.
        return position;
    }

    public SimpleItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SimpleItem item = getItemAt(position);

        ViewGroup vg = asViewGroup(convertView);

        // The background is rebuilt on every bind, so a recycled row always gets a fresh selector.
        DisplayTools.setBackground(vg, DisplayTools.createSelector(Color.TRANSPARENT, ContextCompat.getColor(context, R.color.dialogs_buttons_color_background_selected)));

        // The listener is replaced on every bind, so a recycled row reports the position it now
        // shows, not the one it was first inflated for.
        vg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });

        TextView titleLabel = (TextView) vg.findViewById(R.id.row_dialog_list_title);
        titleLabel.setText(DisplayTools.formatText(item.getTitle()));
        DisplayTools.setFont(context, titleLabel, context.getString(R.string.app_font_name), Typeface.NORMAL);

        return vg;
    }

    // Reuses the recycled row when it is a ViewGroup, otherwise inflates a new one.
    public ViewGroup asViewGroup(View v) {
        ViewGroup vg;
        // A convertView that is not a ViewGroup is ignored rather than cast; the row layout's root
        // must itself be a ViewGroup for the cast below.
        if (v == null || !(v instanceof ViewGroup)) {
            vg = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.row_dialog_list, null);
        } else {
            vg = (ViewGroup) v;
        }

        return vg;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
