/*
 * Describes one user-level offer: active days, maximum ads, waiting lists, an ads-level string, an
 * ordered property list, a payment SKU, a price and discounts for 3, 6 and 12 months. The price is
 * normalised by DisplayTools.formatPrice when set and read back with a currency word. Ints start
 * at 0 and strings at "".
 */
package ir.galverex.bazarkamion.sharedstructures;

import ir.galverex.bazarkamion.tools.DisplayTools;

import java.text.NumberFormat;
import java.util.ArrayList;

public class UserLevelDetail extends SimpleItem
{
  private int mActiveDays;
  private int mMaxAds;
  private int mWaitingLists;
  /**
   * Insertion order is kept; getProperty throws for an index outside 0 to getPropertiesCount() -
   * 1.
   */
  private ArrayList<String> mProperties = new ArrayList<>();
  private String mPrice = "";
  private String mAdsLevel = "";
  private String paySKU = "";
  /**
   * Discounts are stored as given; no range check or ordering between the 3, 6 and 12 month values
   * is applied here.
   */
  private int mDiscounts12Months = 0;
  private int mDiscounts6Months = 0;
  private int mDiscounts3Months = 0;

  public UserLevelDetail(String id)
  {
    super(id);
  }

  public void addProperty(String property)
  {
    mProperties.add(property);
  }

  public String getProperty(int index)
  {
    return mProperties.get(index);
  }

  public int getPropertiesCount()
  {
    return mProperties.size();
  }

  public void setAdsLevel(String adsLevel)
  {
    mAdsLevel = adsLevel;
  }

  public String getAdsLevel()
  {
    return mAdsLevel;
  }

  public void setActiveDays(int activeDays)
  {
    mActiveDays = activeDays;
  }

  public int getActiveDays()
  {
    return mActiveDays;
  }

  public void setMaxAds(int maxAds)
  {
    mMaxAds = maxAds;
  }

  public int getMaxAds()
  {
    return mMaxAds;
  }

  public void setPaySKU(String paySKU)
  {
    this.paySKU = paySKU;
  }

  public String getPaySKU()
  {
    return paySKU;
  }

  public void setPrice(String price)
  {
    // Stores the DisplayTools.formatPrice form of the input.
    mPrice = DisplayTools.formatPrice(price);
  }

  /**
   * The word is appended whenever the default-locale NumberFormat reads a leading number from the
   * stored form, zero included, since the parsed value is discarded. On any exception the stored
   * string comes back unchanged.
   */
  public String getFormattedPrice()
  {
    try
    {
      NumberFormat.getInstance().parse(mPrice);
      return mPrice + " تومان";
    } catch (Exception ex)
    {
      return mPrice;
    }
  }

  public void setWaitingLists(int waitingLists)
  {
    mWaitingLists = waitingLists;
  }

  public int getWaitingLists()
  {
    return mWaitingLists;
  }

  public void setDiscounts3Months(int discounts3Months)
  {
    mDiscounts3Months = discounts3Months;
  }

  public int getDiscounts3Months()
  {
    return mDiscounts3Months;
  }

  public void setDiscounts6Months(int discounts6Months)
  {
    mDiscounts6Months = discounts6Months;
  }

  public int getDiscounts6Months()
  {
    return mDiscounts6Months;
  }

  public void setDiscounts12Months(int discounts12Months)
  {
    mDiscounts12Months = discounts12Months;
  }

  public int getDiscounts12Months()
  {
    return mDiscounts12Months;
  }
}
