/*
 * Drives a camera's pan, tilt, zoom and focus by sending command strings through MCHelper.turnPTZ
 * to the channel and resource that setChannel supplies. Pressing a zoom or focus button sends a
 * start command and changes the matching label; releasing or cancelling the touch sends the
 * matching stop command and restores the label. A direction reported by the PTZCtrlView starts a
 * turn, and the end of that touch stops it. Until setChannel has supplied a non-null channel and
 * resource, every control does nothing, labels included.
 */
package com.melraro.android.mcu.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.android.mcu.activity.MCULiveVideoActivity;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.view.PTZCtrlView;
import com.melraro.android.mcu.view.StrokeTextView;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;

public class BasePTZCtrlPaneFragment extends Fragment implements PTZCtrlView.OnDirectionChangedListener, PTZCtrlView.OnTouchEndListener {

    /**
     * Set only by setChannel. Each handler checks this and mResInfo for null before it sends
     * anything.
     */
    protected TSChannel mChannel;
    /**
     * Supplies the puid and index that every turnPTZ call uses to address one camera resource.
     */
    protected MCHelper.ResInfo mResInfo;
    private PTZCtrlView ptzCtrlView;
    private ImageButton imageButtonZoomIn;
    private ImageButton imageButtonZoomOut;
    private ImageButton imageButtonFoucsFar;
    private ImageButton imageButtonFoucsNear;
    private StrokeTextView textViewZoom, textViewFoucs;
    protected View view;

    public BasePTZCtrlPaneFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageButtonZoomIn = (ImageButton) view.findViewById(R.id.zoom_in);
        imageButtonZoomOut = (ImageButton) view.findViewById(R.id.zoom_out);
        imageButtonFoucsFar = (ImageButton) view.findViewById(R.id.foucs_far);
        imageButtonFoucsNear = (ImageButton) view.findViewById(R.id.focus_near);
        textViewZoom = (StrokeTextView) view.findViewById(R.id.zoom_type);
        textViewFoucs = (StrokeTextView) view.findViewById(R.id.foucs_type);
        ptzCtrlView = (PTZCtrlView) view.findViewById(R.id.pcv_ctrl);
        // This fragment takes both pad callbacks. Direction changes start a turn, and touch end
        // stops it.
        ptzCtrlView.setDirectionChangedListener(this);
        ptzCtrlView.setTouchEndListener(this);

        // Zoom out: press sends ZoomOutPicture and shows the move_far label. Release or cancel
        // sends StopPictureZoom and restores the zoom label.
        imageButtonZoomOut.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mChannel != null && mResInfo != null) {
                        textViewZoom.setTextContent(getString(R.string.move_far));
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_ZoomOutPicture");
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mChannel != null && mResInfo != null) {
                        textViewZoom.setTextContent(getString(R.string.zoom));
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopPictureZoom");
                    }

                }
                // Returning false does not consume the event, so the button's own touch handling
                // runs as well.
                return false;
            }
        });
        // Zoom in works like zoom out but sends ZoomInPicture and shows move_nearly. Both zoom
        // buttons share the same StopPictureZoom command on release.
        imageButtonZoomIn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mChannel != null && mResInfo != null) {
                        textViewZoom.setTextContent(getString(R.string.move_nearly));
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_ZoomInPicture");
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mChannel != null && mResInfo != null) {
                        textViewZoom.setTextContent(getString(R.string.zoom));
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopPictureZoom");
                    }

                }
                return false;
            }
        });
        // Focus far: press sends MakeFocusFar and shows focus_far. Release or cancel sends
        // StopFocusMove and restores the focus label.
        imageButtonFoucsFar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mChannel != null && mResInfo != null) {
                        textViewFoucs.setTextContent(getString(R.string.focus_far));
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_MakeFocusFar");
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mChannel != null && mResInfo != null) {
                        textViewFoucs.setTextContent(getString(R.string.foucs));
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopFocusMove");
                    }

                }
                return false;
            }
        });
        // Focus near sends MakeFocusNear on press. It shares StopFocusMove and the focus label
        // reset with the focus-far button.
        imageButtonFoucsNear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mChannel != null && mResInfo != null) {
                        textViewFoucs.setTextContent(getString(R.string.focus_nearly));
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_MakeFocusNear");
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (mChannel != null && mResInfo != null) {
                        textViewFoucs.setTextContent(getString(R.string.foucs));
                        MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopFocusMove");
                    }

                }
                return false;
            }
        });
    }

    /**
     * Stores the target for every later command and must run before any control has an effect. The
     * activity argument is not stored.
     */
    public void setChannel(TSChannel channel, MCHelper.ResInfo resInfo, MCULiveVideoActivity mcuLiveActivity) {
        this.mChannel = channel;
        this.mResInfo = resInfo;
    }

    @Override
    public void onDirectionChanged(PTZCtrlView.OnDirectionChangedListener.Direction direction) {
        // Maps each of the four pad directions to its start-turn command. The camera keeps turning
        // until onTouchEnd sends the stop.
        String cmd = null;
        if (PTZCtrlView.OnDirectionChangedListener.Direction.UP == direction) {
            cmd = "C_PTZ_StartTurnUp";
        } else if (PTZCtrlView.OnDirectionChangedListener.Direction.DOWN == direction) {
            cmd = "C_PTZ_StartTurnDown";
        } else if (PTZCtrlView.OnDirectionChangedListener.Direction.LEFT == direction) {
            cmd = "C_PTZ_StartTurnLeft";
        } else if (PTZCtrlView.OnDirectionChangedListener.Direction.RIGHT == direction) {
            cmd = "C_PTZ_StartTurnRight";
        }

        if (mChannel != null && mResInfo != null) {
            MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), cmd);
        }
    }

    @Override
    public void onTouchEnd() {
        if (mChannel != null && mResInfo != null) {
            // One StopTurn command ends a turn in any direction.
            MCHelper.turnPTZ(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), "C_PTZ_StopTurn");
        }
    }
}
