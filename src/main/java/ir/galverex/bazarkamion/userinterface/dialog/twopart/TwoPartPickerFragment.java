/*
 * Shows one or two NumberPicker wheels whose entries are the titles of two SimpleItem lists. Each
 * wheel change is reported, with both current indices, to the parent fragment when that parent
 * implements OnPartChangedListener. Starting indices and lists come from the arguments set by
 * newInstance and are read again each time the view is created. Both wheels have their inner text
 * field made unfocusable and block focus to their children, so entries are scrolled rather than
 * typed. The second wheel is hidden when its list is null.
 */
package ir.galverex.bazarkamion.userinterface.dialog.twopart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.sharedstructures.SimpleItem;
import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.userinterface.dialog.CustomNumberPicker;

import java.util.ArrayList;

public class TwoPartPickerFragment extends Fragment {

    /**
     * Null when there is no parent fragment or the parent does not implement the interface; every
     * use checks for null.
     */
    private OnPartChangedListener listener;

    int part1Index;
    int part2Index;
    ArrayList<SimpleItem> part1Items;
    ArrayList<SimpleItem> part2Items;

    // Picks up the listener when the hosting fragment implements it.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Casting a null parent fragment succeeds and gives null, so only a parent of the
            // wrong type reaches the catch.
            listener = (OnPartChangedListener) getParentFragment();
        } catch (ClassCastException e) {
            listener = null;
        }
    }

    public static final TwoPartPickerFragment newInstance(int initialPart1, int initialPart2, ArrayList<SimpleItem> part1Items, ArrayList<SimpleItem> part2Items) {
        TwoPartPickerFragment fragment = new TwoPartPickerFragment();

        Bundle args = new Bundle();
        args.putInt("initialPart1", initialPart1);
        args.putInt("initialPart2", initialPart2);
        args.putSerializable("arrayPart1", part1Items);
        args.putSerializable("arrayPart2", part2Items);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflaterOriginal, ViewGroup container, Bundle savedInstanceState) {
        // Read again on each view creation, so a new view starts from the argument indices, not
        // from changes made in an earlier view.
        part1Index = getArguments().getInt("initialPart1");
        part2Index = getArguments().getInt("initialPart2");
        part1Items = (ArrayList<SimpleItem>) getArguments().getSerializable("arrayPart1");
        part2Items = (ArrayList<SimpleItem>) getArguments().getSerializable("arrayPart2");

        LayoutInflater inflater = inflaterOriginal.cloneInContext(new ContextThemeWrapper(getActivity(), 0));

        View view = inflater.inflate(R.layout.dialog_two_part_fragment, container, false);

        CustomNumberPicker scrollerPart1 = (CustomNumberPicker) view.findViewById(R.id.part1Picker);
        setPickerKeyboardEnabled(scrollerPart1, false);
        scrollerPart1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Values run from 0 to size - 1 and map straight to list indices, e.g. three items give
        // values 0, 1 and 2, and value 2 shows the third item's title.
        scrollerPart1.setDisplayedValues(DisplayTools.formatTexts(toDisplayValues(part1Items)));
        scrollerPart1.setMinValue(0);
        // A null list gives the range 0 to 0, matching the single empty entry toDisplayValues
        // returns for it.
        scrollerPart1.setMaxValue(part1Items == null ? 0 : part1Items.size() - 1);
        // The change listener is attached only after this, so the starting value is not reported;
        // the parent already has it.
        scrollerPart1.setValue(part1Index);

        CustomNumberPicker scrollerPart2 = (CustomNumberPicker) view.findViewById(R.id.part2Picker);
        setPickerKeyboardEnabled(scrollerPart2, false);
        scrollerPart2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        scrollerPart2.setDisplayedValues(DisplayTools.formatTexts(toDisplayValues(part2Items)));
        scrollerPart2.setMinValue(0);
        scrollerPart2.setMaxValue(part2Items == null ? 0 : part2Items.size() - 1);
        scrollerPart2.setValue(part2Index);
        // Only the second wheel is hidden for a null list; the first stays visible even when its
        // list is null.
        scrollerPart2.setVisibility(part2Items == null ? View.GONE : View.VISIBLE);

        scrollerPart1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                part1Index = newVal;
                // Both indices go out together, e.g. moving the first wheel to 4 while the second
                // sits at 1 sends (4, 1).
                if (listener != null) listener.onPartChanged(part1Index, part2Index);
            }
        });
        scrollerPart2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                part2Index = newVal;
                if (listener != null) listener.onPartChanged(part1Index, part2Index);
            }
        });

        return view;
    }

    private String[] toDisplayValues(ArrayList<SimpleItem> items) {
        // One empty entry keeps the displayed values non-empty for the 0 to 0 range.
        if (items == null) return new String[]{""};

        String[] values = new String[items.size()];
        for (int i = 0; i < items.size(); i++)
            values[i] = items.get(i).getTitle();

        return values;
    }

    // Sets the focusability of the picker's inner text field so the keyboard can be kept away.
    private void setPickerKeyboardEnabled(NumberPicker picker, boolean enable) {
        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = picker.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setFocusable(enable);
                // Only the first EditText child is changed; the loop stops there.
                break;
            }
        }
    }

    public interface OnPartChangedListener {
        void onPartChanged(int part1, int part2);
    }
}
