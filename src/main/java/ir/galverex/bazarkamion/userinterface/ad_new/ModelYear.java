/*
 * Holds a year range on top of a SimpleItem id; the range starts at 2000 to 2010, and the setters
 * store any value without comparing the two ends.
 */
package ir.galverex.bazarkamion.userinterface.ad_new;

import ir.galverex.bazarkamion.sharedstructures.SimpleItem;

public class ModelYear extends SimpleItem {

    public int mFrom = 2000, mTo = 2010;

    public ModelYear(String id) {
        super(id);
    }

    public void setFrom(int from) {
        mFrom = from;
    }

    public int getFrom() {
        return mFrom;
    }

    public void setTo(int to) {
        mTo = to;
    }

    public int getTo() {
        return mTo;
    }
}
