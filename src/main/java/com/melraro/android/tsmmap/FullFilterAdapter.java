/*
 * Backs a filterable list of Parcelable items shown as text rows, keeping the full list in
 * mOriginalValues beside the adapter's own displayed list. add, addAll, clear and sort first
 * update the full list under mLock and then pass through to ArrayAdapter, so both lists stay in
 * step. ArrayFilter copies the full list under the lock and keeps the items whose lowercased
 * toString matches the query. publishResults then replaces the displayed list with those items,
 * and getView highlights the first case-insensitive occurrence of the last query in yellow.
 */
package com.melraro.android.tsmmap;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FullFilterAdapter extends ArrayAdapter<Parcelable> {
	private MapActivity mActivity;
	private int mHorizontal;
	private int mVertical;
	/**
	 * Guards mOriginalValues, which the filter reads on its background thread while the mutators
	 * below change it on the caller's thread.
	 */
	private Object mLock = new Object();
	private ArrayFilter mFilter;
	/**
	 * Written by performFiltering and read by getView to place the highlight; null or empty means
	 * no highlight.
	 */
	private String mQueryKeyWords;
	/**
	 * The unfiltered items; after a filter runs, the displayed list holds a subset of these.
	 */
	public ArrayList<Parcelable> mOriginalValues;
	private BackgroundColorSpan mTransparent;

	private class ArrayFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {

			// Stored before filtering so that rows drawn after the results are published highlight
			// the newest query.
			mQueryKeyWords = prefix == null ? null : prefix.toString();

			FilterResults results = new FilterResults();

			if (prefix == null || prefix.length() == 0) {
				ArrayList<Parcelable> list;
				synchronized (mLock) {
					list = new ArrayList<Parcelable>(mOriginalValues);
				}

				results.values = list;
				results.count = list.size();
			} else {
				String prefixString = prefix.toString().toLowerCase();

				ArrayList<Parcelable> values;
				synchronized (mLock) {
					// Iterating a copy made under the lock means add or clear on another thread
					// cannot change the list mid-loop.
					values = new ArrayList<Parcelable>(mOriginalValues);
				}

				final int count = values.size();

				final ArrayList<Parcelable> newValues = new ArrayList<Parcelable>();

				for (int i = 0; i < count; i++) {
					final Parcelable value = values.get(i);

					final String valueText = value.toString().toLowerCase();

					// First match against the whole, non-splitted value
					if (valueText.contains(prefixString)) {
						newValues.add(value);
					} else {
						final String[] words = valueText.split(" ");
						final int wordCount = words.length;

						// Start at index 0, in case valueText starts with
						// space(s)
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(prefixString)) {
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
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			setNotifyOnChange(false);
			// ArrayAdapter's clear is called directly so the override does not wipe
			// mOriginalValues, and notifications stay off so the clear and refill produce one
			// notification below.
			FullFilterAdapter.super.clear();
			setNotifyOnChange(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Passing a List resolves to ArrayAdapter's addAll(Collection), not the varargs
				// override, so mOriginalValues is not filled a second time; that overload exists
				// only from API 11, hence the per-item super.add fallback.
				FullFilterAdapter.this.addAll((List<Parcelable>) results.values);
			} else {
				for (int i = 0; i < results.count; i++) {
					ArrayList<Parcelable> datas = (ArrayList<Parcelable>) results.values;
					FullFilterAdapter.super.add(datas.get(i));
				}
			}
			// An empty result invalidates the data set instead, letting the list show its empty
			// view.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}

	private final BackgroundColorSpan mYellow = new BackgroundColorSpan(
			Color.YELLOW);

	public FullFilterAdapter(MapActivity activity) {
		super(activity, android.R.layout.simple_list_item_1);
		mOriginalValues = new ArrayList<Parcelable>();
		mTransparent = new BackgroundColorSpan(0);
		mActivity = activity;
		// 30dp converted to pixels and rounded, e.g. density 2.0 gives 60.5, truncated to 60.
		mHorizontal = (int) (30 * activity.getResources().getDisplayMetrics().density + 0.5);
		mVertical = activity.getResources().getDimensionPixelOffset(
				R.dimen.activity_vertical_margin);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A styled TextView is built only when no recycled view is offered; a recycled one is
		// reused as it is.
		if (v == null) {
			TextView text = new TextView(mActivity);
			text.setPadding(mHorizontal, mVertical, mHorizontal, mVertical);
			text.setTextAppearance(mActivity,
					android.R.style.TextAppearance_Medium);
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			text.setGravity(Gravity.CENTER_VERTICAL);
			v = text;
		}
		final TextView text = (TextView) v;
		Parcelable node = getItem(position);
		String original = String.valueOf(node);
		SpannableString str = new SpannableString(original);
		if (!TextUtils.isEmpty(mQueryKeyWords)) {
			// Example: row "North Gate" with query "gate" gives start 6, so the span covers
			// characters 6 to 10, "Gate"; only the first occurrence is marked.
			int start = original.toLowerCase().indexOf(
					mQueryKeyWords.toLowerCase());
			if (start != -1) {
				str.setSpan(mYellow, start, start + mQueryKeyWords.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		text.setText(str);

		return v;
	}

	@Override
	public Filter getFilter() {
		// Created once and reused, so every caller drives the same filter.
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	@Override
	public void sort(Comparator<? super Parcelable> comparator) {
		synchronized (mLock) {
			// The full list is sorted too, so later filter results come back in the same order as
			// the displayed list.
			Collections.sort(mOriginalValues, comparator);
		}
		super.sort(comparator);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void addAll(Parcelable... items) {
		synchronized (mLock) {
			Collections.addAll(mOriginalValues, items);
		}
		super.addAll(items);
	}

	@Override
	public void add(Parcelable object) {
		synchronized (mLock) {
			// The full list is updated first so a filter run afterwards includes the new item.
			mOriginalValues.add(object);
		}
		super.add(object);
	}

	@Override
	public void clear() {
		synchronized (mLock) {
			mOriginalValues.clear();
		}
		super.clear();
	}

}
