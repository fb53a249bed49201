/*
 * Provides a joystick-style pan/tilt pad: a knob ImageView inside a panel that the user drags,
 * reporting up, down, left or right. A press on the knob sets mIntercapt and mChild; from then on
 * onInterceptTouchEvent steals the gesture and onTouchEvent moves the knob with margins, clamped
 * to a circle. A direction goes to the listener only past half the radius and only when it differs
 * from mDirection. Up or cancel recentres the knob, restores the normal image and calls the
 * touch-end listener.
 */
package com.melraro.android.mcu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melraro.android.mcu.R;

public class PTZCtrlView extends FrameLayout {
    protected OnDirectionChangedListener mOnDirectionChangedListener;
    protected OnTouchEndListener mOnTouchEndListener;
    /**
     * Last direction code from getDirection; compared on each move so the listener hears only
     * changes.
     */
    protected byte mDirection;
    /**
     * True from a knob press until up or cancel; drives interception and canScrollHorizontally.
     */
    protected boolean mIntercapt = false;
    protected ImageView mPressPTZBtn = null;
    /**
     * Knob being dragged; null between gestures, which makes onTouchEvent ignore events.
     */
    protected ImageView mChild = null;
    /**
     * Knob width and height in pixels; when the attribute is missing it becomes -1, which as a
     * layout size equals MATCH_PARENT.
     */
    private int mPTZBtnSize = 500;
    private int mResourceNormal;
    private int mResourcePress;

    public void setDirectionChangedListener(OnDirectionChangedListener l) {
        mOnDirectionChangedListener = l;
    }

    public void setTouchEndListener(OnTouchEndListener l) {
        mOnTouchEndListener = l;
    }

    public PTZCtrlView(Context context) {
        super(context);
    }

    public PTZCtrlView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout must contain an ImageView with id btn, as initView casts and configures it.
        LayoutInflater.from(context).inflate(R.layout.ptz_ctrl, this);
        mPressPTZBtn = (ImageView) findViewById(R.id.btn);

        TypedArray array = null;
        try {
            array = context.obtainStyledAttributes(attrs, R.styleable.PTZCtrl);
            mPTZBtnSize = array.getDimensionPixelSize(R.styleable.PTZCtrl_ptzBtnSize, -1);
            // A missing attribute yields resource id 0, which clears the background and leaves the
            // knob images unset.
            setBackgroundResource(array.getResourceId(R.styleable.PTZCtrl_ptzPanelBackground, 0));
            mResourceNormal = array.getResourceId(R.styleable.PTZCtrl_ptzImgNormal, 0);
            mResourcePress = array.getResourceId(R.styleable.PTZCtrl_ptzImgPressed, 0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (array != null) {
                // Recycled in finally so the TypedArray is returned even if reading an attribute
                // throws.
                array.recycle();
            }
        }

        // Must follow the attribute reads, because it applies mResourceNormal and mPTZBtnSize.
        initView();
    }

