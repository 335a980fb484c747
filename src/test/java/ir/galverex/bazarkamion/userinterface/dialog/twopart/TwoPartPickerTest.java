/*
 * Drives TwoPartPickerHelper's builder through the activity's fragment manager and checks the
 * TwoPartPickerDialog fragment it shows. With only part-1 items and a start index of 1, the first
 * wheel starts at 1 and the second wheel is hidden. Turning the first wheel to 4 and pressing OK
 * must give (4, 0) to the PickerCallback and remove the fragment. The main looper is idled after
 * show and after OK, because fragment transactions run from queued messages.
 */
package ir.galverex.bazarkamion.userinterface.dialog.twopart;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.NumberPicker;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

@RunWith(RobolectricTestRunner.class)
public class TwoPartPickerTest {

    @Test
    public void aTurnedWheelComesBackWithBothPartsOnOk() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ArrayList<SimpleItem> years = new ArrayList<>();
        // Six items, 1390 through 1395, so index 4 is a valid wheel position.
        for (int year = 1390; year <= 1395; year++)
            years.add(new SimpleItem(String.valueOf(year)).setTitle(String.valueOf(year)));
        // -1 marks a part the callback never set.
        final int[] parts = {-1, -1};
        new TwoPartPickerHelper.Builder(activity.getSupportFragmentManager(), "انتخاب سال ساخت")
                .setPart1Index(1)
                .setPart1Items(years)
                .setCallback(new PickerCallback() {
                    @Override
                    public void onConfirm(int part1, int part2) {
                        parts[0] = part1;
                        parts[1] = part2;
                    }
                }).build().show();
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment is found by the tag it is shown under; a different tag would give null
        // here.
        TwoPartPickerDialog dialog = (TwoPartPickerDialog) activity.getSupportFragmentManager().findFragmentByTag("tagSlideTwoPartDialogFragment");
        View view = dialog.getView();
        NumberPicker part1 = (NumberPicker) view.findViewById(R.id.part1Picker);
        assertEquals(1, part1.getValue());
        // without part-2 items the second wheel is hidden
        assertEquals(View.GONE, view.findViewById(R.id.part2Picker).getVisibility());

        // the wheel turned as by the user, which tells its listener
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, part1, "setValueInternal", from(int.class, 4), from(boolean.class, true));
        view.findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The callback receives the wheel's index, not the year shown at that index.
        assertEquals(4, parts[0]);
        // Part 2 comes back as 0 even though its wheel is hidden.
        assertEquals(0, parts[1]);
        // null shows that OK removed the fragment from the manager, not just its view.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("tagSlideTwoPartDialogFragment"));
    }
}
