/*
 * Renders an ordered list of DynamicListItem rows into a LinearLayout. It holds the item list
 * together with styling settings: header text, name and value colors, optional name/value weights
 * and a horizontal flag. populate reads all of these at call time, so changes made afterwards show
 * only after another populate. Each call clears the parent, adds an optional header, and inflates
 * one row layout per item. For each row it styles the name view and hands the value container to
 * the item to fill, with separator views between rows. Tag lookups are linear scans that stop at
 * the first match.
 */
package ir.galverex.bazarkamion.userinterface.dynamiclist;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkamion.R;
import ir.galverex.bazarkamion.tools.DisplayTools;

import java.util.ArrayList;

public class DynamicListRenderer
{
    /**
     * Resolved once from resources in the constructor and used for both header and field-name
     * text.
     */
    final String fontName;
    String header;
    Context context;
    int fieldNameColor;
    int fieldValueColor;
    LayoutInflater inflater;
    FragmentManager fragmentManager;
    ArrayList<DynamicListItem> items;
    /**
     * When null, the row layout's own weights stay in effect; setWeights replaces them on every
     * row's name and value views.
     */
    Pair<Integer, Integer> weights = null;
    /**
     * When true, the header wraps its width and fills the height. Each row gets zero width plus
     * horizontalWeight, and separators become 1dp vertical lines.
     */
    boolean horizontal = false;
    /**
     * The same weight goes to every row, so with the default 0.5 two rows split the parent's width
     * evenly.
     */
    float horizontalWeight = 0.5f;


    public DynamicListRenderer(Context context, LayoutInflater inflater, FragmentManager fragmentManager)
    {
        this.context = context;
        fontName = context.getString(R.string.app_font_name);
        fieldNameColor = ContextCompat.getColor(this.context, R.color.row_dynamic_list_fields_name_color);
        fieldValueColor = ContextCompat.getColor(this.context, R.color.row_dynamic_list_fields_value_color);
        this.inflater = inflater;
        this.fragmentManager = fragmentManager;
        items = new ArrayList<>();
        header = "";
    }


    public void setFieldNameColor(int fieldNameColor)
    {
        this.fieldNameColor = fieldNameColor;
    }


    public void setFieldValueColor(int fieldValueColor)
    {
        this.fieldValueColor = fieldValueColor;
    }


    public void setHeader ( String header )
    {
        this.header = header;
    }


    /**
     * Example: weights 1 and 2 give the value container twice the share of spare width that the
     * name gets in each row.
     */
    public void setWeights(int fieldNameWeight, int fieldValueWeight)
    {
        weights = new Pair<>(fieldNameWeight, fieldValueWeight);
    }


    /**
     * Only the reference is stored. getItemCount, getItem and indexOfTag treat a null list as
     * empty.
     */
    public void setItems(ArrayList<DynamicListItem> items)
    {
        this.items = items;
    }


    public int getItemCount()
    {
        if (items == null)
            return 0;

        return items.size();
    }


    /**
     * An out-of-range pos makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public DynamicListItem getItem(int pos)
    {
        if (items == null)
            return null;

        return items.get(pos);
    }


    public void addItem(DynamicListItem item)
    {
        items.add(item);
    }


    /**
     * Only positions 0 to count-1 are accepted. Inserting at count, or into an empty list, is
     * silently ignored, so appending must go through addItem.
     */
    public void insertItem(DynamicListItem item, int position)
    {
        if (position < 0 || position >= getItemCount())
            return;

        items.add(position, item);
    }


    /**
     * Only the first item carrying the tag is removed; later duplicates stay.
     */
    public void removeItemByTag(String tag)
    {
        int index = indexOfTag(tag);
        if (index == -1)
            return;

        items.remove(index);
    }


    public void clearItems()
    {
        items.clear();
    }


    public DynamicListItem getItemByTag(String tag)
    {
        int index = indexOfTag(tag);
        if (index == -1)
            return null;

        return items.get(index);
    }


    /**
     * equals is called on each item's tag, so with duplicate tags the later items are unreachable
     * through getItemByTag and removeItemByTag.
     */
    public int indexOfTag(String tag)
    {
        if (items == null)
            return -1;

        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getTag().equals(tag))
                return i;

