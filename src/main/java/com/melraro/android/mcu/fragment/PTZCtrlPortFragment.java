/*
 * Portrait PTZ control pane that adds preset positions. Tapping a button in the preset container
 * moves the camera to the number on its label, and a long press asks to store the current position
 * under that number. The "more" button opens a PresetPositionPopWindow, whose callbacks lead into
 * the same move and set methods. Commands go through MCHelper with the inherited mChannel and
 * mResInfo, and are skipped while either one is null.
 */
package com.melraro.android.mcu.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.mcu.R;
import com.melraro.android.mcu.view.PresetPositionPopWindow;
import com.melraro.client.MCHelper;

import javax.xml.parsers.ParserConfigurationException;

public class PTZCtrlPortFragment extends BasePTZCtrlPaneFragment implements View.OnClickListener, PresetPositionPopWindow.OnPtzPositionListener {
	private Button presetPosMoreBtn;
	private PresetPositionPopWindow popWindow;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inherited view field has to be set here because initPtzPos, called from
		// onViewCreated, reads it.
		view = inflater.inflate(R.layout.fragment_ptz_ctrl_port, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initPtzPos();
	}

	/**
	 * 初始化 预制位
	 */
	private void initPtzPos(){
		// Every child of this container must be a Button whose text is an integer, otherwise the
		// casts or parseInt throw.
		final ViewGroup container = (ViewGroup) view.findViewById(R.id.preset_pos_container);
		presetPosMoreBtn = (Button) view.findViewById(R.id.preset_pos_more);
		presetPosMoreBtn.setOnClickListener(this);
		final View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button btn = (Button) v;
				final int pos = Integer.parseInt(btn.getText().toString());
				// After a tap, every preset button is disabled and greyed for one second and then
				// re-enabled with blue text, which throttles repeated move commands.
				btn.setEnabled(false);
				movePresetPos(pos);
				for (int i = 0; i < container.getChildCount(); i++) {
					Button child = (Button) container.getChildAt(i);
					child.setEnabled(false);
					child.setTextColor(getResources().getColor(R.color.disabled_text));
				}
				btn.postDelayed(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < container.getChildCount(); i++) {
							Button child = (Button) container.getChildAt(i);
							child.setEnabled(true);
							// the button's resources: the fragment may have left its activity within the second
							child.setTextColor(child.getResources().getColor(R.color.holo_blue_light));
						}
					}
				},1000*1);
			}
		};
		View.OnLongClickListener olc = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final TextView view = (TextView) v;
				// A long press stores a preset instead of moving to it; returning true stops a
				// click from following.
				final int index = Integer.parseInt(view.getText().toString());
				setPresetPos(index);
				return true;
			}
		};

		for (int i = 0; i < container.getChildCount();i++){
			View child = container.getChildAt(i);
			child.setOnClickListener(ocl);
			child.setOnLongClickListener(olc);
		}
	}

	/**
	 * 设置预制位
	 */
	private void setPresetPos(final int pos){
		// Asks for confirmation first; only the OK button sends the set command.
		new AlertDialog.Builder(getActivity())
				.setMessage(String.format(getString(R.string.sure_to_set_preset_pos_x), pos))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The command is skipped while no channel or resource is bound.
							if (mChannel != null && mResInfo != null) {
								MCHelper.setPTZPosition(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), pos);
							}
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setTitle(R.string.set_preset_pos).show();
	}

	/**
	 * 移到预制位置
	 * @param pos 预制位置
	 */
	private void movePresetPos(int pos){
		// The toast appears even when no channel is bound and no move is sent.
		Toast.makeText(getActivity(), String.format(getString(R.string.move_to_position_x), pos), Toast.LENGTH_SHORT).show();
		if (mChannel != null && mResInfo != null) {
			MCHelper.movePTZ2Position(mChannel, mResInfo.getPuid(), mResInfo.getIdx(), pos);
		}
	}


	@Override
	public void onClick(View v) {
		// The popup is created on the first tap of the "more" button and reused after that, with
		// this fragment as its listener.
		if (popWindow == null) {
			popWindow = new PresetPositionPopWindow(getActivity());
			popWindow.setOnPtzPositionListener(this);
		}
		popWindow.showPopupWindow();
	}

	/**
	 * 屏幕方向改变时调用
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// In landscape an open popup is dismissed; in portrait nothing changes.
		boolean land = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (land){
            if (popWindow != null && popWindow.isShowing()){
                popWindow.dismiss();
            }
        }
	}

	@Override
	public void onSetPTZPosition(int pos) {
		setPresetPos(pos);
	}

	@Override
	public void onMovePTZ2Position(int index) {
		movePresetPos(index);
	}
}
