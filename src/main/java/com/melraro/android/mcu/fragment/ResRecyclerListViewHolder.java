/*
 * Holds the name text and replay button of one list row, found once at creation; the adapter also
 * puts the node's icon on the name view as a left drawable.
 */
package com.melraro.android.mcu.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.mcu.R;

public class ResRecyclerListViewHolder extends RecyclerView.ViewHolder {

    public TextView name;
    public ImageView playback;

    public ResRecyclerListViewHolder(View itemView) {
        super(itemView);
        name = (TextView) itemView.findViewById(android.R.id.text1);
        playback = (ImageView) itemView.findViewById(R.id.camera_item_replay);
    }
}
