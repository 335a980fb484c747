/*
 * Describes one ad-level offer: limits on active days, updates, images and waiting alerts, an
 * ordered list of property strings, a payment SKU and a price. The price is normalised by
 * DisplayTools.formatPrice when set, and both price readers work on that stored form.
 */
package ir.galverex.bazarkamion.sharedstructures;

import ir.galverex.bazarkamion.tools.DisplayTools;

import java.text.NumberFormat;
import java.util.ArrayList;

public class AdLevelDetail extends SimpleItem
{

  /**
   * These ints, like mMaxImages and mWaitingAlertsCount, stay 0 until set.
   */
  private int mActiveDays;
  private int mMaxUpdates;
  /**
   * Insertion order is kept; getProperty throws for an index outside 0 to getPropertiesCount() -
   * 1.
   */
  private ArrayList<String> mProperties = new ArrayList<>();
  private String mPrice = "";
  private String paySKU = "";
  private int mMaxImages;
  private int mWaitingAlertsCount;

  public AdLevelDetail(String id)
  {
    super(id);
  }

  public void setWaitingAlertsCount(int waitingAlertsCount)
  {
    mWaitingAlertsCount = waitingAlertsCount;
  }

  public int getWaitingAlertsCount()
  {
    return mWaitingAlertsCount;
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

  public void setActiveDays(int activeDays)
  {
    mActiveDays = activeDays;
  }

  public int getActiveDays()
  {
    return mActiveDays;
  }

  public void setMaxUpdates(int maxUpdates)
  {
    mMaxUpdates = maxUpdates;
  }

  public int getMaxUpdates()
  {
    return mMaxUpdates;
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
    // Stores the DisplayTools.formatPrice form, so every getter sees that form rather than the raw input.
    mPrice = DisplayTools.formatPrice(price);
  }

  public boolean isPriceZero()
  {
    // True only when the DisplayTools.toPlainNumber form is exactly "0".
    return DisplayTools.toPlainNumber(mPrice).equals("0");
  }

  /**
   * The parsed value is discarded, so a zero price still gets the currency word, unlike
   * AdDetail.getFormattedPrice. Any exception returns the stored string.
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

  public void setMaxImages(int maxImages)
  {
    mMaxImages = maxImages;
  }

  public int getMaxImages()
  {
    return mMaxImages;
  }
}
