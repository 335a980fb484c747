/*
 * Binds the two-option radio-group list item to the EYesNo enum. It supplies ordinals, labels and
 * positions to the base class, which selects a segment and writes the field's text value.
 */
package ir.galverex.bazarkamion.userinterface.dynamiclist;

public class DynamicListYesNo extends DynamicListRadioGroups
{
    public static enum EYesNo implements RadioValue
    {
        YES,
        NO
    }


    public DynamicListYesNo(String fieldName, String fieldValue)
    {
        super(fieldName, fieldValue);
    }


    @Override
    public int getValueOrdinal(RadioValue value)
    {
        // setValue counts segments from the other end: YES (0) selects segment 1 and NO (1)
        // selects segment 0.
        return ((EYesNo) value).ordinal();
    }


    @Override
    public String getValueString(RadioValue value)
    {
        // The case order here does not matter; only the enum declaration order fixes ordinals.
        switch ((EYesNo) value)
        {
            case NO:
                return "خیر";
            case YES:
                return "بلی";
        }

        return "";
    }


    @Override
    public int getEnumsCount()
    {
        return EYesNo.values().length;
    }


    @Override
    public EYesNo getEnumAt(int pos)
    {
        return EYesNo.values()[pos];
    }


    @Override
    public EYesNo getValue()
    {
        return (EYesNo) mValue;
    }


    @Override
    public EYesNo getValueEnum(String strValue)
    {
        switch (strValue)
        {
            case "خیر":
                return EYesNo.NO;
            case "بلی":
                return EYesNo.YES;
            default:
                return EYesNo.NO;
        }
    }


    @Override
    public int getUniqueOffset()
    {
        // Distinct from the offsets 10 and 20 returned by the other subclasses shown here.
        return 40;
    }
}
