package com.melraro.android.mcu.fragment;

import android.database.Cursor;
import android.widget.Filter;

/**
 * A Filter whose results are the cursor of a query: the query runs on the filter's thread, the
 * cursor is handed on on the main thread.
 */
public class CursorFilter extends Filter {
    public interface FilterQueryProvider {
        Cursor runQuery(CharSequence constraint);

        void publishResult(CharSequence constraint, Cursor cursor);
    }

    private final FilterQueryProvider mProvider;

    public CursorFilter(FilterQueryProvider provider) {
        mProvider = provider;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = mProvider.runQuery(constraint);
        FilterResults results = new FilterResults();
        results.values = cursor;
        results.count = cursor == null ? 0 : cursor.getCount();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        mProvider.publishResult(constraint, (Cursor) results.values);
    }
}
