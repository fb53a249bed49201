/*
 * Adapter that renders TSNode items as rows, each showing the node name with an icon from
 * MCUApp.getDrawable. Only rows for InputVideo nodes show a replay control. After filter sets a
 * query, the first case-insensitive match in each name is highlighted in yellow, and the query is
 * also passed to the adapter's built-in filter.
 */
package com.melraro.android.mcu.fragment;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.client.InputVideo;
import com.melraro.client.TSNode;

public class ResListAdapter extends ArrayAdapter<TSNode> {

    /**
     * Public value written by setData, which then redraws the list.
     */
    public int time;
	private final View.OnClickListener mListener;
	private final BackgroundColorSpan mYellow;
	/**
	 * Last query given to filter; null or empty means no highlighting.
	 */
	private String mQueryKeyWords;

	public ResListAdapter(@NonNull Context context, View.OnClickListener listener) {
		super(context, R.layout.res_list_item);
		time = 0;
		mListener = listener;
		mYellow = new BackgroundColorSpan(Color.YELLOW);
	}

	public void setData(String label, String puid, String idx,int time) {
		this.time = time;
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.res_list_item, parent, false);
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		TSNode node = getItem(position);
		String text = node.getName();
		if(!TextUtils.isEmpty(mQueryKeyWords)) {
			// The match is found by lowercasing both strings. For example, query "cam" in "Front
			// Camera" starts at 6, so the span covers characters 6 to 9.
			int start = text.toLowerCase().indexOf(mQueryKeyWords.toLowerCase());
			if(start != -1) {
				SpannableString spannableString = new SpannableString(text);
				spannableString.setSpan(mYellow, start, start + mQueryKeyWords.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.setText(spannableString);
			} else {
				textView.setText(text);
			}
		} else {
			textView.setText(text);
		}
		text = textView.getText().toString();

        textView.setCompoundDrawablesWithIntrinsicBounds(MCUApp.getDrawable(getItem(position)), 0, 0, 0);
		View more = view.findViewById(R.id.camera_item_more);

        View replay = more.findViewById(R.id.camera_item_replay);
        // The replay view carries its node as a tag, so the single shared listener can tell which
        // node was tapped.
        replay.setTag(node);
        replay.setOnClickListener(mListener);

		// The "more" area, which holds the replay control, is shown only for video inputs.
		if (node instanceof InputVideo) {
			more.setVisibility(View.VISIBLE);
		} else {
			more.setVisibility(View.GONE);
		}
		return view;
	}

    public void filter(CharSequence query) {
        // The query is stored before filtering so rows drawn from the filtered results highlight
        // it; null clears the highlighting.
        mQueryKeyWords = query == null ? null : query.toString();
        getFilter().filter(query);
    }

}