        return -1;
    }

    public void populate(LinearLayout parentLinearLayout, boolean showStartSeparator, boolean showEndSeparator)
    {
        // Clearing first lets repeated calls rebuild the list rather than append a second copy.
        parentLinearLayout.removeAllViews();

        // Dimensions come back as pixel floats and are truncated to whole pixels.
        int listHeadersVerticalPadding = (int) context.getResources().getDimension(R.dimen.list_headers_vertical_padding);
        int sideMargin = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        int contentsPadding = (int) context.getResources().getDimension(R.dimen.contents_padding);
        int viewsDrawableHorMargin = (int) context.getResources().getDimension(R.dimen.views_drawable_horizontal_margin);

        // TextUtils.isEmpty covers both null and "", so the header is skipped in either case.
        if (!TextUtils.isEmpty(header))
        {
            TextView tvHeader = new TextView(context);
            tvHeader.setText(header);
            DisplayTools.setFont(context, tvHeader, fontName, Typeface.BOLD);
            DisplayTools.setBackground(tvHeader, DisplayTools.createShapeDrawable(context, ContextCompat.getColor(context, R.color.row_dynamic_list_header_background_color), 0, 0, false, true, false, false));
            tvHeader.setTextColor(ContextCompat.getColor(context, R.color.row_dynamic_list_header_color));
            tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.row_dynamic_list_header_font_size));
            tvHeader.setPadding(0, listHeadersVerticalPadding, 0, listHeadersVerticalPadding);
            tvHeader.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams llParams;
            if (horizontal)
                llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            else
                llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parentLinearLayout.addView(tvHeader, llParams);
        }

        // The header is still drawn when there are no items.
        if (items == null)
            return;

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayTools.dpToPx(context, 1));
        // Only the right edge of horizontal separators is inset.
        separatorParams.rightMargin = sideMargin;

        // Both params are replaced. Rows share width by weight and separators span the full height
        // with no margin.
        if (horizontal)
        {
            llParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, horizontalWeight);
            separatorParams = new LinearLayout.LayoutParams(DisplayTools.dpToPx(context, 1), ViewGroup.LayoutParams.MATCH_PARENT);
            separatorParams.rightMargin = 0;
        }

        // The start separator is drawn only when at least one item exists.
        if (getItemCount() > 0 && showStartSeparator)
        {
            View separatorView = new View(context);
            separatorView.setBackgroundColor(ContextCompat.getColor(context, R.color.row_dynamic_list_separator_color));
            parentLinearLayout.addView(separatorView, separatorParams);
        }

        for (int i = 0; i < getItemCount(); i++)
        {
            DynamicListItem item = getItem(i);
            // Inflated without a parent, so the row's size comes from llParams when it is added
            // below.
            ViewGroup newLayout = (ViewGroup) inflater.inflate(R.layout.row_dynamic_list, null);
            newLayout.setFocusable(true);
            // Left padding is half the side margin and right padding is the full margin.
            newLayout.setPadding(sideMargin / 2, contentsPadding, sideMargin, contentsPadding);
            DisplayTools.setBackground(newLayout, DisplayTools.createSelector(item.getBackgroundColor(), ContextCompat.getColor(context, R.color.row_dynamic_list_background_color_selected)));
            // The listener is attached only when the item has one at populate time, and it is
            // fetched again from the item on every click.
            if (item.getOnDynamicListItemStatusListener() != null)
                newLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        item.getOnDynamicListItemStatusListener().onAction(item);
                    }
                });

            /**
             * نام فیلد
             */
            TextView fieldName = (TextView) newLayout.findViewById(R.id.row_dynamic_list_field_name);
            // FIELD_VALUE hides the name view and FIELD_NAME hides the value container; every
            // other display type shows both.
            if (item.getRowDisplayType() == DynamicListItem.ERowDisplayType.FIELD_VALUE)
                fieldName.setVisibility(View.GONE);
            else
            {
                fieldName.setPadding(viewsDrawableHorMargin, 0, 0, 0);
                DisplayTools.setFont(context, fieldName, fontName, Typeface.BOLD);
                fieldName.setText(item.getFieldName());
                fieldName.setIncludeFontPadding(false);
                // The icon sits on the right side; a resource id of 0 leaves that side without a
                // drawable.
                fieldName.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.getFieldNameIconResource(), 0);
                fieldName.setCompoundDrawablePadding(viewsDrawableHorMargin);
                fieldName.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                fieldName.setTextColor(fieldNameColor);
                fieldName.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.row_dynamic_list_fields_name_font_size));
                if (weights != null)
                {
                    // The cast relies on the name view's parent in row_dynamic_list being a
                    // LinearLayout.
                    LinearLayout.LayoutParams weightLayoutParams = (LinearLayout.LayoutParams) fieldName.getLayoutParams();
                    weightLayoutParams.weight = weights.first;
                    fieldName.setLayoutParams(weightLayoutParams);
                }
                item.setFieldNameView(fieldName);
            }

            /**
             * مقدار یا لایه اصلی فیلد
             */
            LinearLayout fieldValue = (LinearLayout) newLayout.findViewById(R.id.row_dynamic_list_field_value);
            if (item.getRowDisplayType() == DynamicListItem.ERowDisplayType.FIELD_NAME)
                fieldValue.setVisibility(View.GONE);
            else
            {
                if (weights != null)
                {
                    LinearLayout.LayoutParams weightLayoutParams = (LinearLayout.LayoutParams) fieldValue.getLayoutParams();
                    weightLayoutParams.weight = weights.second;
                    fieldValue.setLayoutParams(weightLayoutParams);
                }

                // The color is handed to the item before it builds its views into the container.
                item.setTextColor(fieldValueColor);
                item.loadFieldValueIntoViewGroup(fieldValue, true);
            }

            parentLinearLayout.addView(newLayout, llParams);

            // A separator follows every row except the last, which gets one only with
            // showEndSeparator. For 3 items with both flags true that makes 4 separators; with
            // both false it makes 2.
            if (i < getItemCount() - 1 || showEndSeparator)
            {
                View separatorView = new View(context);
                separatorView.setBackgroundColor(ContextCompat.getColor(context, R.color.row_dynamic_list_separator_color));
                parentLinearLayout.addView(separatorView, separatorParams);
            }
        }
    }
}
