/*
 * Holds a fixed label and a checked flag that the Checkable methods set, read and flip; getText
 * returns the label given at construction.
 */
package ir.galverex.bazarkamion.tools;

import android.widget.Checkable;

@SuppressWarnings({"CanBePrivate", "WeakerAccess"})
class SegmentItem implements Checkable {

    private String label;
    private boolean checked;

    // The starting state comes from the caller; no method here changes the label afterwards.
    public SegmentItem(String label, boolean checked){
        this.label = label;
        this.checked = checked;
    }

    public String getText(){
        return label;
    }

    @Override
    public void setChecked(boolean b) {
        this.checked = b;
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        this.checked = !this.checked;
    }
}
