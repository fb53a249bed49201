/*
 * Abstract two-choice screen for picking between live streaming and transcoding, stored as "0" or
 * "1" under the preference key KEY_SHARE. onCreate calls the subclass's setData after the views
 * are bound and before the stored value is read, so setData must set KEY_SHARE. The sel_on mark is
 * drawn on the saved choice, and each click handler moves the mark and saves the new value with a
 * synchronous commit.
 */
package com.melraro.android.mcu.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melraro.android.mcu.R;

abstract public class BaseCheckActivity extends BaseActivity {
    ImageView liveImage;
    ImageView transcodImage;
    TextView textViewTitle1;
    TextView textViewTitle2;

    private SharedPreferences pref;

    /**
     * Set by the subclass in setData. onCreate reads it right after that call.
     */
    protected String KEY_SHARE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_activity);
        ButterKnife.bind(this);
        setData();
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing value defaults to "0", so live streaming is selected on first use. Any other
        // number selects transcoding, and a non-numeric string throws NumberFormatException.
        if (Integer.parseInt(pref.getString(KEY_SHARE, "0")) == 0) {
            liveImage.setImageResource(R.drawable.sel_on);
            transcodImage.setImageResource(android.R.color.transparent);
        } else{
            liveImage.setImageResource(android.R.color.transparent);
            transcodImage.setImageResource(R.drawable.sel_on);
        }

    }
    protected abstract void setData();

    public void onLiveClick(){
        liveImage.setImageResource(R.drawable.sel_on);
        transcodImage.setImageResource(android.R.color.transparent);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_SHARE, "0");
        editor.commit();

    }

    public void onTranscoding(){
        liveImage.setImageResource(android.R.color.transparent);
        transcodImage.setImageResource(R.drawable.sel_on);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_SHARE, "1");
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tool_bar, menu);
        return true;
    }
}
