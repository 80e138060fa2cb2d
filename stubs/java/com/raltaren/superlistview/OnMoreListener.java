// Stand-in for the OnMoreListener of the com.raltaren.superlistview library, which is not served
// here: only the callback this app implements.
package com.raltaren.superlistview;

public interface OnMoreListener {

    /**
     * Called once when the user has scrolled near the end of the list and no load is pending.
     *
     * @param overallItemsCount      items in the adapter
     * @param itemsBeforeMore        the threshold given to setupMoreListener
     * @param maxLastVisiblePosition position of the last visible row
     */
    void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition);
}
