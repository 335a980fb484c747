/*
 * Renders DynamicListItem rows with DynamicListRenderer into a bare LinearLayout and checks what
 * they show and how they react. render() adds the items in order and then calls populate(), which
 * fills the parent with one row per item and a separator between rows; both boolean arguments are
 * false in every test here. One test follows a row tap to the item's ItemStatusListener. The other
 * follows ThousandsSeparatorWatcher as it regroups the digits in a DynamicListInput while text
 * changes, and checks that the item's field value tracks the formatted text.
 */
package ir.galverex.bazarkamion.userinterface.dynamiclist;

import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class DynamicListTest {

    /**
     * A new activity for each test instance, so the renderers of different tests share no views.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private LinearLayout render(DynamicListItem... items) {
        DynamicListRenderer renderer = new DynamicListRenderer(activity, activity.getLayoutInflater(), activity.getSupportFragmentManager());
        for (DynamicListItem item : items)
            renderer.addItem(item);
        // The parent is never attached to a window; the tests only read its children and click
        // them.
        LinearLayout parent = new LinearLayout(activity);
        renderer.populate(parent, false, false);
        return parent;
    }

    @Test
    public void rowsAreRenderedAndATapReachesOnAction() {
        // A one-element holder the listener can write to; it stays null until onAction fires.
        final DynamicListItem[] acted = {null};
        DynamicListItem brand = new DynamicListItem("برند", "Volvo", DynamicListItem.EDynamicListItemType.TEXT, true)
                .setOnDynamicListItemStatusListener(new DynamicListItem.ItemStatusListener() {
                    @Override
                    public void onAction(DynamicListItem item) {
                        acted[0] = item;
                    }

                    @Override
                    public void onValueChanged(DynamicListItem item) {
                    }
                });
        LinearLayout list = render(brand, new DynamicListItem("مدل", "FH", DynamicListItem.EDynamicListItemType.TEXT, true));

        // two rows with one separator between them
        assertEquals(3, list.getChildCount());
        // Child 0 is the first row, and child 1 would be the separator.
        LinearLayout row = (LinearLayout) list.getChildAt(0);
        assertEquals("برند", ((TextView) row.findViewById(R.id.row_dynamic_list_field_name)).getText().toString());
        LinearLayout value = (LinearLayout) row.findViewById(R.id.row_dynamic_list_field_value);
        // The value cell may hold more than one view, so the text is read from its last child.
        assertEquals("Volvo", ((TextView) value.getChildAt(value.getChildCount() - 1)).getText().toString());

        // The tap goes to the row itself, and onAction must receive the same item instance that
        // was rendered.
        row.performClick();
        assertSame(brand, acted[0]);
    }

    @Test
    public void priceDigitsAreGroupedAsTyped() {
        DynamicListInput price = new DynamicListInput("قیمت", "");
        price.setTextFormatter(new ThousandsSeparatorWatcher());
        LinearLayout row = (LinearLayout) render(price).getChildAt(0);
        // For an input row, the first child of the value cell is the EditText the watcher is
        // attached to.
        EditText editText = (EditText) ((LinearLayout) row.findViewById(R.id.row_dynamic_list_field_value)).getChildAt(0);

        // setText runs the watcher, which rewrites the field with the digits in groups of three
        // from the right: 1234567 becomes 1,234,567.
        editText.setText("1234567");
        assertEquals("1,234,567", editText.getText().toString());
        // The item's value holds the formatted text, commas included.
        assertEquals("1,234,567", price.getFieldValue());
        // The raw text would be 1,234,5678, so the watcher must ignore the old commas and regroup
        // all eight digits into 12,345,678.
        editText.append("8");
        assertEquals("12,345,678", editText.getText().toString());
        // a leading zero is dropped
        editText.setText("0");
        // A lone 0 is the leading digit, so nothing is left.
        assertEquals("", editText.getText().toString());
    }
}
