package com.melraro.android.mcu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

import com.melraro.android.mcu.fragment.ShortVideoFragment;

/**
 * Plays one short clip full screen: the host of ShortVideoFragment, whose arguments travel in the
 * extra "bundle", as with ImageGalleryActivity.
 */
public class ShortVideoActivity extends AppCompatActivity {

    public static class Builder {
        private final FragmentActivity mActivity;
        private final Bundle b = new Bundle();

        public Builder(FragmentActivity activity) {
            mActivity = activity;
        }

        public Builder setUri(Uri uri) {
            b.putParcelable(ShortVideoFragment.EXTRA_URI, uri);
            return this;
        }

        public void build() {
            Intent in = new Intent(mActivity, ShortVideoActivity.class);
            in.putExtra("bundle", b);
            mActivity.startActivity(in);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager has restored the fragment already.
        if (savedInstanceState == null) {
            Fragment fragment = new ShortVideoFragment();
            fragment.setArguments(getIntent().getBundleExtra("bundle"));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
