/*
 * Shows the app's version label, routes inflation through ViewPump by wrapping the base context,
 * and closes when the action bar's up arrow is pressed.
 */
package com.brarono.pollutionmap.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.brarono.pollutionmap.R;
import com.brarono.pollutionmap.util.AppUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        // The wrap has to happen here, before onCreate inflates any layout, or the views would be
        // inflated without ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, and the check avoids
        // a NullPointerException.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("About");

        TextView versionTv = findViewById(R.id.version_tv);
        versionTv.setText("Version " + AppUtils.getAppVersionName(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow's id, and finishing pops this screen instead of
        // starting another.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
