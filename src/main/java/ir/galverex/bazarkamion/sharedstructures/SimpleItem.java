/*
 * Acts as the base record for the shared structures, with an id given to the constructor, a title,
 * an image address and two status enums, one for download and one for animation. It implements
 * Serializable, so standard serialization of a subclass instance also needs every field it adds to
 * be serializable.
 */
package ir.galverex.bazarkamion.sharedstructures;

import java.io.Serializable;

public class SimpleItem implements Serializable
{

  /**
   * Title and image address start null, unlike the "" defaults in the subclasses.
   */
  private String mTitle;
  private EDownloadStatus mDownloadStatus;
  private String mId;
  private String mImageAddress;
  private EAnimStatus mAnimStatus = EAnimStatus.NONE;

  public SimpleItem(String id)
  {
    mId = id;
    // Both statuses start at NONE; mAnimStatus already has the same initialiser.
    mDownloadStatus = EDownloadStatus.NONE;
    mAnimStatus = EAnimStatus.NONE;
  }

  public void setId(String id)
  {
    mId = id;
  }

  public String getId()
  {
    return mId;
  }

  /**
   * Returns this so calls can chain; the return type is SimpleItem, so a chained call on a
   * subclass needs a cast to reach subclass methods.
   */
  public SimpleItem setTitle(String title)
  {
    mTitle = title;
    return this;
  }

  public String getTitle()
  {
    return mTitle;
  }

  public void setImageAddress(String imageAddress)
  {
    mImageAddress = imageAddress;
  }

  public String getImageAddress()
  {
    return mImageAddress;
  }

  public void setDownloadStatus(EDownloadStatus downloadStatus)
  {
    mDownloadStatus = downloadStatus;
  }

  public EDownloadStatus getDownloadStatus()
  {
    return mDownloadStatus;
  }

  public void setAnimStatus(EAnimStatus animStatus)
  {
    mAnimStatus = animStatus;
  }

  public EAnimStatus getAnimStatus()
  {
    return mAnimStatus;
  }

  public enum EDownloadStatus
  {
    NONE,
    DOWNLOADING,
    DOWNLOADED
  }

  public enum EAnimStatus
  {
    NONE,
    DONE
  }
}
