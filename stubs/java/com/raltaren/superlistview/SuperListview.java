// Stand-in for the SuperListview of the com.raltaren.superlistview library, which is not served
// here: only the members this app calls. A list with a centred progress view shown until data
// arrives and a small progress view at the bottom shown while more rows are loading.
package com.raltaren.superlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

public class SuperListview extends FrameLayout {

    private ListView mList;
    private ProgressBar mProgress;
    private ProgressBar mMoreProgress;

    private ListAdapter mAdapter;
    private OnMoreListener mOnMoreListener;
    /**
     * More is asked for when at most this many rows are left below the last visible one.
     */
    private int mItemsLeftToLoadMore;
    private boolean mLoadingMore;

    private int mLastVisiblePosition;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // New data: the progress views go away and more may be asked for again.
            hideProgress();
            hideMoreProgress();
        }
    };

    /**
     * Posted from the scroll callback, so the listener never runs inside a layout pass.
     */
    private final Runnable mAskMore = new Runnable() {
        @Override
        public void run() {
            if (mOnMoreListener == null || mLoadingMore || mAdapter == null) {
                return;
            }
            setLoadingMore(true);
            mOnMoreListener.onMoreAsked(mAdapter.getCount(), mItemsLeftToLoadMore, mLastVisiblePosition);
        }
    };

    public SuperListview(Context context) {
        super(context);
        initView();
    }

    public SuperListview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SuperListview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        Context context = getContext();

        mList = new ListView(context);
        mList.setVisibility(View.INVISIBLE);
        addView(mList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Drawn over the foot of the list. The progress views are only made visible or invisible,
        // never gone, so they ask for no layout of the list while the app changes its rows off the
        // UI thread.
        mMoreProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mMoreProgress.setVisibility(View.INVISIBLE);
        int margin = Math.round(8 * getResources().getDisplayMetrics().density);
        LayoutParams moreParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        moreParams.setMargins(0, margin, 0, margin);
        addView(mMoreProgress, moreParams);

        mProgress = new ProgressBar(context);
        addView(mProgress, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int rowsLeft = totalItemCount - (firstVisibleItem + visibleItemCount);
                if (mOnMoreListener != null && !mLoadingMore && mAdapter != null
                        && rowsLeft <= mItemsLeftToLoadMore) {
                    mLastVisiblePosition = firstVisibleItem + visibleItemCount - 1;
                    removeCallbacks(mAskMore);
                    post(mAskMore);
                }
            }
        });
    }

    /**
     * Shows the adapter's rows and hides the centred progress view. Later changes of the
     * adapter's data hide both progress views and allow asking for more again.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mList.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        hideProgress();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mList.setOnItemClickListener(listener);
    }

    /**
     * Shows the centred progress view in place of the list.
     */
    public void showProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mList.setVisibility(View.INVISIBLE);
    }

    public void hideProgress() {
        mProgress.setVisibility(View.INVISIBLE);
        mList.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the listener; null stops asking for more.
     */
    public void setOnMoreListener(OnMoreListener listener) {
        mOnMoreListener = listener;
    }

    /**
     * Sets the listener, asked for more once at most itemsLeftToLoadMore rows are left below the
     * last visible one.
     */
    public void setupMoreListener(OnMoreListener listener, int itemsLeftToLoadMore) {
        mItemsLeftToLoadMore = itemsLeftToLoadMore;
        mOnMoreListener = listener;
    }

    public void removeMoreListener() {
        mOnMoreListener = null;
    }

    /**
     * Marks a load of more rows as pending (the bottom progress view shows) or done.
     */
    public void setLoadingMore(boolean loadingMore) {
        mLoadingMore = loadingMore;
        mMoreProgress.setVisibility(loadingMore ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean isLoadingMore() {
        return mLoadingMore;
    }

    /**
     * Ends the pending load: the bottom progress view goes and more may be asked for again.
     */
    public void hideMoreProgress() {
        setLoadingMore(false);
    }
}
