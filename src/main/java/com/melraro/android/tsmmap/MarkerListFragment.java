/*
 * Shows the Parcelable objects passed in the fragment arguments under EXTRA_OBJECTS as a
 * filterable list and hands a tapped item to the hosting MapActivity. onCreate reads the objects,
 * onActivityCreated loads them into a FullFilterAdapter once the view exists, and getFilter
 * exposes that adapter's filter so the host can drive a search. The host must be a MapActivity and
 * the arguments must be set before creation.
 */
package com.melraro.android.tsmmap;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MarkerListFragment extends ListFragment implements Filterable {
	public static final String EXTRA_OBJECTS = "extra_objects";
	private ArrayList<Parcelable> mObjects;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mObjects = getArguments().getParcelableArrayList(EXTRA_OBJECTS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_overlay_list, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		FullFilterAdapter adapter = new FullFilterAdapter(
				(MapActivity) getActivity());
		// Copied into an array for the adapter's varargs addAll, available from API 11; older
		// versions add the items one by one.
		Parcelable[] nodes = new Parcelable[mObjects.size()];
		mObjects.toArray(nodes);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adapter.addAll(nodes);
		} else {
			for (int i = 0; i < nodes.length; i++) {
				adapter.add(nodes[i]);
			}
		}
		setListAdapter(adapter);
		// Goes through the override below, which writes into the layout's android.R.id.empty view,
		// so the inflated layout must contain one.
		setEmptyText(getString(R.string.no_camera_or_gps_point));
		getView().setBackgroundColor(Color.WHITE);
	}

	@Override
	public void setEmptyText(CharSequence text) {
		TextView tv = (TextView) getView().findViewById(android.R.id.empty);
		tv.setText(text);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		MapActivity activity = (MapActivity) getActivity();
		// getItemAtPosition reads the currently filtered list, so the position matches the row the
		// user saw.
		activity.onQueryOverlayResult((Parcelable) l
				.getItemAtPosition(position));
	}

	@Override
	public Filter getFilter() {
		// Only usable after onActivityCreated has set the adapter.
		ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
		return adapter.getFilter();
	}
}
