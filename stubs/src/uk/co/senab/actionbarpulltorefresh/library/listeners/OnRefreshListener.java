/*
 * Stand-in for the actionbarpulltorefresh library (not served): the listener of a pull.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
