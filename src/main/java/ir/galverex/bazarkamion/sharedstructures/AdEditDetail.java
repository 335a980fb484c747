/*
 * Extends AdDetail with the ids behind its displayed names (plate, brand, model, city, sub-city,
 * colours, fuel, gearbox), a cash flag and a usage type. Every id starts as "" and is stored apart
 * from the matching name in AdDetail, so setting an id never changes the name and the reverse also
 * holds. The flag starts true and the usage type starts at KARKARDE.
 */
package ir.galverex.bazarkamion.sharedstructures;

import ir.galverex.bazarkamion.tools.DisplayTools;
import ir.galverex.bazarkamion.userinterface.dynamiclist.DynamicListUsageType;

public class AdEditDetail extends AdDetail
{
  private String mSubCityId = "";
  private String mCityId = "";
  private String mInnerColorId = "";
  private String mColorConditionId = "";
  private String mBodyColorId = "";
  /**
   * Brand and model ids, like city and sub-city ids, are stored independently; no check here ties
   * one to the other.
   */
  private String mModelId = "";
  private String mBrandId = "";
  private String mPlateId = "";
  private String mFuelId = "";
  private String mGearboxId = "";
  /**
   * Stays true until setNaghdi(false) is called.
   */
  private boolean isNaghdi = true;
  /**
   * KARKARDE applies until setUsageType replaces it; that setter stores null as given.
   */
  private DynamicListUsageType.EUsageType mUsageType = DynamicListUsageType.EUsageType.KARKARDE;

  public AdEditDetail(String id)
  {
    super(id);
  }

  /**
   * Unguarded like the fuel and gearbox id setters, so a blank or null value overwrites the
   * previous id.
   */
  public void setPlateId(String plateId)
  {
    mPlateId = plateId;
  }

  public String getPlateId()
  {
    return mPlateId;
  }

  public void setNaghdi(boolean naghdi)
  {
    isNaghdi = naghdi;
  }

  public boolean isNaghdi()
  {
    return isNaghdi;
  }

  public void setBrandId(String brandId)
  {
    mBrandId = brandId;
  }

  public String getBrandId()
  {
    return mBrandId;
  }

  public void setModelId(String modelId)
  {
    mModelId = modelId;
  }

  public String getModelId()
  {
    return mModelId;
  }

  public void setCityId(String cityId)
  {
    mCityId = cityId;
  }

  public String getCityId()
  {
    return mCityId;
  }

  public void setSubCityId(String subCityId)
  {
    mSubCityId = subCityId;
  }

  public String getSubCityId()
  {
    return mSubCityId;
  }

  public void setUsageType(DynamicListUsageType.EUsageType usageType)
  {
    mUsageType = usageType;
  }

  public DynamicListUsageType.EUsageType getUsageType()
  {
    return mUsageType;
  }

  /**
   * The colour id setters store a value only when DisplayTools.isBlank returns false for it. The
   * remaining id setters store anything, including null.
   */
  public void setColorConditionId(String colorConditionId)
  {
    if (!DisplayTools.isBlank(colorConditionId))
      mColorConditionId = colorConditionId;
  }

  public String getColorConditionId()
  {
    return mColorConditionId;
  }

  public void setBodyColorId(String bodyColorId)
  {
    if (!DisplayTools.isBlank(bodyColorId))
      mBodyColorId = bodyColorId;
  }

  public String getBodyColorId()
  {
    return mBodyColorId;
  }

  public void setInnerColorId(String innerColorId)
  {
    if (!DisplayTools.isBlank(innerColorId))
      mInnerColorId = innerColorId;
  }

  public String getInnerColorId()
  {
    return mInnerColorId;
  }

  public void setGearboxId(String gearboxId)
  {
    mGearboxId = gearboxId;
  }

  public String getGearboxId()
  {
    return mGearboxId;
  }

  public void setFuelId(String fuelId)
  {
    mFuelId = fuelId;
  }

  public String getFuelId()
  {
    return mFuelId;
  }
}
