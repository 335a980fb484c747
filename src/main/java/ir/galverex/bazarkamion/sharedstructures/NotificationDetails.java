/*
 * Holds one notification's date, subtitle, body and read flag on top of SimpleItem's id and title;
 * text starts as "" and the flag stays false until setRead(true).
 */
package ir.galverex.bazarkamion.sharedstructures;

public class NotificationDetails extends SimpleItem
{
  private String mDate = "";
  private String mSubtitle = "";
  private String mBody = "";
  private boolean mIsRead = false;

  public NotificationDetails(String id)
  {
    super(id);
  }

  public void setRead(boolean read)
  {
    mIsRead = read;
  }

  public boolean isRead()
  {
    return mIsRead;
  }

  public void setDate(String date)
  {
    mDate = date;
  }

  public String getDate()
  {
    return mDate;
  }

  public void setSubtitle(String subtitle)
  {
    mSubtitle = subtitle;
  }

  public String getSubtitle()
  {
    return mSubtitle;
  }

  public void setBody(String body)
  {
    mBody = body;
  }

  public String getBody()
  {
    return mBody;
  }
}
