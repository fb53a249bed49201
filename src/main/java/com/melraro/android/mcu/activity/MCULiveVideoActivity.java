/*
 * Shows the live video of one resource and adds landscape PTZ and talk panels, a two-page portrait
 * bottom pager (talk and PTZ), and a per-resource audio on/off setting that is kept across
 * sessions. The setting sits in the activity's private preferences under "audio_state_pressed"
 * plus the resource PUID. onEnableOrDisablePlayAudio writes it, and onVideoDisplayed,
 * onCompositeAudioInited, onStopCall and canModifyAudioStatus read it and apply it to the stream
 * and to both audio buttons. configurationChangedToView switches between the portrait layout and
 * the full-screen landscape layout. It relies on onInitBottomContainer having already set
 * mBottomPaneViewPager.
 */
package com.melraro.android.mcu.activity;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.fragment.PTZCtrlLandFragment;
import com.melraro.android.mcu.fragment.PTZCtrlPortFragment;
import com.melraro.va.StreamParam;
import com.melraro.va.VAHelper;
import com.melraro.va.app.LiveVideoActivity;

/**
 * Extends the base live video screen, so fields such as mMC, mHelper, mBundle, mAudioBundle,
 * mResInfo and mInputVideo are inherited. The activity also listens for clicks on its own
 * landscape buttons.
 */
public class MCULiveVideoActivity extends LiveVideoActivity implements View.OnClickListener {

   
    /**
     * Default-preferences key for the PTZ gesture hint. A missing value counts as true, so the
     * hint keeps showing until its dismiss button stores false.
     */
    public static final String KEY_PTZ_TIP_GESTURE_HINT = "key-ptz-tip-gesture-hint";
    private LinearLayout ptzLandLayout;
    private LinearLayout talkLandLayout;
    private ImageButton mPlayAudioLand;
    private ImageButton mTakePictureLand;
    private ImageButton mRecordLand;
    private ImageButton mTalkLand;
    private PTZCtrlLandFragment ptzCtrlLandFragment;
    private PTZCtrlPortFragment ptzCtrlPortFragment;
    private ViewPager mBottomPaneViewPager;
    private PopupWindow mVideoPinchPopup;
    private TextView mResName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Portrait is requested before the base class builds the screen, so the first layout is
        // the portrait one.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        // mMC must be assigned here, before the PTZ fragment below receives it in setChannel.
        mMC = MCUApp.sMc;
        mSnapShotDirectoryPath = MCUApp.sRootPath + "/SNAPSHOT";
        mRecordDirectoryPath = MCUApp.sRootPath + "/RECORD";


        ptzLandLayout = (LinearLayout) findViewById(R.id.ptz_land_layout);
        talkLandLayout = (LinearLayout) findViewById(R.id.talk_land_layout);
        // The landscape PTZ fragment is declared in the layout, so it exists as soon as
        // super.onCreate has set the content.
        ptzCtrlLandFragment = (PTZCtrlLandFragment) getSupportFragmentManager().findFragmentById(R.id.ptz_land_fragment);
        ptzCtrlLandFragment.setChannel(mMC, mResInfo, null);
        initTalkView();

