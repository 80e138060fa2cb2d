package com.selrovik.foodcare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * ListView that asks its listener for more items when the user scrolls to within a given number of
 * items of the end, and shows a progress footer while more are loading.
 */
public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnMoreListener {
        void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos);
    }

    OnMoreListener mOnMoreListener;
    /**
     * Asks for more when at most this many items lie below the last visible one.
     */
    int mItemsLeftToLoadMore;
    /**
     * True from a request for more until hideLoadingMore; no further request is made meanwhile.
     */
    boolean mLoadingMore = false;
    ProgressBar mProgressMore;

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The bar sits in a wrap-content frame, so the footer takes no height while it is gone.
        FrameLayout footer = new FrameLayout(context);
        mProgressMore = new ProgressBar(context);
        mProgressMore.setIndeterminate(true);
        mProgressMore.setVisibility(GONE);
        footer.addView(mProgressMore, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        addFooterView(footer, null, false);

        setOnScrollListener(this);
    }

    public void setOnLoadMoreListener(OnMoreListener listener, int itemsLeftToLoadMore) {
        mOnMoreListener = listener;
        mItemsLeftToLoadMore = itemsLeftToLoadMore;
    }

    public void removeOnLoadMoreListener() {
        mOnMoreListener = null;
    }

    public void setLoadingMore(boolean loadingMore) {
        mLoadingMore = loadingMore;
    }

    public void showLoadingMore() {
        mProgressMore.setVisibility(VISIBLE);
    }

    /**
     * Ends the current load: the footer is hidden and the next scroll near the end may ask again.
     */
    public void hideLoadingMore() {
        mProgressMore.setVisibility(GONE);
        mLoadingMore = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnMoreListener == null || mLoadingMore || getAdapter() == null) {
            return;
        }
        int numberOfItems = getAdapter().getCount() - getFooterViewsCount() - getHeaderViewsCount();
        if (numberOfItems == 0) {
            return;
        }
        if (totalItemCount - (firstVisibleItem + visibleItemCount) <= mItemsLeftToLoadMore) {
            mLoadingMore = true;
            showLoadingMore();
            mOnMoreListener.onMoreAsked(numberOfItems, mItemsLeftToLoadMore, firstVisibleItem);
        }
    }
}
