package ir.galverex.bazarkamion.userinterface.dynamiclist;

import android.widget.LinearLayout;

import ir.galverex.bazarkamion.tools.SegmentedGroup;

/**
 * لیست پوییا انتخابی
 */
public abstract class DynamicListRadioGroups extends DynamicListItem
{
    SegmentedGroup mSegmentedGroup;
    int mOrientation = LinearLayout.HORIZONTAL;
    SegmentedGroup.EHorLayout mHorLayout = SegmentedGroup.EHorLayout.RIGHT_TO_LEFT;
    RadioValue mValue;

    public static interface RadioValue{}


    public DynamicListRadioGroups(String fieldName, String fieldValue)
    {
        super(fieldName, fieldValue, EDynamicListItemType.RADIO_GROUPS, false);
    }


    /**
     * Stores the value and writes its label as the field value. The segmented group moves only
     * when it exists and the value is not final (a final one comes from the group itself). With
     * three options, ordinal 0 selects index 2.
     */
    public DynamicListRadioGroups setValue(RadioValue value, boolean isFinalValue)
    {
        mValue = value;

        // the segmented group lists the options in reverse order
        if (!isFinalValue && mSegmentedGroup != null)
            mSegmentedGroup.select(getEnumsCount() - getValueOrdinal(mValue) - 1);

        setFieldValue(getValueString(value), isFinalValue);
        return this;
    }


    public DynamicListRadioGroups setOrientation(int orientation)
    {
        mOrientation = orientation;
        return this;
    }


    public int getOrientation()
    {
        return mOrientation;
    }


    public DynamicListRadioGroups setHorLayout(SegmentedGroup.EHorLayout horLayout)
    {
        mHorLayout = horLayout;
        return this;
    }


    public SegmentedGroup.EHorLayout getHorLayout()
    {
        return  mHorLayout;
    }

    /**
     * Each subclass here returns a distinct offset: 10, 20, 30 or 40.
     */
    public abstract int getUniqueOffset();

    /**
     * Implementations cast, so value must be non-null and of the subclass's own enum.
     */
    public abstract int getValueOrdinal(RadioValue value);

    public abstract String getValueString(RadioValue value);

    public abstract int getEnumsCount();

    /**
     * pos must be in 0..getEnumsCount()-1.
     */
    public abstract <T extends RadioValue> T getEnumAt(int pos);

    public abstract <T extends RadioValue> T getValue();

    public abstract <T extends RadioValue> T getValueEnum(String strValue);
}
