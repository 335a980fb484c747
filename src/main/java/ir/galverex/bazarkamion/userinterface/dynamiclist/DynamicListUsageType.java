/*
 * Binds the three-option radio-group list item to the EUsageType enum. It supplies ordinals,
 * labels and positions to the base class, which selects the matching segment and writes the
 * field's text value.
 */
package ir.galverex.bazarkamion.userinterface.dynamiclist;

public class DynamicListUsageType extends DynamicListRadioGroups
{
    public static enum EUsageType implements RadioValue
    {
        SEFR,
        KARKARDE,
        HAVALE
    }

    public DynamicListUsageType(String fieldName, String fieldValue)
    {
        super(fieldName, fieldValue);
    }


    @Override
    public int getValueOrdinal(RadioValue value)
    {
        // setValue counts segments from the other end: SEFR (0) selects segment 3 - 0 - 1 = 2 and
        // HAVALE (2) selects segment 0.
        return ((EUsageType) value).ordinal();
    }


    @Override
    public String getValueString(RadioValue value)
    {
        switch ((EUsageType) value)
        {
            case SEFR:
                return "صفر";
            case KARKARDE:
                return "کارکرده";
            case HAVALE:
                return "حواله";
        }

        return "";
    }


    @Override
    public int getEnumsCount()
    {
        return EUsageType.values().length;
    }


    @Override
    public EUsageType getEnumAt(int pos)
    {
        return EUsageType.values()[pos];
    }


    @Override
    public EUsageType getValue()
    {
        return (EUsageType) mValue;
    }


    @Override
    public EUsageType getValueEnum(String strValue)
    {
        switch (strValue)
        {
            case "صفر":
                return EUsageType.SEFR;
            case "کارکرده":
                return EUsageType.KARKARDE;
            case "حواله":
                return EUsageType.HAVALE;
            default:
                return EUsageType.KARKARDE;
        }
    }


    @Override
    public int getUniqueOffset()
    {
        // Distinct from the offsets 20 and 40 returned by the other subclasses shown here.
        return 10;
    }
}
