/*
 * Stand-in for the actionbarpulltorefresh library (not served): the layout that holds the
 * pullable views. It keeps the refreshing state; a pull is its startRefresh().
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    OnRefreshListener mListener;
    int[] mPullable;
    private boolean mRefreshing;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    /** A pull on one of the pullable views. */
    public void startRefresh() {
        mRefreshing = true;
        if (mListener != null) {
            mListener.onRefreshStarted(mPullable != null && mPullable.length > 0 ? findViewById(mPullable[0]) : this);
        }
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void setRefreshComplete() {
        mRefreshing = false;
    }
}
