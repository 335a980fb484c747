/*
 * Holds one car-show record on top of SimpleItem: moderator and owner names, address, contacts,
 * info text, city and an ads count. Text fields start as "" and the count starts at 0, and every
 * setter stores its input with no checks, so null can replace "".
 */
package ir.galverex.bazarkamion.sharedstructures;

public class CarShowInfo extends SimpleItem
{
  private String mModeratorName = "";
  private String mOwnerName = "";
  private String mAddress = "";
  /**
   * Held as one string; nothing here splits or groups it, unlike AdDetail.getFormattedContact.
   */
  private String mContacts = "";
  private String mInfo = "";
  private String mCity = "";
  private int mAdsCount = 0;

  public CarShowInfo(String id)
  {
    super(id);
  }

  public void setModeratorName(String moderatorName)
  {
    mModeratorName = moderatorName;
  }

  public String getModeratorName()
  {
    return mModeratorName;
  }

  public void setOwnerName(String ownerName)
  {
    mOwnerName = ownerName;
  }

  public String getOwnerName()
  {
    return mOwnerName;
  }

  public void setAddress(String address)
  {
    mAddress = address;
  }

  public String getAddress()
  {
    return mAddress;
  }

  public void setContacts(String contacts)
  {
    mContacts = contacts;
  }

  public String getContacts()
  {
    return mContacts;
  }

  public void setInfo(String info)
  {
    mInfo = info;
  }

  public String getInfo()
  {
    return mInfo;
  }

  public void setCity(String city)
  {
    mCity = city;
  }

  public String getCity()
  {
    return mCity;
  }

  public void setAdsCount(int count)
  {
    mAdsCount = count;
  }

  public int getAdsCount()
  {
    return mAdsCount;
  }
}
