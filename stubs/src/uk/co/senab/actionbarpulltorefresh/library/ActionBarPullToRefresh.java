/*
 * Stand-in for the actionbarpulltorefresh library (not served): sets a PullToRefreshLayout up
 * around the children of a view group.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private ViewGroup mGroup;
        private int[] mPullable;
        private OnRefreshListener mListener;

        public SetupWizard insertLayoutInto(ViewGroup group) {
            mGroup = group;
            return this;
        }

        public SetupWizard theseChildrenArePullable(int... ids) {
            mPullable = ids;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        /** Moves the group's children into the layout and puts the layout into the group. */
        public void setup(PullToRefreshLayout layout) {
            layout.mPullable = mPullable;
            layout.mListener = mListener;
            if (mGroup != null) {
                while (mGroup.getChildCount() > 0) {
                    View child = mGroup.getChildAt(0);
                    mGroup.removeViewAt(0);
                    layout.addView(child);
                }
                mGroup.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }
}
