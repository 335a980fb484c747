/*
 * Serializable record of filter choices as shown to the user. Most list choices keep an index and
 * a display title side by side, and price and usage bounds are kept as text. Every string starts
 * as "", and the enum fields start at KARKARDE, MELLI and NO, matching Filter.reset. hasImage and
 * isAghsati are EYesNo here where Filter uses booleans.
 */
package ir.galverex.bazarkamion.userinterface.ad_filter;

import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListPlateType.EPlateType;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListUsageType.EUsageType;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListYesNo.EYesNo;

import java.io.Serializable;

public class FilterDetails implements Serializable
{
	/**
	 * Each pair keeps the chosen entry's index and its title for one list.
	 */
	public String cityIndex = "", cityTitle = "";
	public String subCityIndex = "", subCityTitle = "";
	public String brandIndex = "", brandTitle = "";
	public String modelIndex = "", modelTitle = "";
	public String fromYearIndex = "", fromYearTitle = "";
	public String toYearIndex = "", toYearTitle = "";
	public String fromPrice = "", toPrice = "";
	public EUsageType usageType = EUsageType.KARKARDE;
	public String fromUsage = "", toUsage = "";
	public EYesNo hasImage = EYesNo.NO;
	public EYesNo isAghsati = EYesNo.NO;
	public String chassisIndex = "", chassisTitle = "";
	public String gearBoxIndex = "", gearBoxTitle = "";
	public String fuelTypeIndex = "", fuelTypeTitle = "";
	public String bodyStatusIndex = "", bodyStatusTitle = "";
	public String bodyColorIndex = "", bodyColorTitle = "";
	public EPlateType plateType = EPlateType.MELLI;
}
