/*
 * Filters a list of items by a case-insensitive substring match on each item's toString() and
 * hands the result to a FilterProvider. The first filtering pass copies the current list into a
 * snapshot, and every later pass filters that snapshot, so narrowing and widening the query both
 * work from the full set. performFiltering builds the result; publishResults then makes that
 * result the current list and gives the provider its own copy. mLock guards the snapshot, and
 * clear() drops it so the next pass snapshots the list anew.
 */
package com.melraro.android.mcu.fragment;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class ArrayFilter<T> extends Filter {
    private final Object mLock = new Object();
    private List<T> mObjects = new ArrayList<>();
    private ArrayList<T> mOriginalValues;

    private FilterProvider mProvider;

    public interface FilterProvider {
        /**
         * Receives the query and a fresh copy of the filtered list, so the receiver may keep or
         * change it without touching this filter's state.
         */
        void publishResult(CharSequence constraint, ArrayList values);
    }

    public ArrayFilter(FilterProvider provider) {
        mProvider = provider;
    }

    public void setObjects(List<T> list) {
        // Only the working list is replaced. Once a snapshot exists, filtering keeps using it, so
        // call clear() first when the new list should become the filter's base.
        mObjects = new ArrayList<>(list);
    }

    public void clear() {
        synchronized (mLock) {
            if (mObjects != null) {
                mObjects.clear();
            }

            if (mOriginalValues != null) {
                mOriginalValues.clear();
            }

            // A null snapshot makes the next performFiltering copy mObjects again.
            mOriginalValues = null;
        }
    }

    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
        FilterResults results = new FilterResults();
        // The first pass snapshots the full list. Later passes always filter from this snapshot,
        // not from the already filtered mObjects.
        // A pass keeps the snapshot it started with, even if clear() drops it meanwhile.
        ArrayList<T> original;
        synchronized (mLock) {
            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<>(mObjects);
            }
            original = mOriginalValues;
        }

        // A null or empty query returns a copy of the whole snapshot, which undoes any earlier
        // narrowing.
        if (prefix == null || prefix.length() == 0) {
            ArrayList<T> list;
            synchronized (mLock) {
                list = new ArrayList<>(original);
            }
            results.values = list;
            results.count = list.size();
        } else {
            // Lowercasing the query and each item text makes the match case-insensitive, using the
            // default locale.
            String prefixString = prefix.toString().toLowerCase();

            ArrayList<T> values;
            synchronized (mLock) {
                values = new ArrayList<>(original);
            }

            final int count = values.size();
            final ArrayList<T> newValues = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                final T value = values.get(i);
                // Each element's toString() is the matched text, so a null element would throw
                // here. For example, the query "Cam" keeps "Front camera" because "front camera"
                // contains "cam".
                final String valueText = value.toString().toLowerCase();

                // First match against the whole, non-splitted value
                if (valueText.contains(prefixString)) {
                    newValues.add(value);
                } else {
                    final String[] words = valueText.split(" ");
                    for (String word : words) {
                        if (word.contains(prefixString)) {
                            newValues.add(value);
                            break;
                        }
                    }
                }
            }

            results.values = newValues;
            results.count = newValues.size();
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The filtered list becomes the working list, but the snapshot is kept, so the next query
        // still starts from every item.
        mObjects = (List) results.values;

        if (mProvider != null) {
            mProvider.publishResult(constraint, new ArrayList<>(mObjects));
        }
    }
}
