/*
 * Holds the chosen ad search criteria as public fields, Serializable so it can be passed whole.
 * These are ids for city, sub-city, brand, model and body attributes, text bounds for year, price
 * and usage, usage and plate types, and two flags. The string fields stay null until reset puts ""
 * in each, sets the enums to KARKARDE and MELLI, and clears both flags.
 */
package ir.galverex.bazarkamion.userinterface.ad_filter;

import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListPlateType.EPlateType;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListUsageType.EUsageType;

import java.io.Serializable;

public class Filter implements Serializable
{
	public String subCityId;
	public String cityId;
	public String brandId;
	public String modelId;
	public String fromYear;
	public String toYear;
	public String fromPrice;
	public String toPrice;
	public EUsageType usageType;
	public String fromUsage;
	public String toUsage;
	public boolean isAghsati;
	public boolean hasImage;
	public String fuelTypeId;
	public String gearBoxId;
	public String chassisId;
	public String bodyColorId;
	public String bodyStatusId;
	public EPlateType plateType;
	
	/**
	 * Not touched by reset, so it keeps whatever value it had.
	 */
	public boolean noFilter;

	public void reset()
	{
		toYear = "";
		fromYear = "";
		modelId = "";
		brandId = "";
		subCityId = "";
		cityId = "";
		toPrice = "";
		fromPrice = "";
		usageType = EUsageType.KARKARDE;
		toUsage = "";
		fromUsage = "";
		isAghsati = false;
		hasImage = false;
		fuelTypeId = "";
		gearBoxId = "";
		chassisId = "";
		bodyColorId = "";
		bodyStatusId = "";
		plateType = EPlateType.MELLI;
	}
}
