/*
 * Shows a list of nodes as rows. Each row has the node's name, an icon picked for that node and,
 * for camera inputs (InputVideo), an extra area whose replay button reports clicks through the
 * shared listener. Search runs through an ArrayFilter that calls back into this adapter as its
 * provider. The matches replace the shown list and are passed on to an optional outer provider.
 * The last query is kept so getView can mark the first match in each name.
 */
package com.melraro.android.mcu.fragment;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.client.InputVideo;
import com.melraro.client.TSNode;

import java.util.ArrayList;

public class ResListAdapterNew extends BaseAdapter implements ArrayFilter.FilterProvider {
    private Context mContext;
    private final View.OnClickListener mListener;
    /**
     * One span object serves every row; each getView attaches it to that row's own new
     * SpannableString.
     */
    private final BackgroundColorSpan mYellow;
    private ArrayList<TSNode> nodeList;
    private ArrayFilter<TSNode> mFilter;
    private ArrayFilter.FilterProvider mProvider;
    /**
     * Set by filter before filtering starts, so rows drawn for the result are highlighted with
     * that query; null or empty turns highlighting off.
     */
    private String mQueryKeyWords;

    public ResListAdapterNew(Context context, View.OnClickListener listener, ArrayFilter.FilterProvider provider) {
        this.mListener = listener;
        this.mContext = context;
        this.mProvider = provider;
        mYellow = new BackgroundColorSpan(Color.YELLOW);
        nodeList = new ArrayList<>();
        mFilter = new ArrayFilter<>(this);
    }

    public void setData(ArrayList<TSNode> data) {
        // The adapter keeps its own copy of data, so later changes to the caller's list do not
        // reach it, and hands that same copy to the filter as the full set to search.
        this.nodeList = new ArrayList<>(data);
        mFilter.setObjects(nodeList);
        notifyDataSetChanged();
    }

    public void clearData() {
        nodeList.clear();
        mFilter.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return nodeList == null ? 0 : nodeList.size();
    }

    @Override
    public TSNode getItem(int position) {
        // Returns null only for a null or empty list; an out-of-range position on a non-empty list
        // throws from ArrayList.get.
        return nodeList != null && !nodeList.isEmpty() ? nodeList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.res_list_item, parent, false);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);

        TSNode node = getItem(position);

        String displayName = node.getName();
        SpannableString displayNameSpannable = new SpannableString(displayName);
        if (!TextUtils.isEmpty(mQueryKeyWords)) {
            // The match is case-insensitive and only the first occurrence is marked: name "Front
            // Gate" with query "gate" gives start 6 and a span over characters 6 to 10.
            int start = displayName.toLowerCase().indexOf(mQueryKeyWords.toLowerCase());
            if (start != -1) {
                displayNameSpannable.setSpan(mYellow, start, start + mQueryKeyWords.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(displayNameSpannable);

        String nameF = textView.getText().toString();
        textView.setCompoundDrawablesWithIntrinsicBounds(MCUApp.getDrawable(getItem(position)), 0, 0, 0);

        View more = view.findViewById(R.id.camera_item_more);
        View playBack = more.findViewById(R.id.camera_item_replay);

        View gasDataBtn = view.findViewById(R.id.show_gas_data);
        // Both buttons carry the node as their tag so the one shared listener can tell which row's
        // button was clicked.
        gasDataBtn.setTag(node);
        gasDataBtn.setOnClickListener(mListener);

        playBack.setTag(node);
        playBack.setOnClickListener(mListener);
        if (node instanceof InputVideo) {
            more.setVisibility(View.VISIBLE);
        } else {
            more.setVisibility(View.GONE);
        }

        gasDataBtn.setVisibility(View.GONE);
        return view;
    }

    public void filter(CharSequence query) {
        mQueryKeyWords = query == null ? null : query.toString();
        mFilter.filter(query);
    }

    @Override
    public void publishResult(CharSequence constraint, ArrayList objects) {
        if (objects == null) {
            return;
        }

        // A fresh copy, so the full list given to the filter in setData stops being the shown
        // list.
        this.nodeList = new ArrayList<>(objects);
        notifyDataSetChanged();
        if (mProvider != null) {
            mProvider.publishResult(constraint, objects);
        }
    }

}
