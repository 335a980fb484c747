/*
 * Holds one advertisement's display data on top of SimpleItem's id, title and image fields, with
 * every text field starting as "" so getters return non-null until an unguarded setter stores
 * null. Several readers derive text instead of returning the stored value: the status label comes
 * from the paid flag plus the status string, the contact is split into digit groups, and price and
 * usage are checked as numbers before a label is attached. Setters for description, city, sub-city
 * and colour names ignore blank input, so a later blank value cannot clear an earlier one. Image
 * addresses accumulate in call order and are read by index.
 */
package ir.galverex.bazarkamion.sharedstructures;

import ir.galverex.bazarkamion.tools.DisplayTools;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AdDetail extends SimpleItem
{
  /**
   * Level starts at 1 and remaining updates at 0 before any setter runs.
   */
  private int mAdLevel = 1;
  private int mRemainedUpdates = 0;
  private String mVisitCount = "";
  private String mExpireDate = "";
  private String mPubDate = "";
  private String mStatus = "";
  private String mAdLevelName = "";

  /**
   * Starts true; when false, getStatusCode returns 0 whatever mStatus holds, so hasFullAccess is
   * false for an unpaid ad.
   */
  private boolean mIsPaid = true;

  private String mPrice = "";
  private String mUsage = "";
  private String mContact = "";
  private String mDescription = "";
  private String mYearName = "";
  private String mSubCityName = "";
  private String mCityName = "";
  private String mInnerColorName = "";
  private String mColorConditionName = "";
  private String mBodyColorName = "";
  private String mModelName = "";
  private String mBrandName = "";
  private String mPlateName = "";
  private String mFuelType = "";
  private String mGearboxType = "";
  private String mAdLink = "";
  private String mLevelIcon = "";

  /**
   * Kept in the order addImageAddress was called, so an index in getImageAddress is that call
   * position.
   */
  private List<String> mImageAddresses = new ArrayList<>();

  /**
   * Kept apart from the download status inherited from SimpleItem; both start at NONE and change
   * only through their own setters.
   */
  private SimpleItem.EDownloadStatus mLevelDownloadStatus = SimpleItem.EDownloadStatus.NONE;

  public AdDetail(String id)
  {
    super(id);
  }


  public void setPaid(boolean paid)
  {
    mIsPaid = paid;
  }

  public boolean isPaid()
  {
    return mIsPaid;
  }

  public void setPlateName(String plateName)
  {
    mPlateName = plateName;
  }

  public String getPlateName()
  {
    return mPlateName;
  }

  public void setVisitCount(String visitCount)
  {
    mVisitCount = visitCount;
  }

  public String getVisitCount()
  {
    return mVisitCount;
  }

  public void setAdLink(String link)
  {
    mAdLink = link;
  }

  public String getAdLink()
  {
    return mAdLink;
  }

  public void setAdLevel(int level)
  {
    mAdLevel = level;
  }

  public int getAdLevel()
  {
    return mAdLevel;
  }

  public void setAdLevelName(String name)
  {
    mAdLevelName = name;
  }

  public String getAdLevelName()
  {
    return mAdLevelName;
  }

  public void setStatus(String status)
  {
    mStatus = status;
  }

  /**
   * True only for code 1, which needs mIsPaid true and mStatus exactly "active".
   */
  public boolean hasFullAccess()
  {
    return getStatusCode() == 1;
  }

  /**
   * Maps each code from getStatusCode to a fixed label; code 0 covers both unpaid ads and
   * unrecognised status strings, so both show the same label. getStatusCode yields only 0 to 5, so
   * the default branch is not reached from here.
   */
  public String getFormattedStatus()
  {
    switch (getStatusCode())
    {
      case 0:
        return "غیرفعال";
      case 1:
        return "فعال";
      case 2:
        return "کنسل شده";
      case 3:
        return "ویرایش شده";
      case 4:
        return "در حال بررسی";
      case 5:
        return "منقضی شده";
      default:
        return "";
    }
  }

  /**
   * Checks run in order with the paid flag first, so an unpaid ad never reaches the string tests.
   * The comparisons are exact and case-sensitive: "Active" falls through to 0. A paid ad needs a
   * non-null mStatus, since setStatus(null) makes the first equals throw NullPointerException.
   */
  private int getStatusCode()
  {
    if (!mIsPaid)
      return 0;

    if (mStatus.equals("active"))
      return 1;

    if (mStatus.equals("deleted"))
      return 2;

    if (mStatus.equals("editted"))
      return 3;

    if (mStatus.equals("waiting"))
      return 4;

    if (mStatus.equals("depricated"))
      return 5;

    return 0;
  }

  public void setPubDate(String pubDate)
  {
    mPubDate = pubDate;
  }

  public String getPubDate()
  {
    return mPubDate;
  }

  public void setExpireDate(String expireDate)
  {
    mExpireDate = expireDate;
  }

  public String getExpireDate()
  {
    return mExpireDate;
  }

  public void setRemainedUpdates(int remainedUpdates)
  {
    mRemainedUpdates = remainedUpdates;
  }

  public int getRemainedUpdates()
  {
    return mRemainedUpdates;
  }

  public void setLevelIcon(String levelIcon)
  {
    mLevelIcon = levelIcon;
  }

  public String getLevelIcon()
  {
    return mLevelIcon;
  }

  public void setBrandName(String name)
  {
    mBrandName = name;
  }

  public String getBrandName()
  {
    return mBrandName;
  }

  public void setModelName(String name)
  {
    mModelName = name;
  }

  public String getModelName()
  {
    return mModelName;
  }

  public void addImageAddress(String imageAddress)
  {
    mImageAddresses.add(imageAddress);
  }

  /**
   * List.get throws IndexOutOfBoundsException for an index outside 0 to getImageAddressesCount() -
   * 1.
   */
  public String getImageAddress(int index)
  {
    return mImageAddresses.get(index);
  }

  public int getImageAddressesCount()
  {
    return mImageAddresses.size();
  }

  /**
   * The value is stored only when DisplayTools.isBlank returns false for it. Otherwise the previous
   * value, initially "", is kept. The other guarded setters below follow the same rule.
   */
  public void setDescription(String description)
  {
    if (!DisplayTools.isBlank(description))
      mDescription = description;
  }

  public String getDescription()
  {
    return mDescription;
  }

  public void setContact(String contact)
  {
    mContact = contact;
  }

  public String getContact()
  {
    return mContact;
  }

  /**
   * A length of 10 is grouped 3-3-4, e.g. "1234567890" gives "123 456 7890"; a length of 11 is
   * grouped 4-3-4, e.g. "12345678901" gives "1234 567 8901". Any other length is returned
   * unchanged. A null contact throws on length().
   */
  public String getFormattedContact()
  {
    if (mContact.length() == 10)
      return mContact.substring(0, 3) + " " + mContact.substring(3, 6) + " " + mContact.substring(6, 10);
    else if (mContact.length() == 11)
      return mContact.substring(0, 4) + " " + mContact.substring(4, 7) + " " + mContact.substring(7, 11);
    return mContact;
  }

  public void setCityName(String cityName)
  {
    if (!DisplayTools.isBlank(cityName))
      mCityName = cityName;
  }

  public String getCityName()
  {
    return mCityName;
  }

  public void setSubCityName(String subCityName)
  {
    if (!DisplayTools.isBlank(subCityName))
      mSubCityName = subCityName;
  }

  public String getSubCityName()
  {
    return mSubCityName;
  }

  public void setPrice(String price)
  {
    mPrice = price;
  }

  /**
   * The raw text is stored by setPrice and converted by DisplayTools.toPlainNumber on every read.
   */
  public String getPrice()
  {
    return DisplayTools.toPlainNumber(mPrice);
  }

  /**
   * A zero value returns a fixed label in place of a price. Any other parsable value gets the
   * currency word appended to the original text, not to the parsed number. Any exception,
   * including one from a null mPrice, returns mPrice unchanged.
   */
  public String getFormattedPrice()
  {
    try
    {
      // Uses the default locale and reads only a leading number, so "12abc" parses as 12. longValue
      // truncates, so "0.5" counts as zero.
      long value = NumberFormat.getInstance().parse(mPrice).longValue();
      if (value == 0)
        return "تماس بگیرید";

      return mPrice + " تومان";
    } catch (Exception ex)
    {
      return mPrice;
    }
  }

  public void setYearName(String yearName)
  {
    mYearName = yearName;
  }

  public String getFormattedYearName()
  {
    return mYearName;
  }

  public void setColorConditionName(String colorConditionName)
  {
    if (!DisplayTools.isBlank(colorConditionName))
      mColorConditionName = colorConditionName;
  }

  public String getColorConditionName()
  {
    return mColorConditionName;
  }

  public void setBodyColorName(String bodyColorName)
  {
    if (!DisplayTools.isBlank(bodyColorName))
      mBodyColorName = bodyColorName;
  }

  public String getBodyColorName()
  {
    return mBodyColorName;
  }

  public void setInnerColorName(String innerColorName)
  {
    if (!DisplayTools.isBlank(innerColorName))
      mInnerColorName = innerColorName;
  }

  public String getInnerColorName()
  {
    return mInnerColorName;
  }

  public void setGearboxType(String gearboxType)
  {
    mGearboxType = gearboxType;
  }

  public String getGearboxType()
  {
    return mGearboxType;
  }

  public void setFuelType(String fuelType)
  {
    mFuelType = fuelType;
  }

  public String getFuelType()
  {
    return mFuelType;
  }

  public void setUsage(String usage)
  {
    mUsage = usage;
  }

  /**
   * The DisplayTools.toPlainNumber form is returned only when the whole string is an int. Non-numeric text and
   * values beyond int range, such as "3000000000", give "".
   */
  public String getUsage()
  {
    try
    {
      // The parsed int is discarded; the call only acts as a check that the whole string is an
      // int.
      Integer.parseInt(mUsage);
      return DisplayTools.toPlainNumber(mUsage);
    } catch (NumberFormatException e)
    {
      return "";
    }
  }

  /**
   * Built on getUsageKm, so non-int usage shows up inside the label as raw text, and "" gives the
   * label with nothing after it.
   */
  public String getFormattedUsage()
  {
    return String.format(Locale.ENGLISH, "کارکرد: %s", getUsageKm());
  }

  /**
   * The unit word is appended only when mUsage parses as an int, e.g. "120000" or "-5"; otherwise
   * the raw text comes back. Integer.parseInt(null) also throws NumberFormatException, so a null
   * usage returns null.
   */
  public String getUsageKm()
  {
    try
    {
      Integer.parseInt(mUsage);
      return String.format(Locale.ENGLISH, "%s کیلومتر", mUsage);
    } catch (NumberFormatException e)
    {
      return mUsage;
    }
  }

  public void setLevelDownloadStatus(SimpleItem.EDownloadStatus status)
  {
    mLevelDownloadStatus = status;
  }

  public SimpleItem.EDownloadStatus getLevelDownloadStatus()
  {
    return mLevelDownloadStatus;
  }
}
