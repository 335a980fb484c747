/*
 * Binds the two-option radio-group list item to the EPriceType enum. It supplies each constant's
 * ordinal, label and position to the base class, which uses them to pick a segment and to write
 * the field's text value.
 */
package ir.galverex.bazarkamion.userinterface.dynamiclist;

public class DynamicListPriceType extends DynamicListRadioGroups
{
    public static enum EPriceType implements RadioValue
    {
        NAGHDI,
        AGHSATI
    }


    public DynamicListPriceType(String fieldName, String fieldValue)
    {
        super(fieldName, fieldValue);
    }


    @Override
    public int getValueOrdinal(RadioValue value)
    {
        // The ordinal drives segment selection in setValue, which counts from the other end:
        // NAGHDI (0) selects segment 2 - 0 - 1 = 1.
        return ((EPriceType) value).ordinal();
    }


    @Override
    public String getValueString(RadioValue value)
    {
        switch ((EPriceType) value)
        {
            case NAGHDI:
                return "نقدی";
            case AGHSATI:
                return "اقساطی";
        }

        return "";
    }


    @Override
    public int getEnumsCount()
    {
        return EPriceType.values().length;
    }


    @Override
    public EPriceType getEnumAt(int pos)
    {
        return EPriceType.values()[pos];
    }


    @Override
    public EPriceType getValue()
    {
        return (EPriceType) mValue;
    }


    @Override
    public EPriceType getValueEnum(String strValue)
    {
        // This is the inverse of getValueString. Any label other than the two known ones falls
        // back to NAGHDI.
        switch (strValue)
        {
            case "نقدی":
                return EPriceType.NAGHDI;
            case "اقساطی":
                return EPriceType.AGHSATI;
            default:
                return EPriceType.NAGHDI;
        }
    }


    @Override
    public int getUniqueOffset()
    {
        // 20 stays distinct from the offsets 10 and 40 returned by the other subclasses shown
        // here.
        return 20;
    }
}
