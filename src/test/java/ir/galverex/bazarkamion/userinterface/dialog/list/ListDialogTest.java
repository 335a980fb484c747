/*
 * Checks that ListDialog shows the titles of its SimpleItems in its ListView, and that tapping a
 * row passes the row's zero-based position to the Listener and closes the dialog.
 */
package ir.galverex.bazarkamion.userinterface.dialog.list;

import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ListDialogTest {

    @Test
    public void theTappedRowIsHandedBackAndTheDialogCloses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A one-element array lets the anonymous listener write the result. -1 means no selection
        // and cannot be mistaken for a real position.
        final int[] selected = {-1};
        ListDialog dialog = new ListDialog(activity, "انتخاب برند", new ListDialog.Listener() {
            @Override
            public void onItemSelected(int position) {
                selected[0] = position;
            }
        });
        ArrayList<SimpleItem> items = new ArrayList<>();
        items.add(new SimpleItem("1").setTitle("Volvo"));
        items.add(new SimpleItem("2").setTitle("Scania"));
        dialog.setItems(items);
        dialog.show();

        ListView list = (ListView) dialog.findViewById(R.id.dialog_list_list);
        // The second row is built straight from the adapter. The click below reaches the listener
        // only if getView attaches the click handling to the row view it returns.
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("Scania", ((TextView) row.findViewById(R.id.row_dialog_list_title)).getText().toString());
        row.performClick();

        // Positions start at zero, so tapping the second item gives 1.
        assertEquals(1, selected[0]);
        // The dialog closes itself after handing back the choice.
        assertFalse(dialog.isShowing());
    }
}