    public PTZCtrlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.ptz_ctrl, this);
        TypedArray array = null;
        try {
            array = context.obtainStyledAttributes(attrs, R.styleable.PTZCtrl);
            mPTZBtnSize = array.getDimensionPixelSize(R.styleable.PTZCtrl_ptzBtnSize, -1);
            setBackgroundResource(array.getResourceId(R.styleable.PTZCtrl_ptzPanelBackground, 0));
            mResourceNormal = array.getResourceId(R.styleable.PTZCtrl_ptzImgNormal, 0);
            mResourcePress = array.getResourceId(R.styleable.PTZCtrl_ptzImgPressed, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (array != null) {
                array.recycle();
            }
        }

        initView();
    }

    public PTZCtrlView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // defStyleRes is dropped; this delegates to the three-argument constructor.
        this(context, attrs, defStyleAttr);
    }

    private void initView() {
        mPressPTZBtn = (ImageView) findViewById(R.id.btn);
        mPressPTZBtn.setImageResource(mResourceNormal);
        // The knob handles only the press itself; returning true claims the gesture, and the next
        // event is intercepted by this panel because mIntercapt is already set.
        mPressPTZBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FrameLayout.LayoutParams lp = (LayoutParams) v.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mIntercapt = true;
                        // a scrolling pane above keeps its hands off the drag
                        getParent().requestDisallowInterceptTouchEvent(true);
                        mChild = (ImageView) v;
                        mPressPTZBtn.setImageResource(mResourcePress);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }
                return true;
            }
        });
        FrameLayout.LayoutParams lp = (LayoutParams) mPressPTZBtn.getLayoutParams();
        // The knob's FrameLayout params get the configured size in both dimensions, so it is
        // square.
        lp.width = lp.height = mPTZBtnSize;
        mPressPTZBtn.requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once true, the child gets CANCEL and the remaining events come to onTouchEvent in this
        // view's coordinates. A tap without a move ends here, so its up ends the touch first.
        if (mIntercapt && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
            onTouchEvent(ev);
        }
        return mIntercapt;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reports horizontal scrollability only during a drag, so a parent that checks its
        // children before scrolling sideways leaves the gesture alone.
        return mIntercapt;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events arriving without a knob press are consumed and ignored.
        if (mChild == null)
            return true;
        FrameLayout.LayoutParams lp = (LayoutParams) mChild.getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

            }
            break;
            case MotionEvent.ACTION_MOVE: {
                mChild.setImageResource(mResourcePress);
                // Example: panel 300 wide, knob 100 gives maxRadius 100; a touch at x 350, y 150
                // on a 300 by 300 panel gives deltaX 200, deltaY 0, distance 200, so the knob is
                // clamped to 100 * 200 / 200 = 100 and leftMargin becomes 200.
                int maxRadius = (getWidth() - mChild.getWidth()) / 2;
                int deltaX = (int) (event.getX() - getWidth() / 2);
                int deltaY = (int) (event.getY() - getHeight() / 2);

                int oldX = lp.leftMargin;
                int oldXOffset = mChild.getWidth() / 2;
                int oldXBase = getWidth() / 2;

                int oldy = lp.leftMargin;
                int oldyOffset = mChild.getHeight() / 2;
                int oldyBase = getHeight() / 2;
                float distance = (float) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
                // keep the ball inside the circle of radius maxRadius
                int distanceX = distance < maxRadius ? deltaX : (int) (maxRadius * deltaX / distance);
                int distancey = distance < maxRadius ? deltaY : (int) (maxRadius * deltaY / distance);
                // Margins count from the top-left corner because gravity is switched to TOP|LEFT;
                // a margin of maxRadius centres the knob.
                lp.leftMargin = maxRadius + distanceX;
                lp.topMargin = maxRadius + distancey;
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                // Dead zone: with maxRadius 100 the integer half is 50, so moves closer than 50
                // pixels to the centre report nothing.
                if (distance >= maxRadius / 2) {
                    byte oldDirection = mDirection;
                    byte direction = getDirection(deltaX, deltaY);
                    if (direction != oldDirection) {
                        onDirectionChanged(direction);
                        mDirection = direction;
                    }
                }
                requestLayout();
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIntercapt = false;
                // Zero margins with CENTER gravity put the knob back in the middle.
                lp.topMargin = 0;
                lp.leftMargin = 0;
                lp.gravity = Gravity.CENTER;
                mChild.setImageResource(mResourceNormal);
                mChild = null;
                if (mOnTouchEndListener != null) {
                    // Resetting mDirection lets the next drag report its first direction even if
                    // it matches the last one; this happens only when a touch-end listener is set.
                    mDirection = 0;
                    mOnTouchEndListener.onTouchEnd();
                }
                requestLayout();
                break;
            default:
                break;
        }
        return true;
    }

    private void onDirectionChanged(byte direction) {
        Log.w("View", "onDirectionChanged : " + direction);
        // Codes map 2 to RIGHT, -2 to LEFT, 1 to DOWN and -1 to UP; any other code stays UP.
        OnDirectionChangedListener.Direction d = OnDirectionChangedListener.Direction.UP;
        switch (direction) {
            case 0x2:
                d = OnDirectionChangedListener.Direction.RIGHT;
                break;
            case -0x2:
                d = OnDirectionChangedListener.Direction.LEFT;
                break;
            case 0x1:
                d = OnDirectionChangedListener.Direction.DOWN;
                break;
            case -0x1:
                d = OnDirectionChangedListener.Direction.UP;
                break;
        }
        if (mOnDirectionChangedListener != null) {
            mOnDirectionChangedListener.onDirectionChanged(d);
        }
    }

    // vertical: 1 down, -1 up; horizontal: 2 right, -2 left
    private byte getDirection(int x, int y) {
        // The larger axis wins and a tie goes to horizontal: x 30, y -40 gives -1 (up); x 30, y
        // -30 gives 2 (right).
        return (byte) (Math.abs(y) > Math.abs(x) ? y > 0 ? 1 : -1 : x > 0 ? 2 : -2);
    }

    public interface OnDirectionChangedListener {

        public enum Direction {
            UP, DOWN, LEFT, RIGHT
        }

        public void onDirectionChanged(Direction direction);
    }

    public static interface OnTouchEndListener {
        public void onTouchEnd();
    }
}
