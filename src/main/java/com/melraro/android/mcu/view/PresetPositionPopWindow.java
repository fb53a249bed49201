/*
 * Shows a bottom-anchored popup over an MCULiveVideoActivity with a grid of 255 numbered preset
 * buttons. A tap reports the 1-based preset number through
 * OnPtzPositionListener.onMovePTZ2Position, and a long press reports it through onSetPTZPosition.
 * Each tap also sends PTZ_DISABLE to ptzHandler. The handler clears the shared bPtzEnabled flag,
 * redraws the grid with every button disabled, and queues PTZ_ENABLE to restore them one second
 * later. The popup's height is copied from the activity's bottom panel container when the popup is
 * built.
 */
package com.melraro.android.mcu.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.melraro.android.mcu.R;

import java.util.ArrayList;
import java.util.List;

public class PresetPositionPopWindow extends PopupWindow {

    private static final String TAG = "PresetPositionPopWindow";
    private View conentView;
    private GridView gridView;
    private MCULiveVideoActivity activity;
    private PresetAdapter adapter;
    /**
     * May stay null; a tap then still starts the one-second lockout, but no preset command is
     * reported.
     */
    private OnPtzPositionListener onPtzPositionListener;
    /**
     * Shared between ptzHandler, its only writer, and the adapter, which reads it on every bind to
     * enable and colour each button.
     */
    private boolean bPtzEnabled = true;

    public void setOnPtzPositionListener(OnPtzPositionListener onPtzPositionListener) {
        this.onPtzPositionListener = onPtzPositionListener;
    }

    // 预置位置和清除预置位送命令的时间间隔
    private static final int PTZ_ENABLE = 22;
    private static final int PTZ_DISABLE = 23;
    /**
     * The no-argument Handler runs handleMessage on the Looper of the thread that builds this
     * popup. Example: a tap at t=0 disables the grid, and the delayed PTZ_ENABLE re-enables it at
     * about t=1000 ms.
     */
    Handler ptzHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case PTZ_ENABLE:
                    bPtzEnabled = true;
                    adapter.notifyDataSetChanged();
                    break;
                case PTZ_DISABLE:
                    bPtzEnabled = false;
                    adapter.notifyDataSetChanged();
                    //  1秒钟后再可点
                    sendEmptyMessageDelayed(PTZ_ENABLE, 1000);
                    break;
                default:
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Button labels "1" to "255"; the entry at list index i is preset number i + 1.
     */
    private List<String> data = new ArrayList<>();

    /**
     * 外部点击Item时的回调
     */
    public interface OnPtzPositionListener {
        /**
         * Receives the 1-based preset number, position + 1 of the long-pressed cell.
         */
        void onSetPTZPosition(int presetPosIndex);
        /**
         * Receives the 1-based preset number of the tapped cell, just before the grid is locked.
         */
        void onMovePTZ2Position(int presetPosIndex);
    }

    public PresetPositionPopWindow(Activity context) {

        // The cast throws ClassCastException for any other Activity; the field must be set before
        // getPopHeight below reads it.
        this.activity = (MCULiveVideoActivity) context;

        LayoutInflater mLayoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        conentView = mLayoutInflater.inflate(R.layout.preset_pos_popup,null);
        this.setContentView(conentView);

        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(getPopHeight());

        this.setFocusable(true);
        // Fully transparent background, so only the inflated layout shows; with focusable and
        // outside-touchable set, a touch outside the popup dismisses it.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);
        this.setOutsideTouchable(true);
        this.update();
        this.setAnimationStyle(R.style.PopupAnimation);

        initView();
    }

    private void initView() {

        gridView = (GridView) conentView.findViewById(R.id.grid_view);
        data.clear();
        for (int i = 1; i <= 255; i++){
            data.add("" + i);
        }
        adapter = new PresetAdapter();
        gridView.setAdapter(adapter);
    }

    /**
     * Toggles: shows the popup at the bottom centre of live_video_root with no offset, or
     * dismisses it if already visible.
     */
    public void showPopupWindow() {
        if (!this.isShowing()) {
            this.showAtLocation((View) activity.findViewById(R.id.live_video_root),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } else {
            dismiss();
        }
    }

    /**
     * @return 得到Pop的高度
     */
    private int getPopHeight() {
        ViewGroup linearLayout =
                (ViewGroup) activity.findViewById(R.id.live_video_bottom_panel_container);
        //noinspection UnnecessaryLocalVariable
        int height = linearLayout.getMeasuredHeight();
        return  height;

    }

    /**
     * Grid      适配器
     */
    private class PresetAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;
            ViewHolder viewHolder;
            // Recycled rows reuse their ViewHolder from the view tag instead of inflating and
            // looking up the button again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(activity).inflate(R.layout.preset_item, null);
                viewHolder.presetBtn = (Button) view.findViewById(R.id.item_preset_btn);
                view.setTag(viewHolder);
            }
            else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.presetBtn.setText(data.get(position));

            // Enabled state and text colour follow bPtzEnabled, which is why each handler message
            // calls notifyDataSetChanged.
            viewHolder.presetBtn.setEnabled(bPtzEnabled);
            if (bPtzEnabled) {
                viewHolder.presetBtn.setTextColor(activity.getResources().getColor(R.color.holo_blue_light));
            } else {
                viewHolder.presetBtn.setTextColor(activity.getResources().getColor(R.color.disabled_text));
            }

            // Listeners are reset on every bind so a recycled button reports its current position,
            // not the one it was first bound to.
            viewHolder.presetBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onPtzPositionListener != null) {
                        onPtzPositionListener.onSetPTZPosition(position + 1);
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire and the grid is not locked.
                    return true;
                }
            });

            viewHolder.presetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPtzPositionListener != null) {
                        onPtzPositionListener.onMovePTZ2Position(position + 1);
                    }
                    // Starts the lockout through ptzHandler, which disables the grid and schedules
                    // its re-enable.
                    Message message = Message.obtain();
                    message.what = PTZ_DISABLE;
                    ptzHandler.sendMessage(message);
                }
            });

            return view;
        }
    }

    private static class ViewHolder {
        Button presetBtn;
    }
}
