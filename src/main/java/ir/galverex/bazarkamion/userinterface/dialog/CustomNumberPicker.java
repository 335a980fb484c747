/*
 * Exists so the layout can name the picker by its own class; the two-argument constructor is the
 * one layout inflation calls.
 */
package ir.galverex.bazarkamion.userinterface.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The picker wheel of dialog_two_part_fragment, inflated from XML.
 */
public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
