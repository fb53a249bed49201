/*
 * Plays back the recorded video of one camera source for a chosen day, with a timeline, play and
 * pause, and speed control. initData wraps the shared MCUApp.sMc connection in a Channel adapter
 * and starts QueryVodFileTask. The task fills mVodFileList for the day, marks each file on the
 * timeline and queues MEDIA_PLAYER_START for the first file. The handler builds a
 * HistoryFileMediaPlayer for mCurrentPlayVodFile, then runs a 500 ms position loop once rendering
 * begins. Completion moves on to the next file, and a timeline drag restarts playback inside
 * whichever file covers the chosen second.
 */
package com.melraro.android.mcu.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.common.HistoryFileMediaPlayer;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.common.DisplayFilter;
import com.melraro.media.Api;
import com.melraro.media.Channel;
import com.melraro.media.MediaPlayer;
import com.melraro.media.bean.ResInfo;
import com.melraro.media.bean.VodFileFilter;
import com.melraro.media.bean.VodFileInfo;
import com.melraro.media.ui.VideoPlayer;
import com.melraro.media.widget.TimeLineScrollView;
import com.melraro.media.widget.TimeLineView2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryVideoActivity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, TimeLineScrollView.TimeLineScrollChangeListener,
		TextureView.SurfaceTextureListener, TimeLineView2.OnTimeLineScrollChangeListener {
	/**
	 * Intent extra keys: KEY_SOURCE carries the parcelable resource read into mResInfo, and
	 * KEY_SOURCE_NAME the toolbar title.
	 */
	public static final String KEY_SOURCE = "key_camera";
	public static final String KEY_SOURCE_NAME = "key_camera_name";
	public static final String TAG = "CloudVideoActivity";
	/**
	 * What codes for the handler: the first drives the repeating position update, the second
	 * builds a player for mCurrentPlayVodFile.
	 */
	private static final int UPDATE_VOD_FILE_PLAY_POSITION = 1;
	private static final int MEDIA_PLAYER_START = 2;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DATE_DIALOG = 0;
	protected MCHelper.ResInfo mResInfo;
	private TextView mPlayTimeTextView;
	private TextView mChooseDateTextView;
	private ViewGroup mChooseDateViewGroup;
	private VideoPlayer mVideoPlayer;
	private TimeLineView2 mTimeLine;
	private ImageButton mPlayBtn;
	private ImageButton mPauseBtn;
	private ImageButton mSlowBtn;
	private ImageButton mFastBtn;

	private TextView mSlowText;
	private TextView mNextText;
	private Button switchRecordBtn;
	private PopupWindow mRecordTypePopUpWnd;
	private QueryVodFileTask mQueryTask;
	/**
	 * Chooses which query doInBackground calls; false means device records, true cloud records.
	 */
	private boolean bCloudRecord = false;
	/**
	 * Files of the chosen day in the order the query returned them; onPostExecute replaces the
	 * whole list, so playNext and onTimeFinish always search the latest query's result.
	 */
	private List<VodFileInfo> mVodFileList = new ArrayList<VodFileInfo>();
	/**
	 * Midnight of the chosen day in local time; timeline seconds and the play-time label are
	 * offsets from it.
	 */
	private Calendar mChooseDate;
	/**
	 * File being played: mStartTime is the millisecond offset into the file where the current
	 * player began, and mProgress is the last known position in milliseconds.
	 */
	private VodFileInfo mCurrentPlayVodFile = null;
	private MediaPlayer mMediaPlayer;
	private Channel mChannelWrapper;
	private TSChannel mChannel;
	/**
	 * Playback speed, moved in steps of two between 0.25 and 8 and reset to 1 on render start and
	 * on play.
	 */
	private float mSpeed = 1;
	private Handler handler = new Handler() {
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case UPDATE_VOD_FILE_PLAY_POSITION: {
					if (mMediaPlayer != null) {
						// The player position counts from where it started, so mStartTime is added
						// to get milliseconds from the file's start. For example, mBegin at
						// 08:00:00 of the chosen day, mStartTime 60000 and position 5000 give
						// progress 65000 and 28865 seconds, shown as 08:01:05.
						int progress = mMediaPlayer.getCurrentPosition();
						progress += mCurrentPlayVodFile.mStartTime;
						int seconds = (int)(mCurrentPlayVodFile.mBegin * 1000L  + progress - mChooseDate.getTimeInMillis()) / 1000;
						Log.d(TAG, "seconds=" + seconds);
						int hour = seconds / 3600;
						seconds %= 3600;
						int minute = seconds / 60;
						seconds %= 60;
						mCurrentPlayVodFile.mProgress = progress;
						mPlayTimeTextView.setText(String.format("%02d:%02d:%02d",
								hour, minute, seconds));
						// The pointer takes the same seconds-since-midnight value as the label.
						mTimeLine.setPointerPos(
								(int)(mCurrentPlayVodFile.mBegin * 1000L + progress - mChooseDate.getTimeInMillis()) / 1000);

						// Reschedules itself; the loop ends when the player is null or when pause,
						// errors, completion, surface loss, a new query or a timeline drag removes
						// the message.
						sendEmptyMessageDelayed(UPDATE_VOD_FILE_PLAY_POSITION, 500);
					}
					break;
				} case MEDIA_PLAYER_START: {
					if (mCurrentPlayVodFile != null) {
						// 开始播放
						System.out.println("---------- 2progress="+mCurrentPlayVodFile.mProgress);
						// The resume point set by the query, a seek or playNext becomes the start
						// offset of the new player, which the update loop then adds to.
						mCurrentPlayVodFile.mStartTime = mCurrentPlayVodFile.mProgress;
						// The player uses the camera resource from the intent, while the query in
						// doInBackground uses type "SG" with index 0.
						ResInfo info = new ResInfo(mResInfo.getPuid(), mResInfo.getType(), mResInfo.getIdx());

						com.melraro.media.StreamParam2 param = new com.melraro.media.StreamParam2();

						// A preference can turn off hardware decoding, and the replay flag is
						// always set.
						param.setBoolean("forbid-hw-on-video",PreferenceManager.getDefaultSharedPreferences(HistoryVideoActivity.this)
								.getBoolean(getString(R.string.key_forbid_hw_decode), false));
						param.setBoolean("key-is-replay", true);
						mMediaPlayer = new HistoryFileMediaPlayer(HistoryVideoActivity.this, mChannelWrapper, info, mCurrentPlayVodFile, param);
						mMediaPlayer.registerInfoListener(HistoryVideoActivity.this);
						mMediaPlayer.registerCompletionListener(HistoryVideoActivity.this);
						mMediaPlayer.registerErrorListener(HistoryVideoActivity.this);
						mVideoPlayer.setScaleMode(3);
						mVideoPlayer.attachMediaPlayer(mMediaPlayer);
						debugVodFiles();
						// Both onSurfaceTextureAvailable and onPostExecute send this message, so
						// any start still queued is dropped and a single player is built for the
						// file.
						removeMessages(MEDIA_PLAYER_START);
					}
					break;
				}
			}
		}
	};

	DatePickerDialog dialog = null;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Locked to portrait until the first frame renders; onInfo then hands rotation to the
		// sensor.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Without the shared connection no query or playback can run, so the activity closes
		// before inflating its layout.
		if (MCUApp.sMc == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_history_video2);

		// initView must run first, because initData writes the date label and the query's
		// onPreExecute touches mTimeLine.
		initView();
		initData();
	}

	/**
	 * If the query has not finished yet, mCurrentPlayVodFile is still null and the message does
	 * nothing; onPostExecute then sends its own start.
	 */
	@Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		handler.sendEmptyMessage(MEDIA_PLAYER_START);
	}

	@Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Detaches the player and stops the position loop, since the label and pointer have no
		// video behind them once the surface is gone.
		mVideoPlayer.unattachMediaPlayer();
		handler.removeMessages(UPDATE_VOD_FILE_PLAY_POSITION);
		return false;
	}

	@Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	@Override protected boolean setPortrait() {
		return false;
	}

	/**
	 * On the first rendered frame the position loop starts, speed and its labels go back to
	 * normal, the pause button shows and rotation is unlocked. Always returns false.
	 */
	@Override public boolean onInfo(MediaPlayer player, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
			handler.sendEmptyMessage(UPDATE_VOD_FILE_PLAY_POSITION);
			mSpeed = 1;
			mSlowText.setText("");
			mNextText.setText("");
			mPauseBtn.setVisibility(View.VISIBLE);
			mPlayBtn.setVisibility(View.INVISIBLE);

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		return false;
	}

	/**
	 * When no later file exists, the player reference is dropped and the loop stopped, so the play
	 * and speed buttons do nothing until a new query or seek.
	 */
	@Override public void onCompletion(MediaPlayer player) {
		if (!playNext()) {
			mMediaPlayer = null;
			handler.removeMessages(UPDATE_VOD_FILE_PLAY_POSITION);
			Toast.makeText(this, R.string.play_end, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Finds the current file by equality and starts the following entry from its beginning;
	 * returns false if the current file is not in the list or is the last one.
	 */
	private boolean playNext() {
		int index = mVodFileList.lastIndexOf(mCurrentPlayVodFile);
		if (index == -1) return false;
		index += 1;
		if (index >= mVodFileList.size()) return false;
		mCurrentPlayVodFile = mVodFileList.get(index);
		mCurrentPlayVodFile.mStartTime = 0;
		// mProgress as well: the start message copies it into mStartTime.
		mCurrentPlayVodFile.mProgress = 0;
		handler.sendEmptyMessage(MEDIA_PLAYER_START);
		return true;
	}

	/**
	 * Any error drops the player and stops the loop; only I/O errors show a message, with extra
	 * formatted into it.
	 */
	@Override public boolean onError(MediaPlayer player, int what, int extra) {
		mMediaPlayer = null;
		handler.removeMessages(UPDATE_VOD_FILE_PLAY_POSITION);
		if (what == MediaPlayer.MEDIA_ERROR_IO) {
			Toast.makeText(this, String.format(getString(R.string.play_fail), extra),
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * Takes seconds since the epoch and formats them in the default time zone as year-month-day
	 * hour:minute:second.
	 */
	private String getDisplayTime(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.setTimeInMillis(time * 1000);
		return String.format("%02d-%02d-%02d %02d:%02d:%02d",
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}

	/**
	 * Logs the file about to play with readable times, then every listed file with raw second
	 * values.
	 */
	private void debugVodFiles() {
		Log.d(TAG, "+--------------------------------------------------------------+");
		Log.d(TAG, "\tPlay VodFile Name=" + mCurrentPlayVodFile.mName + " Begin=" +
				getDisplayTime(mCurrentPlayVodFile.mBegin) +
				" End=" + getDisplayTime(mCurrentPlayVodFile.mEnd));
		for (VodFileInfo item : mVodFileList) {
			Log.d(TAG, "\tName=" + item.mName + " Begin=" + item.mBegin + " End=" + item.mEnd);
		}
		Log.d(TAG, "+--------------------------------------------------------------+");
	}

	private void initData() {
		// Keeps only the date: a start at 14:35 becomes 00:00:00 of the same day, so
		// getTimeInMillis gives the day start.
		mChooseDate = Calendar.getInstance();

		int year = mChooseDate.get(Calendar.YEAR);
		int month = mChooseDate.get(Calendar.MONTH);
		int day = mChooseDate.get(Calendar.DAY_OF_MONTH);
		mChooseDate.clear();
		mChooseDate.set(year, month, day);
		mChooseDateTextView.setText(String.format("%02d-%02d-%02d", mChooseDate.get(Calendar.YEAR),
				mChooseDate.get(Calendar.MONTH) + 1, mChooseDate.get(Calendar.DAY_OF_MONTH)));

		mChannel = MCUApp.sMc;
		// Adapts the Channel calls used by Api and the player to the TSChannel connection. Each
		// catches its exceptions and returns a fallback instead: 0, null, false or -1. Request ids
		// are narrowed to a byte.
		mChannelWrapper = new Channel() {
			// Server settings are read once, when the adapter is created, and back
			// shouldFixAddress and getOriginalIP.
			MCUApp.ServerParam param = MCUApp.getDefaultServer(getApplication());
			@Override public int getPriority() {
				try {
					return mChannel.getPriority();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return 0;
			}

			@Override public String getEPID() {
				try {
					return mChannel.getEPID();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override public boolean isPlatform() {
				try {
					return mChannel.isPlatform();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return false;
			}

			@Override public int sendRequestNoResponse(int reqId, String idx, String req) {
				try {
					return mChannel.sendRequestNoResponse((byte)reqId, idx, req);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return -1;
			}

			@Override public int requestWithResponse(int reqid, String idx, String[] req) {
				// rt stays -1 if either exception is thrown.
				int rt = -1;
				try {
					Log.d(TAG, "REQ<< " + req[0]);
					rt = mChannel.requestWithResponse((byte)reqid, idx, req);
					Log.d(TAG, "RSP>> " + req[0]);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return rt;
			}

			@Override
			public boolean shouldFixAddress() {
				return param.mFixAddr;
			}

			@Override
			public String getOriginalIP() {
				return param.mAddress;
			}
		};

		// The first query, for today, runs on its own pool; shutdown still lets the submitted task
		// run but accepts no more.
		mQueryTask = new QueryVodFileTask();
		//使用2个线程的线程池
		ExecutorService executorService = Executors.newFixedThreadPool(2);
		//在线程池中执行查询任务
		mQueryTask.executeOnExecutor(executorService);
		// the pool's threads end once its query has run
		executorService.shutdown();
	}

	@Override protected void onResume() {
		super.onResume();
	}

	@Override protected void onPause() {
		super.onPause();
	}

	private void initView() {
		// A missing or empty name leaves the toolbar unset.
		String camera_name = getIntent().getStringExtra(KEY_SOURCE_NAME);
		if (!TextUtils.isEmpty(camera_name)) {
			initToolbar(camera_name);
		}
		
		mResInfo = getIntent().getParcelableExtra(KEY_SOURCE);
		mPlayTimeTextView = (TextView)findViewById(R.id.tv_play_time);
		mChooseDateTextView = (TextView)findViewById(R.id.tv_date);
		mChooseDateViewGroup = (ViewGroup) findViewById(R.id.rl_choose_date);
		mChooseDateViewGroup.setOnClickListener(this);
		mVideoPlayer = (VideoPlayer)findViewById(R.id.vp_video_player);
		mVideoPlayer.setSurfaceTextureListener(this);
		mTimeLine = (TimeLineView2)findViewById(R.id.tlvg_time_line);
		mTimeLine.setOnTimeLineScrollChangeListener(this);
		mPlayBtn = (ImageButton)findViewById(R.id.ib_play_btn);
		mPauseBtn = (ImageButton)findViewById(R.id.ib_pause_btn);
		mPlayBtn.setOnClickListener(this);
		mPauseBtn.setOnClickListener(this);
		mSlowBtn = (ImageButton)findViewById(R.id.ib_slow_btn);
		mFastBtn = (ImageButton)findViewById(R.id.ib_next_btn);
		mSlowBtn.setOnClickListener(this);
		mFastBtn.setOnClickListener(this);
		mSlowText =(TextView) findViewById(R.id.tv_slow_text);
		mNextText = (TextView) findViewById(R.id.tv_next_text);

		//切换设备录像/云录像按钮
		switchRecordBtn = (Button)findViewById(R.id.switch_record_btn);
		// Device records are the default, and the button text matches.
		bCloudRecord = false;
		switchRecordBtn.setText(getString(R.string.device_record));
		switchRecordBtn.setOnClickListener(view -> {
			doSwitchRecord();
		});

	}

	/**
	 * Shows a popup of record types just above the switch button. The layout is measured at
	 * exactly the button's width and at most the screen's height. The y offset moves it up by its
	 * own height plus the button's: with popH 200, h 96 and density 3, y is (int)(-298.5), which
	 * is -298.
	 */
	void doSwitchRecord() {
		int w = switchRecordBtn.getWidth();
		int h = switchRecordBtn.getHeight();
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.record_type_switch_pop, null, false);
		layout.measure(View.MeasureSpec.makeMeasureSpec(w,View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.AT_MOST));
		int popW = layout.getMeasuredWidth();
		int popH = layout.getMeasuredHeight();

		mRecordTypePopUpWnd = new PopupWindow(layout, popW,popH);

		TransitionDrawable transitionDrawable = (TransitionDrawable) getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark);
		mRecordTypePopUpWnd.setBackgroundDrawable(transitionDrawable);
		// Focusable, so the popup takes key input while it is shown.
		mRecordTypePopUpWnd.setFocusable(true);
		mRecordTypePopUpWnd.showAsDropDown((View)switchRecordBtn.getParent(),getResources().getDisplayMetrics().widthPixels - w,
				(int) (-popH - h - getResources().getDisplayMetrics().density +0.5f ));

	}

	/**
	 * Needs mRecordTypePopUpWnd, which doSwitchRecord creates, before it can dismiss it. It then
	 * selects device records and queries again; onCloudRecord does the same for cloud records.
	 */
	public void onDeviceRecord(View view) {
		bCloudRecord = false;
		switchRecordBtn.setText(getString(R.string.device_record));
		mRecordTypePopUpWnd.dismiss();
		doQueryAndPlay();
	}

	public void onCloudRecord(View view) {
		bCloudRecord = true;
		switchRecordBtn.setText(getString(R.string.cloud_record));
		mRecordTypePopUpWnd.dismiss();
		doQueryAndPlay();
	}

	/**
	 * Cancels the running query with interruption. AsyncTask then skips its onPostExecute, so its
	 * list never replaces the new one. It stops the current player and resets the controls before
	 * starting a fresh query for the current date and record type.
	 */
	private void doQueryAndPlay() {
		if (mQueryTask != null) mQueryTask.cancel(true);

		if(null != mMediaPlayer ) {
			mMediaPlayer.stop();
			mMediaPlayer = null;
			mPlayBtn.setVisibility(View.VISIBLE);
			mPauseBtn.setVisibility(View.INVISIBLE);
			mNextText.setText("");
			mSlowText.setText("");
		}
		mQueryTask = new QueryVodFileTask();
		//使用2个线程的线程池
		ExecutorService executorService = Executors.newFixedThreadPool(2);
		//在线程池中执行查询任务
		mQueryTask.executeOnExecutor(executorService);
		// the pool's threads end once its query has run
		executorService.shutdown();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels the query and drops queued messages, so no player start or position update runs
		// after destroy.
		if (mQueryTask != null) mQueryTask.cancel(true);
		mQueryTask = null;
		handler.removeMessages(MEDIA_PLAYER_START);
		handler.removeMessages(UPDATE_VOD_FILE_PLAY_POSITION);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		// Home closes the screen; every item is reported as handled.
		if(id == android.R.id.home) {
			finish();
		}

		return true;
	}

	/**
	 * The date dialog opens on mChooseDate as it stands when the dialog is first built for this
	 * id.
	 */
	@Override protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == DATE_DIALOG) {
			this.dialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				}
			}, mChooseDate.get(Calendar.YEAR), mChooseDate.get(Calendar.MONTH),
					mChooseDate.get(Calendar.DAY_OF_MONTH)) {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					super.onClick(HistoryVideoActivity.this.dialog, which);
					if (which == DialogInterface.BUTTON_POSITIVE) {
						DatePicker date = HistoryVideoActivity.this.dialog.getDatePicker();
						// Clearing before setting the three fields keeps the time of day at
						// midnight, as in initData.
						mChooseDate.clear();
						mChooseDate.set(Calendar.YEAR, date.getYear());
						mChooseDate.set(Calendar.MONTH, date.getMonth());
						mChooseDate.set(Calendar.DAY_OF_MONTH, date.getDayOfMonth());
						mChooseDateTextView.setText(String.format("%02d-%02d-%02d", mChooseDate.get(Calendar.YEAR),
								mChooseDate.get(Calendar.MONTH) + 1, mChooseDate.get(Calendar.DAY_OF_MONTH)));
						//点击日期后
						doQueryAndPlay();
					}
				}
			};
		}
		return this.dialog;
	}

	@Override public void onClick(View v) {
		switch(v.getId()) {
			case R.id.rl_choose_date: {
				// Opens the date dialog; a confirmed date triggers a new query from
				// onCreateDialog.
				showDialog(DATE_DIALOG);
				break;
			} case R.id.ib_play_btn: {
				// Play returns to normal speed and restarts the position loop that pause stopped.
				if (mMediaPlayer != null) {
					mSpeed = 1;
					mMediaPlayer.setSpeed(mSpeed);
					mMediaPlayer.play();
					mNextText.setText("");
					mSlowText.setText("");
					mPauseBtn.setVisibility(View.VISIBLE);
					mPlayBtn.setVisibility(View.INVISIBLE);
					handler.sendEmptyMessage(UPDATE_VOD_FILE_PLAY_POSITION);
				}
				break;
			} case R.id.ib_pause_btn: {
				if (mMediaPlayer != null) {
					mMediaPlayer.pause();
					mPauseBtn.setVisibility(View.INVISIBLE);
					mPlayBtn.setVisibility(View.VISIBLE);
					handler.removeMessages(UPDATE_VOD_FILE_PLAY_POSITION);
				}
				break;
			} case R.id.ib_slow_btn: {
				if (mMediaPlayer != null) {
					// Halves with a floor of 0.25: 1, 0.5, 0.25, 0.25. Speeds above 1 show in the
					// fast label, below 1 in the slow label, and 1 clears both.
					mSpeed = Math.max(mSpeed / 2, 0.25f);
					Log.d(TAG, "speed " + mSpeed);
					mMediaPlayer.setSpeed(mSpeed);
					mNextText.setText(String.valueOf(mSpeed));
					if(mSpeed > 1) {
						mNextText.setText(String.valueOf(mSpeed));
						mSlowText.setText("");
					} else if (mSpeed == 1) {
						mNextText.setText("");
						mSlowText.setText("");
					} else {
						mNextText.setText("");
						mSlowText.setText(String.valueOf(mSpeed));
					}
				}
				break;
			} case R.id.ib_next_btn: {
				if (mMediaPlayer != null) {
					// Doubles with a cap of 8: 0.25, 0.5, 1, 2, 4, 8, 8.
					mSpeed = Math.min(mSpeed * 2, 8);
					mMediaPlayer.setSpeed(mSpeed);
					if(mSpeed > 1) {
						mNextText.setText(String.valueOf(mSpeed));
						mSlowText.setText("");
					} else if (mSpeed == 1) {
						mNextText.setText("");
						mSlowText.setText("");
					} else {
						mNextText.setText("");
						mSlowText.setText(String.valueOf(mSpeed));
					}
				}
				break;
			}
		}
	}

	/**
	 * While the timeline is dragged, position updates stop, so the loop does not move the pointer
	 * back.
	 */
	@Override public void onTimeBegin() {
		handler.removeMessages(UPDATE_VOD_FILE_PLAY_POSITION);
	}

	/**
	 * Shows the dragged position, for example 3725 seconds as 01:02:05.
	 */
	@Override public void onTimeChanged(int seconds) {
		int hour = seconds / 3600;
		seconds %= 3600;
		int minute = seconds / 60;
		seconds %= 60;
		mPlayTimeTextView.setText(String.format("%02d:%02d:%02d",
				hour, minute, seconds));
	}

	@Override public void onTimeFinish(int seconds) {
		// Turns seconds since midnight into epoch seconds and takes the first listed file whose
		// begin and end both enclose it, ends included.
		long currentTime = mChooseDate.getTimeInMillis() / 1000 + seconds;
		boolean found = false;
		for (VodFileInfo item : mVodFileList) {
			if (item.mBegin > currentTime) continue;
			if (item.mEnd < currentTime) continue;

			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer = null;
			}
			mCurrentPlayVodFile = item;
			// For example, a file that began 29000 seconds after midnight and a drag to 30000 give
			// a start offset of 1000000 ms.
			mCurrentPlayVodFile.mStartTime = (int)(currentTime - mCurrentPlayVodFile.mBegin) * 1000;
			mCurrentPlayVodFile.mProgress = mCurrentPlayVodFile.mStartTime;
			handler.sendEmptyMessage(MEDIA_PLAYER_START);
			found = true;
			break;
		}
		// When no file covers the dragged time, the loop restarts only if the player is still
		// playing, which puts the pointer back at the real position.
		if (!found) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying())
				handler.sendEmptyMessage(UPDATE_VOD_FILE_PLAY_POSITION);
		}
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the action bar to leave more room for the video; portrait shows it
		// again.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
	}

	/**
	 * Queries the recorded files of mChooseDate on a pool thread and applies the result to the
	 * list and timeline on the UI thread.
	 */
	private class QueryVodFileTask extends AsyncTask<Void, Void, List<VodFileInfo>> {
		// Each query keeps its own result, so a cancelled one that still runs changes no other.
		private int queryResult = 0;

		@Override protected void onPreExecute() {
			super.onPreExecute();
			// The old files, markers and pointer are cleared before the new query runs.
			mVodFileList.clear();
			handler.removeMessages(UPDATE_VOD_FILE_PLAY_POSITION);
			mTimeLine.clearMarker();
			mTimeLine.setPointerPos(0);
		}



		@Override protected List<VodFileInfo> doInBackground(Void... voids) {
			// The window is from midnight to the next midnight, in seconds. Day + 1 rolls over
			// through Calendar, so January 31 gives February 1.
			long beginTime = mChooseDate.getTimeInMillis() / 1000;
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			calendar.set(mChooseDate.get(Calendar.YEAR), mChooseDate.get(Calendar.MONTH),
					mChooseDate.get(Calendar.DAY_OF_MONTH) + 1);
			long endTime = calendar.getTimeInMillis() / 1000;
			VodFileFilter vodFileFilter = new VodFileFilter(0, Integer.MAX_VALUE, beginTime,
					endTime, 0);
			// The files go into a list of this query's own, which becomes the shared file list on
			// the UI thread. mStartTime, mProgress and the start message all refer to its entries.
			List<VodFileInfo> vodFileList = new ArrayList<VodFileInfo>();
			ResInfo info = new ResInfo(mResInfo.getPuid(), "SG", 0);
			if(!bCloudRecord) {
				queryResult = Api.queryVodFiles(mChannelWrapper, info, vodFileFilter, vodFileList, mResInfo.getIdx());
			}
			else {
				queryResult = Api.queryCSSVodFiles(mChannelWrapper, info, vodFileFilter,vodFileList);
			}
			return vodFileList;
		}

		@Override protected void onPostExecute(List<VodFileInfo> vodFileInfos) {
			super.onPostExecute(vodFileInfos);
			// The list is replaced even when the query fails, so it then holds whatever the query
			// wrote before returning.
			mVodFileList = vodFileInfos;
			// A non-zero result is shown as translated text, and no markers or playback follow.
			if(queryResult != 0) {
				Toast.makeText(HistoryVideoActivity.this, DisplayFilter.translate(HistoryVideoActivity.this, queryResult),Toast.LENGTH_SHORT).show();
				return;
			}
			long beginTime = mChooseDate.getTimeInMillis() / 1000;
			for (VodFileInfo item : vodFileInfos) {
				// Offsets are clamped to the 86400-second day: a file that began 600 seconds
				// before midnight marks from 0.
				int begin = (int)(item.mBegin - beginTime);
				int end = (int)(item.mEnd - beginTime);
				begin = Math.max(begin, 0);
				end = Math.min(end, 60 * 60 * 24);
				mTimeLine.markInterval(begin, end, true);
			}
			if (vodFileInfos.size() != 0) {
				//播放第一段
				mCurrentPlayVodFile = vodFileInfos.get(0);
				mCurrentPlayVodFile.mStartTime = 0;
				// A first file that began before midnight starts at the day's start: 600 seconds
				// early gives mStartTime 600000.
				if (beginTime >= mCurrentPlayVodFile.mBegin) {
					mCurrentPlayVodFile.mStartTime = (int)(beginTime - mCurrentPlayVodFile.mBegin) * 1000;
					mCurrentPlayVodFile.mProgress = mCurrentPlayVodFile.mStartTime;
				}
				handler.sendEmptyMessage(MEDIA_PLAYER_START);
			} else {
				Toast.makeText(HistoryVideoActivity.this, R.string.no_record_file, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
