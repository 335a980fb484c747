/*
 * Shows a TwoPartPickerDialog through a FragmentManager under a fixed tag. The constructor first
 * removes any fragment already attached under that tag. The setters or the Builder collect the
 * title, callback, indices and lists, and show creates and shows a new dialog from them. build
 * copies every Builder field onto a new helper. The Builder has no setters for the second index or
 * list, so those stay 0 and null, which leaves the second wheel hidden unless setPart2Items is
 * called on the built helper.
 */
package ir.galverex.bazarkamion.userinterface.dialog.twopart;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ir.galverex.bazarkamion.sharedstructures.SimpleItem;

import java.util.ArrayList;

public class TwoPartPickerHelper {
    private FragmentManager manager;
    private PickerCallback callback;
    int part1Index;
    int part2Index;
    ArrayList<SimpleItem> part1Items;
    ArrayList<SimpleItem> part2Items;
    String title;

    public static class Builder {
        private FragmentManager manager;
        private PickerCallback callback;
        int part1Index;
        int part2Index;
        ArrayList<SimpleItem> part1Items;
        ArrayList<SimpleItem> part2Items;
        String title;

        public Builder(FragmentManager manager, String title) {
            this.manager = manager;
            this.title = title;
        }

        public Builder setCallback(PickerCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setPart1Index(int part1Index) {
            this.part1Index = part1Index;
            return this;
        }

        public Builder setPart1Items(ArrayList<SimpleItem> part1Items) {
            this.part1Items = part1Items;
            return this;
        }

        public TwoPartPickerHelper build() {
            // Constructing the helper here already queues removal of any earlier picker under the
            // tag.
            TwoPartPickerHelper picker = new TwoPartPickerHelper(manager);
            picker.setCallback(callback);
            picker.setPart1Index(part1Index);
            picker.setPart2Index(part2Index);
            picker.setTitle(title);
            picker.setPart1Items(part1Items);
            picker.setPart2Items(part2Items);
            return picker;
        }
    }

    // Removes a picker dialog that is still attached under the same tag.
    public TwoPartPickerHelper(FragmentManager manager) {
        // A transaction is always begun but committed only when an earlier fragment exists.
        FragmentTransaction ft = manager.beginTransaction();
        Fragment prev = manager.findFragmentByTag("tagSlideTwoPartDialogFragment");
        if (prev != null) {
            ft.remove(prev);
            // commit only queues the removal; it runs before the transaction that show queues
            // later, since a manager runs commits in order.
            ft.commit();
        }
        this.manager = manager;
    }

    public void setCallback(PickerCallback callback) {
        this.callback = callback;
    }

    public void setPart1Index(int part1Index) {
        this.part1Index = part1Index;
    }

    public void setPart2Index(int part2Index) {
        this.part2Index = part2Index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPart1Items(ArrayList<SimpleItem> part1Items) {
        this.part1Items = part1Items;
    }

    public void setPart2Items(ArrayList<SimpleItem> part2Items) {
        this.part2Items = part2Items;
    }

    public void show() {
        // Values are read at this moment, so setters called after show do not reach the shown
        // dialog.
        TwoPartPickerDialog dialog = TwoPartPickerDialog.newInstance(callback, part1Index, part2Index, title, part1Items, part2Items);
        // This is the same tag the constructor looks up, so the next helper on this manager
        // removes this dialog if it is still attached.
        dialog.show(manager, "tagSlideTwoPartDialogFragment");
    }
}