        // The resource name shown in the video bar comes from mInputVideo when present, otherwise
        // from the "extra-res-name" intent extra.
        mResName = (TextView) mHelper.mLiveVideoBar.findViewById(R.id.tv_res_name);
        if (mInputVideo!=null)
            mResName.setText(mInputVideo.getName());
        else
            mResName.setText(getIntent().getStringExtra("extra-res-name"));
    }

    /**
     * Looks up the four landscape buttons. Audio, snapshot and record go to this activity's
     * onClick. The talk button gets no click listener; the helper's press-to-talk handling drives
     * it instead.
     */
    private void initTalkView() {
        mPlayAudioLand = (ImageButton) findViewById(R.id.video_land_enable_audio);
        mTakePictureLand = (ImageButton) findViewById(R.id.video_land_take_picture);
        mRecordLand = (ImageButton) findViewById(R.id.video_land_record);
        mTalkLand = (ImageButton) findViewById(R.id.video_land_talk);

        mPlayAudioLand.setOnClickListener(this);
        mTakePictureLand.setOnClickListener(this);
        mRecordLand.setOnClickListener(this);
        // The helper is given the landscape audio and record buttons so it can reach them as well
        // as its portrait ones.
        mHelper.mPlayAudioLand = mPlayAudioLand;
        mHelper.mRecordLand = mRecordLand;
        mHelper.setOtherPressTalk(mTalkLand);
        mHelper.initPressTalk(mTalkLand);
    }

    /**
     * For the audio bundle, a change is allowed only when the saved setting is on and audioState
     * is non-zero. For example, saved on with audioState 0 gives false, and saved off gives false
     * for any state. Every other bundle is always allowed.
     */
    @Override
    protected boolean canModifyAudioStatus(VAHelper.VABundle bundle, int audioState) {
        // 判断视频是否是，可以控制加音频。
        if (bundle == mAudioBundle) {
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            boolean state = preferences.getBoolean("audio_state_pressed" + getVideoPUID(), false);
            if(!state || audioState==0)
                return false;
            else
                return true;
        }
        return true;
    }

    /**
     * After video appears, the saved audio setting is applied again: level 2 when on, 0 when off.
     * If the call on mAudioBundle throws, the same level is applied to the video bundle mBundle.
     * Both portrait and landscape audio buttons then show pressed or normal to match.
     */
    @Override
    protected void onVideoDisplayed() {
        super.onVideoDisplayed();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        boolean state = preferences.getBoolean("audio_state_pressed"+getVideoPUID(), false);
        if (state) {
            try {
            	VAHelper.enableAudio(mAudioBundle, 2);
            } catch (Exception e) {
            	VAHelper.enableAudio(mBundle, 2);
            }
            mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
            mPlayAudioLand.setImageState(new int[]{android.R.attr.state_pressed}, true);
        } else {
            try {
            	VAHelper.enableAudio(mAudioBundle, 0);
            } catch (Exception e) {
            	VAHelper.enableAudio(mBundle, 0);
            }
            mHelper.mPlayAudio.setImageState(new int[]{}, true);
            mPlayAudioLand.setImageState(new int[]{}, true);
        }
    }

	/**
	 * Applies the saved audio setting once the composite audio bundle is ready, in the same way
	 * onVideoDisplayed does.
	 */
	@Override
	protected void onCompositeAudioInited(VAHelper.VABundle audioBundle) {
		super.onCompositeAudioInited(audioBundle);
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		boolean state = preferences.getBoolean("audio_state_pressed"+getVideoPUID(), false);
		if (state) {
			try {
				VAHelper.enableAudio(mAudioBundle, 2);
			} catch (Exception e) {
				VAHelper.enableAudio(mBundle, 2);
			}
			mHelper.mPlayAudio.setImageState(new int[] { android.R.attr.state_pressed }, true);
			mPlayAudioLand.setImageState(new int[] { android.R.attr.state_pressed }, true);
		} else {
			try {
				VAHelper.enableAudio(mAudioBundle, 0);
			} catch (Exception e) {
				VAHelper.enableAudio(mBundle, 0);
			}
			mHelper.mPlayAudio.setImageState(new int[] {}, true);
			mPlayAudioLand.setImageState(new int[] {}, true);
		}
	}

    /**
     * Shows the landscape PTZ panel only in landscape. The null check covers a layout without that
     * panel.
     */
    private void configLandPtz(boolean land) {
        if (ptzLandLayout != null) {
            if (land){
                ptzLandLayout.setVisibility(View.VISIBLE);
            }
            else {
                ptzLandLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the landscape talk panel only in landscape. The null check covers a layout without
     * that panel.
     */
    private void configLandTalk(boolean land) {
        if (talkLandLayout != null) {
            if (land){
                talkLandLayout.setVisibility(View.VISIBLE);
            }
            else {
                talkLandLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In landscape, both side panels are slid out of view or back together, then true is returned
     * to the base class.
     */
    @Override
    protected boolean doHandleOnLand() {
        hideToBottomView(ptzLandLayout);
        hideToBottomView(talkLandLayout);
        return true;
    }

    /**
     * Toggles a panel between shown and hidden below its bottom edge. Before Ice Cream Sandwich,
     * view.animate() does not exist, so visibility is flipped instead. Otherwise the panel moves
     * by its height plus its bottom margin; for example, height 120 and margin 8 gives
     * translationY 128.
     */
    private void hideToBottomView(final View view) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(view.getVisibility()==View.GONE)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);
        } else {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // A running animation is cancelled first, so the translation test below sees the
            // current position. A panel stopped partway has a non-zero translation and is sent
            // back to 0.
            view.animate().cancel();
            if (view.getTranslationY() == 0)
                view.animate().translationY(view.getHeight()+lp.bottomMargin);
            else
                view.animate().translationY(0);
        }
    }

    @Override
    protected void configurationChangedToView(Configuration newConfig) {
        super.configurationChangedToView(newConfig);

        // isFull holds View.VISIBLE in landscape and View.GONE in portrait, so it can serve both
        // as a flag and as a visibility value.
        int isFull = newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE?View.VISIBLE:View.GONE;

        mHelper.mToolbar.setVisibility(isFull==View.VISIBLE?View.GONE:View.VISIBLE);
        configLandPtz(isFull==View.VISIBLE);
        configLandTalk(isFull==View.VISIBLE);

        if (isFull==View.VISIBLE) {
            ViewGroup root = (ViewGroup) findViewById(R.id.live_video_root);
            // In landscape, the live video bar is removed from the root, and the pager and
            // portrait audio, snapshot and record buttons are hidden. The resource name is shown
            // instead.
            if (mHelper.mLiveVideoBar.getParent() != null) {
                mBottomPaneViewPager.setVisibility(View.INVISIBLE);
                root.removeView(mHelper.mLiveVideoBar);
            }
            mBottomPaneViewPager.setVisibility(View.INVISIBLE);
            if(mHelper.mPlayAudio!=null)
                mHelper.mPlayAudio.setVisibility(View.INVISIBLE);
            if(mHelper.mTakePicture!=null)
                mHelper.mTakePicture.setVisibility(View.INVISIBLE);
            if(mHelper.mRecord!=null)
                mHelper.mRecord.setVisibility(View.INVISIBLE);
            if (mResName!=null)
                mResName.setVisibility(View.VISIBLE);
        }else {
            ViewGroup root = (ViewGroup) findViewById(R.id.live_video_root);
            // The bar is re-added only when it has no parent; adding a view that already has a
            // parent throws IllegalStateException. Its height comes from
            // R.dimen.live_video_bar_height.
            if (mHelper.mLiveVideoBar.getParent() == null) {
               
                Resources resource = getResources();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resource.getDimensionPixelSize(R.dimen.live_video_bar_height));
                mHelper.mLiveVideoBar.setLayoutParams(lp);
                root.addView(mHelper.mLiveVideoBar);
                // The bottom operation container is reset to fill its parent once the bar is back
                // in portrait.
                lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mHelper.mBottomOperationContainer.setLayoutParams(lp);
                mBottomPaneViewPager.setVisibility(View.VISIBLE);
            }
            mBottomPaneViewPager.setVisibility(View.VISIBLE);
            if(mHelper.mPlayAudio!=null)
                mHelper.mPlayAudio.setVisibility(View.VISIBLE);
            if(mHelper.mTakePicture!=null)
                mHelper.mTakePicture.setVisibility(View.VISIBLE);
            if(mHelper.mRecord!=null)
                mHelper.mRecord.setVisibility(View.VISIBLE);
            if (mResName!=null)
                mResName.setVisibility(View.GONE);
        }
        // The action container inside the video bar gets a left margin of 0 in both orientations.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHelper.mLiveVideoBar.findViewById(R.id.live_video_bar_action_container).getLayoutParams();
        
        if(isFull==View.VISIBLE){
            lp.leftMargin=0;
        }else {
            lp.leftMargin=0;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The full-screen menu item requests the opposite of the current orientation: landscape
        // goes to portrait and portrait goes to landscape.
        if(item.getItemId()==R.id.action_full_screen){
            boolean isFull = getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
            if(isFull){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds connection settings to each new stream bundle. On a platform connection, only the fixed
     * address is set, and only if the default server asks for it. Otherwise the fixed address and
     * port are both always set. Any exception is printed and dropped, and 0 is returned whatever
     * the base call gave.
     */
    @Override
    protected int onBundleCreated(VAHelper.VABundle bundle, StreamParam params) {
        super.onBundleCreated(bundle, params);
        MCUApp.ServerParam param = MCUApp.getDefaultServer(this);
        try {
            
            if(mMC.isPlatform()){
                if(param.mFixAddr){
                    params.setString("fixed-address", MCUApp.sFixAddress);
                }
            }
            else{
                params.setString("fixed-address", MCUApp.sFixAddress);
                params.setInteger("fixed-port", MCUApp.sFixPort);
            }
            // Hardware decoding is turned off when the user set the forbid-hardware-decode
            // preference; a missing value counts as false.
            params.setBoolean("forbid-hw-on-video", PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_forbid_hw_decode), false));
            
            VAHelper.setBundleParams(bundle, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    protected void onInitBottomContainer() {
        // The title order matches the pager positions: 0 is talk and 1 is PTZ.
        final String[] titles = {getString(R.string.talk), getString(R.string.PTZ)};
        mBottomPaneViewPager = (ViewPager) findViewById(R.id.live_video_bottom_panel_container);

        
         final PagerTitleStrip strip = (PagerTitleStrip) mBottomPaneViewPager.findViewById(R.id.pager_title_strip);
         strip.setNonPrimaryAlpha(.4f);
         View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A PagerTitleStrip holds the previous, current and next titles as children 0, 1
                // and 2. Tapping the previous title moves back one page unless already on the
                // first page. Tapping the next title moves forward one page unless already on the
                // last. The move goes through mHelper.mBottomOperationContainer, which must be a
                // ViewPager for the cast to work.
                int index = strip.indexOfChild(v);
                if(index==1){
                    // the current page title: nothing to do
                }else
                if(index==0){
                    if(mBottomPaneViewPager.getCurrentItem()!=0){
                        ((ViewPager)mHelper.mBottomOperationContainer).setCurrentItem(mBottomPaneViewPager.getCurrentItem()-1, true);
                    }
                }else  if (mBottomPaneViewPager.getCurrentItem() != mBottomPaneViewPager.getAdapter().getCount()-1) {
                    ((ViewPager)mHelper.mBottomOperationContainer).setCurrentItem(mBottomPaneViewPager.getCurrentItem()+1, true);
                }
            }
        };
        for (int i = 0; i < strip.getChildCount(); i++) {
            View view = strip.getChildAt(i);
            view.setOnClickListener(clickListener);
            // Five density-independent pixels converted to pixels, rounded to nearest. For
            // example, at density 2.625, 13.125 + 0.5 gives 13.
            int pad = (int) (5*getResources().getDisplayMetrics().density+.5f);
            view.setPadding(pad, pad, pad, 0);
        }

        mBottomPaneViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;
                if (position == 0) {
                    mHelper.mPressTalkPanel = getLayoutInflater().inflate(R.layout.live_video_pager_item_talk, container, false);
                    container.addView(mHelper.mPressTalkPanel);
                    mHelper.mPressTalk = (ImageButton) mHelper.mPressTalkPanel.findViewById(R.id.live_video_btn_press_talk);
                    mHelper.initPressTalk(mHelper.mPressTalk);
                    onPagerItemTalk();
                    view = mHelper.mPressTalkPanel;
                } else {
                    view = getLayoutInflater().inflate(R.layout.live_video_bottom_item_ptz, container, false);
                    container.addView(view);
                    ptzCtrlPortFragment = (PTZCtrlPortFragment) getSupportFragmentManager().findFragmentById(R.id.ptz_fragment);
                    ptzCtrlPortFragment.setChannel(mMC, mResInfo, null);
                    onPagerItemPTZ();
                }
                return view;
            }
        });
        // Touches on the pager go to the helper's gesture detector, and its result decides whether
        // the event is consumed.
        mBottomPaneViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mHelper.mGD.onTouchEvent(event);
            }
        });

        mBottomPaneViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scrolling with position 1 means the PTZ page is the leftmost page on screen.
                // This fires many times per swipe, so helperGuesturePtzHint must ignore repeat
                // calls.
                if(position==1){
                    helperGuesturePtzHint();
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        
    }

    /**
     * Each landscape button runs the same action as its portrait counterpart, matched by view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId()==mTakePictureLand.getId())
            doTakeSnapshot();
        if (v.getId()==mRecordLand.getId())
            onRecordOrStop(v);
        if (v.getId()==mPlayAudioLand.getId())
            onEnableOrDisablePlayAudio(v);
    }

    /**
     * Flips audio between level 0 and level 2, stores the new state under this resource's key and
     * updates both audio buttons. When mAudioBundle is null, nothing changes, including the saved
     * state.
     */
    @Override
    public void onEnableOrDisablePlayAudio(View view) {
        if (isAudioEnabled()){        		
            if (mAudioBundle!=null){            	
                getPreferences(MODE_PRIVATE).edit().putBoolean("audio_state_pressed"+getVideoPUID(), false).commit();
                VAHelper.enableAudio(mAudioBundle, 0);
                mPlayAudioLand.setImageState(new int[]{}, true);
                mHelper.mPlayAudio.setImageState(new int[]{}, true);
            }
        }
        else {
            if (mAudioBundle!=null){
                getPreferences(MODE_PRIVATE).edit().putBoolean("audio_state_pressed"+getVideoPUID(), true).commit();
                VAHelper.enableAudio(mAudioBundle, 2);
                mPlayAudioLand.setImageState(new int[]{android.R.attr.state_pressed}, true);
                mHelper.mPlayAudio.setImageState(new int[]{android.R.attr.state_pressed}, true);
            }
        }
    }

    /**
     * Shows the PTZ gesture hint as a popup the same size as the bottom operation container. A y
     * offset of minus its height places it over the container instead of below it. The popup is
     * focusable.
     */
    public void helperGuesturePtzHint() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // One hint at a time: the scroll callbacks ask for it again and again.
        if(pref.getBoolean(KEY_PTZ_TIP_GESTURE_HINT, true) && (mVideoPinchPopup == null || !mVideoPinchPopup.isShowing())){
            View view = getLayoutInflater().inflate(R.layout.ptz_pinch_hinter, null);
            View anchor = mHelper.mBottomOperationContainer;
            mVideoPinchPopup = new PopupWindow(view, anchor.getWidth(), anchor.getHeight());
            mVideoPinchPopup.setAnimationStyle(R.style.popUpAnimation);
            mVideoPinchPopup.setFocusable(true);
            mVideoPinchPopup.showAsDropDown(mHelper.mBottomOperationContainer, 0, -anchor.getHeight());
            view.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing the hint stores false, so it is not shown again.
                    pref.edit().putBoolean(KEY_PTZ_TIP_GESTURE_HINT, false).apply();
                    if(mVideoPinchPopup!=null) {
                        mVideoPinchPopup.dismiss();
                        mVideoPinchPopup = null;
                    }
                }
            });
        }
    }

    @Override
    protected boolean isCameraSupportEmptyPackage() {
        return true;
    }
    
    /**
     * When the call stops, the saved audio setting is applied to the stream and buttons again. If
     * the audio bundle call throws, the fallback on the off path runs only when mBundle is
     * non-null.
     */
    @Override
		protected void onStopCall() {
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			boolean state = preferences.getBoolean("audio_state_pressed" + getVideoPUID(), false);
			if (state) {
				try {
					VAHelper.enableAudio(mAudioBundle, 2);
				} catch (Exception e) {
					VAHelper.enableAudio(mBundle, 2);
				}
				mHelper.mPlayAudio.setImageState(new int[] { android.R.attr.state_pressed }, true);
				mPlayAudioLand.setImageState(new int[] { android.R.attr.state_pressed }, true);
			} else {
				try {
					VAHelper.enableAudio(mAudioBundle, 0);
				} catch (Exception e) {
					if (mBundle != null)
						VAHelper.enableAudio(mBundle, 0);
				}
				mHelper.mPlayAudio.setImageState(new int[] {}, true);
				mPlayAudioLand.setImageState(new int[] {}, true);
			}
		}
    
    
    /**
     * The PUID comes from mInputVideo when present, otherwise from mResInfo, which must then be
     * non-null. It is the suffix of the audio preference key, so each resource keeps its own
     * setting.
     */
    private String getVideoPUID() {
    	return (mInputVideo!=null?mInputVideo.getPuid():mResInfo.getPuid());
	}


}
