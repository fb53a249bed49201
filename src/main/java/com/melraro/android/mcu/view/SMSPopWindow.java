/*
 * Shows a bottom popup over a translucent black backdrop with two actions for one peer unit, which
 * showSMSView must supply before any click. The SMS button picks an operation id from the peer's
 * online state. It sends that id off the UI thread through MCHelper.sendlineSMS on the shared
 * MCUApp.sMc channel, then toasts the outcome and closes on success. The position button, offered
 * only when the peer has no coordinates, opens EMapActivity with the peer. Releasing a touch on
 * the backdrop above pop_layout also closes the popup.
 */
package com.melraro.android.mcu.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.melraro.android.mcu.MCUApp;
import com.melraro.android.mcu.R;
import com.melraro.android.mcu.activity.EMapActivity;
import com.melraro.channel.MC;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.common.DisplayFilter;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * 弹出手机短信窗口
 */
public class SMSPopWindow extends PopupWindow implements View.OnClickListener {

    private Button buttonSMS;
    private Button buttonPoint;
    private PeerUnit  peerUnit;
    /**
     * Holds the latest send; doTask cancels any earlier one before starting a new one.
     */
    private AsyncTask<Void, Void, Integer> sendTask;

    public SMSPopWindow(Context context) {

        this.context = context;

        LayoutInflater mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        conentView = mLayoutInflater.inflate(R.layout.sms_popup, null);
        this.setContentView(conentView);
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupAnimation);
        // Black at alpha 0xb0, dimming the screen behind the panel.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        this.setBackgroundDrawable(dw);

        // On ACTION_UP, y is compared with pop_layout's top in content-view coordinates: with the
        // top at 800 px, a release at y=300 dismisses and one at y=900 does not. Every touch is
        // consumed.
        conentView.setOnTouchListener((v, event) -> {
            int height = conentView.findViewById(R.id.pop_layout).getTop();
            int y = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (y < height) {
                    dismiss();
                }
            }
            return true;
        });

        initView();
    }

    /**
     * 弹出短信操作窗口
     * @param parent --
     * @param peerUnit --
     */
    public void showSMSView(View parent, PeerUnit peerUnit) {
        if (isShowing()) {
            dismiss();
        } else {
            this.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            this.peerUnit = peerUnit;
            // Label matches what onClick will send: an online peer is offered the offline SMS, an
            // offline peer the online one.
            if (peerUnit.isOnline()) {
                buttonSMS.setText(R.string.send_off_sms);
            } else {
                buttonSMS.setText(R.string.send_on_sms);
            }

            // Latitude and longitude both exactly zero count as no stored location; only then is
            // the set-point button shown.
            if ((this.peerUnit.getLat() == 0) && (this.peerUnit.getLng() == 0)) {
                buttonPoint.setVisibility(View.VISIBLE);
            } else {
                buttonPoint.setVisibility(View.GONE);
            }
        }
    }

    private View conentView;

    private Context context;

    private void initView() {

        buttonSMS = (Button) conentView.findViewById(R.id.msg_online);

        buttonSMS.setOnClickListener(this);

        buttonPoint = (Button)conentView.findViewById(R.id.set_point);
        buttonPoint.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Reads peerUnit, so this relies on showSMSView having run first.
        if (v.getId() == buttonSMS.getId()) {
            String optId;
            if (peerUnit.isOnline()) {
                optId = "C_ES_SendOfflineSMS";
            } else {
                optId = "C_ES_SendOnlineSMS";
            }

            doTask(optId);

        } else if (v.getId() == buttonPoint.getId()) {

            Intent intent = new Intent(context, EMapActivity.class);
            // Passes the peer object itself, so PeerUnit must be Parcelable or Serializable for
            // putExtra to accept it.
            intent.putExtra("com.melraro.android.mcu.EMapActivity.EXTRA_TARGET_OBJ", peerUnit);
            intent.putExtra("com.melraro.android.mcu.EMapActivity.EXTRA_MAP_COLLECT", true);
            context.startActivity(intent);

            dismiss();
        }
    }

    private void doTask(final String optID) {

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a superseded send
        // neither toasts nor dismisses.
        if (sendTask != null) {
            sendTask.cancel(true);
            sendTask = null;
        }

        sendTask = new AsyncTask<Void, Void, Integer>(){

            @Override
            protected Integer doInBackground(Void... params) {
                // Each of the four checked exceptions is printed and turned into -1, which
                // onPostExecute treats like any other nonzero code.
                try {
                    return onBackgroundSend(optID);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Zero means success; the toast text reads peerUnit's online state at completion
                // time, and any other code is turned into display text by DisplayFilter.translate.
                if (result == 0) {
                    if (peerUnit.isOnline()) {
                        Toast.makeText(context, R.string.off_line_sms_toast, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(context, R.string.on_line_sms_toast, Toast.LENGTH_SHORT)
                                .show();
                    }
                    SMSPopWindow.this.dismiss();
                } else{
                    Toast.makeText(context, DisplayFilter.translate(result), Toast.LENGTH_SHORT)
                            .show();
                }
                super.onPostExecute(result);
            }

        };

        sendTask.execute();
    }

    private int onBackgroundSend(String optID)
            throws InterruptedException, ParserConfigurationException, SAXException, IOException {

        MC mc = MCUApp.sMc;
        // A missing channel throws IOException, which doInBackground turns into -1.
        if (null == mc) {
            throw new IOException("broken channel!");
        }
        return MCHelper.sendlineSMS(mc, peerUnit, optID);
    }
}
