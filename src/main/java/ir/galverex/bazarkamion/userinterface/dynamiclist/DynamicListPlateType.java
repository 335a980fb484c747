/*
 * Radio-group row with the single option MELLI. It supplies the label, ordinal, count and lookup
 * methods that DynamicListItem uses to build and update its segmented buttons.
 */
package ir.galverex.bazarkamion.userinterface.dynamiclist;

public class DynamicListPlateType extends DynamicListRadioGroups {
    public DynamicListPlateType(String fieldName, String fieldValue) {
        super(fieldName, fieldValue);
    }

    public enum EPlateType implements DynamicListRadioGroups.RadioValue {
        MELLI
    }

    //------------------------ radio value ----------------------//
    @Override
    public int getValueOrdinal(RadioValue answer) {
        // The cast means any RadioValue other than an EPlateType throws ClassCastException.
        return ((EPlateType)answer).ordinal();
    }

    @Override
    public String getValueString(RadioValue answer) {
        switch ((EPlateType)answer) {
            case MELLI:
                return "ملی";
            default:
                return "";
        }
    }

    @Override
    public int getEnumsCount() {
        return EPlateType.values().length;
    }

    @Override
    public EPlateType getEnumAt(int index) {
        // Only index 0 is valid while the enum has one constant.
        return EPlateType.values()[index];
    }

    @Override
    public EPlateType getValue() {
        return (EPlateType) mValue;
    }

    @Override
    public EPlateType getValueEnum(String answer) {
        // Every string, including the label, maps to MELLI.
        switch (answer) {
            case "ملی":
            default:
                return EPlateType.MELLI;
        }
    }
    @Override
    public int getUniqueOffset()
    {
        return 30;
    }
}
