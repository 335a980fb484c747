/*
 * Builds and caches a row or column of selectable text segments, each made of a label and a
 * colored indicator strip, and keeps their checked state in the list of items. Callers add items
 * and set options, then call getView, which rebuilds the container only while the dirty flag is
 * set. A horizontal right-to-left layout stores items in reverse display order, so code that maps
 * views to items converts between display position and item index. Clicks select a single item,
 * restyle every label and report the item index to the listener. Selection through select or
 * addItem updates the segments' selected state without a rebuild.
 */
package ir.galverex.bazarkamion.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SegmentedGroup {
    public static enum EVerIndicatorPosition{BOTTOM,TOP};
    public static enum EHorIndicatorPosition{RIGHT,LEFT};

    public static enum EHorLayout{RIGHT_TO_LEFT,LEFT_TO_RIGHT};

    /**
     * onItemSelected receives the item index, not the display position, and onItemsSelected
     * receives the ascending checked indices.
     */
    public interface SelectionListener{
        void onItemsSelected(SegmentedGroup segment, ArrayList<Integer> indices);
        void onItemSelected(SegmentedGroup segment, int index);
    }

    /**
     * Values in dp, which buildLayout converts to pixels. defaultLargePadding is passed to
     * setPadding without conversion.
     */
    private final int defaultPadding =5;
    private final int defaultLargePadding =10;
    private final int defaultMargin =5;
    private final int defaultTopMargin =5;

    public void setSelectionListener(SelectionListener listener){
        this.listener = listener;
    }

    /**
     * Indices outside 0..size-1 are ignored silently.
     */
    public void select(int item){
        if(item < 0 || item > items.size()-1){
            return;
        }else{
            selectOnly(item);
            if(segmentViews==null){
                dirty = true;
            }
        }
    }

    /**
     * textSize is later applied in pixels, so the default 16 means 16 px, and 17 px for a checked
     * item.
     */
    public SegmentedGroup(Context context){
        this.context = context;
        this.listener = null;
        this.items = new ArrayList<>();
        this.multiSelect = false;
        this.gravity = Gravity.CENTER;
        this.orientation = LinearLayout.HORIZONTAL;
        this.horLayout = EHorLayout.RIGHT_TO_LEFT;
        this.verIndicatorPosition = EVerIndicatorPosition.BOTTOM;
        this.horIndicatorPosition = EHorIndicatorPosition.RIGHT;
        this.indicatorNormalColor = DisplayTools.parseColor("#a3a3a3");
        this.indicatorCheckedColor = DisplayTools.parseColor("#009771");
        this.textNormalColor = DisplayTools.parseColor("#404040");
        this.textCheckedColor = DisplayTools.parseColor("#009771");
        this.textSize = 16;
        this.fontName = null;
        this.dirty = true;
    }
    Context context;
    SelectionListener listener;
    ArrayList<SegmentItem> items;
    // views of the segments, in display order
    ArrayList<View> segmentViews;
    boolean multiSelect;
    int gravity, orientation;
    EHorLayout horLayout;
    EVerIndicatorPosition verIndicatorPosition;
    EHorIndicatorPosition horIndicatorPosition;
    int indicatorNormalColor, indicatorCheckedColor, textNormalColor, textCheckedColor;
    int textSize;
    String fontName;
    // local stored container to cache it on each request for view
    LinearLayout container;
    /**
     * When true, the next getView() builds a new container. setFontName, setTextSize and
     * setTextNormalColor do not set it, so their values appear only at the next rebuild.
     */
    boolean dirty;


    /**
     * A checked item unchecks all the others through selectOnly, so after addItem("a", true) and
     * addItem("b", true) only index 1 is checked.
     */
    public void addItem(String item, boolean checked){
        items.add(new SegmentItem(item, checked));
        dirty = true;
        if(checked){
            selectOnly(items.size()-1);
        }
    }


    /**
     * Returns an empty list when nothing is checked.
     */
    public ArrayList<Integer> getCheckedIndices(){
        ArrayList<Integer> indices = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if(items.get(i).isChecked()){
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * Clears every item before checking one, which keeps the selection to a single item. When
     * views exist, it copies the checked state to them by mapping each display position back to
     * its item; label font and size are left as they were built.
     */
    private void selectOnly(int index){
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(false);
        }
        items.get(index).setChecked(true);
        if(segmentViews != null){
            for (int i = 0; i < segmentViews.size(); i++) {
                // display order is reversed for a right to left horizontal layout
                int itemIndex = (orientation == LinearLayout.VERTICAL ||
                        horLayout == EHorLayout.LEFT_TO_RIGHT)? i: segmentViews.size()-i-1;
                segmentViews.get(i).setSelected(items.get(itemIndex).isChecked());
            }
        }
    }

    /**
     * Repeated calls return the same container object until a setter that marks it dirty, or
     * addItem, forces a rebuild.
     */
    public LinearLayout getView(){
        buildLayout();
        return container;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        dirty = true;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        dirty = true;
    }

    public void setHorLayout(EHorLayout horLayout) {
        this.horLayout = horLayout;
        dirty = true;
    }

    public void setFontName(String fontName){
        this.fontName = fontName;
    }
    public void setTextSize(int size){
        this.textSize = size;
    }

    public void setTextNormalColor(int textNormalColor) {
        this.textNormalColor = textNormalColor;
    }

    private LinearLayout buildLayout(){
        // A rebuild creates new views and replaces segmentViews. Any container obtained earlier is
        // no longer updated by selectOnly.
        if(!dirty && container != null){
            return container;
        }
        container = new LinearLayout(context);
        container.setTag("SegmentedGroup");
        container.setOrientation(orientation == LinearLayout.HORIZONTAL? LinearLayout.HORIZONTAL: LinearLayout.VERTICAL);
        int bPadding=DisplayTools.dpToPx(context,defaultPadding);
        int bMargin=DisplayTools.dpToPx(context,defaultMargin);
        int sMargin=DisplayTools.dpToPx(context,defaultTopMargin);

        LinearLayout.LayoutParams layoutSegment = null;
        LinearLayout.LayoutParams layoutSegmentContent = null;
        LinearLayout.LayoutParams layoutIndicator = null;
        switch (orientation){
            case LinearLayout.HORIZONTAL:
                // A width of zero with weight 1 splits the row equally among segments, and the
                // label takes the remaining height above or below the indicator strip.
                layoutSegment = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutSegment.weight = 1;
                layoutSegment.rightMargin=sMargin;
                layoutSegment.leftMargin=sMargin;


                layoutIndicator = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bPadding);
                layoutSegmentContent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0);
                layoutSegmentContent.weight = 1;

                switch (this.verIndicatorPosition){
                    case BOTTOM:
                        layoutIndicator.topMargin = bMargin;
                        break;
                    case TOP:
                        layoutIndicator.bottomMargin = bMargin;
                        break;
                }
                break;
            case LinearLayout.VERTICAL:
                layoutSegment = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT
                        , LinearLayout.LayoutParams.WRAP_CONTENT);

                layoutSegment.bottomMargin=sMargin;
                layoutSegment.topMargin=sMargin;

                // In a column, the indicator is a vertical strip beside the label, defaultPadding
                // dp wide, and the label takes the remaining width through its weight.
                layoutIndicator = new LinearLayout.LayoutParams(bPadding,LinearLayout.LayoutParams.MATCH_PARENT);
                layoutSegmentContent = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutSegmentContent.weight=1;

                switch (this.horIndicatorPosition){

                    case RIGHT:
                        layoutIndicator.leftMargin = bMargin;
                        break;
                    case LEFT:
                        layoutIndicator.rightMargin = bMargin;
                        break;
                    default:
                        break;

                }
                break;
        }


        boolean horizontal = orientation == LinearLayout.HORIZONTAL;

        // Filled in display order, matching the order of the container's children.
        segmentViews = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            // For a horizontal right-to-left layout with 3 items, display position 0 shows item 2
            // and position 2 shows item 0.
            final int index = (orientation == LinearLayout.VERTICAL ||
                    horLayout == EHorLayout.LEFT_TO_RIGHT)? i: items.size()-i-1;
            final SegmentItem item = items.get(index);
            final LinearLayout segment = new LinearLayout(context);
            segmentViews.add(segment);
            segment.setOrientation(horizontal? LinearLayout.VERTICAL: LinearLayout.HORIZONTAL);
            segment.setSelected(item.isChecked());
            final TextView label = new TextView(context);

            // The label and indicator take the segment's selected state, so setSelected on the
            // segment switches the color state list and the background selector without further
            // calls.
            label.setDuplicateParentStateEnabled(true);
            label.setText(item.getText());
            if(fontName != null) {
                DisplayTools.setFont(context, label, fontName,item.isChecked() ? Typeface.BOLD : Typeface.NORMAL);
            }
            label.setGravity(gravity);
            label.setTextColor(DisplayTools.createColorStateList(textNormalColor, textCheckedColor));
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    textSize + (item.isChecked() ? 1 : 0));
            label.setIncludeFontPadding(false);
            // indicator
            final View indicator = new View(context);
            indicator.setDuplicateParentStateEnabled(true);
            DisplayTools.setBackground(indicator, DisplayTools.createSelector(
                    indicatorNormalColor,
                    indicatorCheckedColor));
            View.OnClickListener listen = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(multiSelect){
                        item.toggle();
                        segment.setSelected(item.isChecked());
                        if(listener != null){
                            listener.onItemsSelected(SegmentedGroup.this, getCheckedIndices());
                        }
                    }else {
                        // Clicking the segment that is already selected does nothing and does not
                        // notify the listener.
                        if (segment.isSelected()) {
                            return;
                        }
                        // The container has one child per item, so this loop unchecks every item
                        // even though i counts display positions. Each label is then reset to
                        // normal style and base size.
                        for (int i = 0; i < container.getChildCount(); i++) {
                            items.get(i).setChecked(false);
                            ViewGroup segmentView = (ViewGroup) container.getChildAt(i);
                            segmentView.setSelected(false);
                            // The segment's tag holds the label's child position: 0 when the
                            // label was added first, 1 when the indicator comes first.
                            // Reset as the clicked label is set below, with or without a font
                            // name.
                            TextView tv = (TextView) segmentView.getChildAt((Integer)segmentView.getTag());
                            DisplayTools.setFont(context,tv,fontName,Typeface.NORMAL);
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                    textSize);
                        }
                        // The clicked item becomes bold and 1 px larger, which matches how a
                        // checked item is styled when the views are built.
                        item.setChecked(true);
                        segment.setSelected(true);
                        DisplayTools.setFont(context,label,fontName,Typeface.BOLD);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize+1);
                        if(listener != null){
                            // index is the item index captured at build time. With the reversed
                            // horizontal layout, clicking the leftmost of 3 segments reports 2.
                            listener.onItemSelected(SegmentedGroup.this, index);
                        }
                    }
                }
            };
            segment.setOnClickListener(listen);
            switch (orientation){
                case LinearLayout.HORIZONTAL:
                    switch (this.verIndicatorPosition){
                        case BOTTOM:
                            segment.addView(label,layoutSegmentContent);
                            segment.addView(indicator,layoutIndicator);
                            // The tag records the label's child position, which the click handler
                            // uses to find each label.
                            segment.setTag(0);
                            break;
                        case TOP:
                            segment.addView(indicator,layoutIndicator);
                            segment.addView(label,layoutSegmentContent);
                            segment.setTag(1);
                            break;
                    }
                    // Adds an empty strip, defaultPadding dp high, after the label and indicator
                    // of every horizontal segment.
                    View padder = new View(context);
                    segment.addView(padder,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,bPadding));
                    break;
                case LinearLayout.VERTICAL:
                    label.setPadding(0,defaultLargePadding,0,defaultLargePadding);
                    switch (this.horIndicatorPosition){
                        case RIGHT:
                            segment.addView(label,layoutSegmentContent);
                            segment.addView(indicator,layoutIndicator);
                            segment.setTag(0);
                            break;
                        case LEFT:
                            segment.addView(indicator,layoutIndicator);
                            segment.addView(label,layoutSegmentContent);
                            segment.setTag(1);
                            break;
                    }
                    break;
            }

            container.addView(segment,layoutSegment);




        }
        // Clearing the flag lets the next getView return this container unchanged.
        dirty = false;
        return container;
    }

}
