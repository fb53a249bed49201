/*
 * Holds the views of one grid cell: the thumbnail, the replay button and the camera name, looked
 * up once when the cell is created so binding does not search the layout again.
 */
package com.melraro.android.mcu.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melraro.android.mcu.R;

public class ResRecyclerGridViewHolder extends RecyclerView.ViewHolder {

    public ImageView thumbImg;
    public ImageView historyBtn;
    public TextView cameraName;

    public ResRecyclerGridViewHolder(View itemView) {
        super(itemView);
        thumbImg = (ImageView) itemView.findViewById(R.id.res_camera_back);
        historyBtn = (ImageView) itemView.findViewById(R.id.res_camera_replay);
        cameraName = (TextView) itemView.findViewById(R.id.res_camera_name);
    }
}
