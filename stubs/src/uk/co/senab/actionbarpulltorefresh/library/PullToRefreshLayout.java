/*
 * Stand-in for the actionbarpulltorefresh library (not served): the layout that holds the
 * pullable views. It keeps what it was set up with and its refreshing state; it draws no
 * pull indicator.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
    OnRefreshListener mListener;
    int[] mPullable;
    boolean mRefreshing;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public void setRefreshComplete() {
        mRefreshing = false;
    }
}
