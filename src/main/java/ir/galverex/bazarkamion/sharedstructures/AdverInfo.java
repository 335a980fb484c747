/*
 * Holds one banner entry: a link, a level parsed from text and an optional TapsellNativeBannerAd.
 * getPositionsNeeded turns the level into a count of 6, 4, 2 or 1 positions.
 */
package ir.galverex.bazarkamion.sharedstructures;

import ir.tapsell.sdk.nativeads.TapsellNativeBannerAd;

public class AdverInfo extends SimpleItem
{

  public enum ELevelType
  {
    GOLD,
    SILVER,
    BRONZE,
    TAPSELL
  }

  private String mLink = "";
  /**
   * BRONZE applies until setLevel runs; the ad object stays null until set.
   */
  private ELevelType mLevel = ELevelType.BRONZE;
  private TapsellNativeBannerAd mTapsellNativeBannerAd = null;

  public AdverInfo(String id)
  {
    super(id);
  }

  public void setTapsellNativeBannerAd(TapsellNativeBannerAd tapsellNativeBannerAd)
  {
    mTapsellNativeBannerAd = tapsellNativeBannerAd;
  }

  public TapsellNativeBannerAd getTapsellNativeBannerAd()
  {
    return mTapsellNativeBannerAd;
  }

  public void setLink(String link)
  {
    mLink = link;
  }

  public String getLink()
  {
    return mLink;
  }

  /**
   * Lower-casing makes the match case-insensitive; both "tapsell" and "adad" map to TAPSELL, and
   * any other text, e.g. "Platinum", falls to BRONZE. A null level throws NullPointerException.
   */
  public void setLevel(String level)
  {
    switch (level.toLowerCase())
    {
      case "gold":
        mLevel = ELevelType.GOLD;
        break;
      case "silver":
        mLevel = ELevelType.SILVER;
        break;
      case "tapsell":
        mLevel = ELevelType.TAPSELL;
        break;
      case "adad":
        mLevel = ELevelType.TAPSELL;
        break;
      default:
        mLevel = ELevelType.BRONZE;
    }
  }

  public ELevelType getLevel()
  {
    return mLevel;
  }

  /**
   * TAPSELL reaches the default branch and so needs 1.
   */
  public int getPositionsNeeded()
  {
    switch (mLevel)
    {
      case GOLD:
        return 6;
      case SILVER:
        return 4;
      case BRONZE:
        return 2;
      default:
        return 1;
    }
  }
}
