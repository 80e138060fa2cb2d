/*
 * Lays out every adapter row at once in a vertical LinearLayout, with an optional divider image
 * after each row. Rows are built only in setAdapter and nothing listens for adapter changes, so
 * new data needs another setAdapter call. Row clicks reach the item listener with a null parent
 * and the position used as the id.
 */
package com.selrovik.foodcare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrovik.foodcare.R;

public class CustomListView extends LinearLayout {
    /**
     * Divider height used when itemDivider is set but itemDividerHeight is not, which gives a
     * zero-height divider.
     */
    int DEFAULT_HEIGHT = 0;
    int mDividerHeight;
    int mDividerId;
    boolean hasDivider = false;
    BaseAdapter mBaseAdapter;
    AdapterView.OnItemClickListener mOnItemClickListener;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomListView, 0, 0);
        // The divider height is read only when a divider drawable is set.
        mDividerId = a.getResourceId(R.styleable.CustomListView_itemDivider, 0);
        if (mDividerId != 0) {
            mDividerHeight = a.getDimensionPixelSize(R.styleable.CustomListView_itemDividerHeight, DEFAULT_HEIGHT);
            hasDivider = true;
        }
        a.recycle();
    }

    public void setAdapter(BaseAdapter baseAdapter) {
        // Old rows and dividers are removed only when an adapter was already set, so the first
        // call keeps any existing children.
        if (mBaseAdapter != null) {
            mBaseAdapter = null;
            this.removeAllViews();
        }
        mBaseAdapter = baseAdapter;
        createViews();
    }

    public BaseAdapter getAdapter() {
        return mBaseAdapter;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    ImageView generateDivider() {
        ImageView divider = new ImageView(getContext());
        divider.setImageResource(mDividerId);
        return divider;
    }

    void createViews() {
        for (int i = 0; i < mBaseAdapter.getCount(); i++) {

            final int position = i;

            View view = mBaseAdapter.getView(i, null, CustomListView.this);

            // A null row is skipped with no divider, which shifts the child indexes of later rows.
            if (view != null) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(null, v, position, position);
                        }
                    }
                });
                addView(view);

                // Each row is followed by its own divider, the last row included, so with dividers
                // three rows give six children and row n is child 2n.
                if (hasDivider) {
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mDividerHeight);
                    addView(generateDivider(), params);
                }
                invalidate();
            }
        }
    }

}
