/*
 * Shows a titled dialog, without a window title bar, whose body is a ListView fed by a
 * ListAdapter. The dialog is the adapter's click listener, so a row tap closes the dialog and
 * passes the row's position to the optional Listener. The adapter exists from construction, so
 * setItems may be called before or after show; onCreate only attaches it.
 */
package ir.galverex.bazarkamion.userinterface.dialog.list;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.tools.DisplayTools;

import java.util.ArrayList;

public class ListDialog extends Dialog implements ListAdapter.ItemClickListener {

    String title;
    Listener listener;
    ListAdapter adapter;

    public ListDialog(Context context, String title, Listener listener) {
        super(context);
        this.title = title;
        this.listener = listener;
        // Passing this makes onItemClick below the target of every row click.
        adapter = new ListAdapter(context, this);
    }

    public void setItems(ArrayList<SimpleItem> items) {
        adapter.setItems(items);
        // Needed because the adapter only swaps its list reference; without it, a visible list
        // keeps drawing the old rows.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_list);

        TextView titleLabel = (TextView) findViewById(R.id.dialog_list_title);
        titleLabel.setText(title);
        DisplayTools.setFont(getContext(), titleLabel, getContext().getString(R.string.app_font_name), Typeface.NORMAL);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.dialogs_title_font_size));
        titleLabel.setGravity(Gravity.CENTER);

        findViewById(R.id.titleHorizontalDivider).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dialog_date_time_gray_holo_light));

        ((ListView) findViewById(R.id.dialog_list_list)).setAdapter(adapter);
    }

    @Override
    public void onItemClick(int position) {
        // Closes first, so the listener runs with the dialog already gone.
        dismiss();

        if (listener != null) {
            // The position indexes the list last given to setItems, e.g. tapping the third row
            // gives 2.
            listener.onItemSelected(position);
        }
    }

    public interface Listener {
        void onItemSelected(int position);
    }
}
