/*
 * Checks three tools. Validators accept or reject mobile numbers and emails. SegmentedGroup lays
 * out its items right to left and keeps only the clicked item checked. InternetManager tells its
 * listener only when the connection state changes, and its download type follows that state.
 */
package ir.galverex.bazarkamion.tools;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void validatorsCheckMobileAndEmail() {
        assertTrue(Validators.isMobileNumber("09123456789"));
        // A number missing its leading zero fails, and so does one with a letter.
        assertFalse(Validators.isMobileNumber("9123456789"));
        assertFalse(Validators.isMobileNumber("0912345678a"));
        assertTrue(Validators.isValidEmail("a.b@example.com"));
        assertFalse(Validators.isValidEmail(""));
        assertFalse(Validators.isValidEmail("ab@"));
        // A non-ASCII local part is rejected even with a valid domain.
        assertFalse(Validators.isValidEmail("علی@example.com"));
    }

    @Test
    public void segmentClickChecksOnlyThatItem() {
        SegmentedGroup group = new SegmentedGroup(RuntimeEnvironment.getApplication());
        final ArrayList<Integer> selected = new ArrayList<>();
        group.setSelectionListener(new SegmentedGroup.SelectionListener() {
            // The multi-select callback is not expected here and is left empty.
            public void onItemsSelected(SegmentedGroup segment, ArrayList<Integer> indices) { }
            public void onItemSelected(SegmentedGroup segment, int index) { selected.add(index); }
        });
        // Item 0 starts checked, so the click below must also uncheck it.
        group.addItem("a", true);
        group.addItem("b", false);
        group.addItem("c", false);
        LinearLayout view = group.getView();
        // right to left: the first view shows the last item; no font name is set
        ((ViewGroup) view.getChildAt(0)).performClick();
        // The listener hears index 2 once, and the checked list holds only 2: item 0, checked when
        // it was added, was unchecked.
        assertEquals(Collections.singletonList(2), selected);
        assertEquals(Collections.singletonList(2), group.getCheckedIndices());
        assertTrue(view.getChildAt(0).isSelected());
        // View 2 shows item 0, which is no longer selected.
        assertFalse(view.getChildAt(2).isSelected());
    }

    @Test
    public void connectionListenerHearsOnlyChanges() {
        final ArrayList<Boolean> heard = new ArrayList<>();
        // Monitoring state is static, so the receiver fetched next is the one that feeds this
        // listener.
        InternetManager.startMonitoring(new InternetManager.ConnectionListener() {
            public void onConnectionChanged(boolean status) { heard.add(status); }
        });
        BroadcastReceiver receiver = InternetManager.getReceiver();
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent());
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent());
        // Two identical broadcasts produce a single call with false, because the second one
        // changes nothing.
        assertEquals(Arrays.asList(false), heard);
        // With no connection the download type is OFFLINE.
        assertEquals(InternetManager.EDownloadType.OFFLINE, InternetManager.getDownloadType());
    }
}
