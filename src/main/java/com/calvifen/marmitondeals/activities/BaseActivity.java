package com.calvifen.marmitondeals.activities;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.calvifen.marmitondeals.DealsApplication;

/**
 * Common superclass of the app's screens: keeps the application's current activity up to date.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        DealsApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        clearCurrentActivity();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearCurrentActivity();
        super.onDestroy();
    }

    /**
     * Forgets this activity only if it is still the current one (another may already be resumed).
     */
    private void clearCurrentActivity() {
        Activity current = DealsApplication.getInstance().getCurrentActivity();
        if (this.equals(current)) {
            DealsApplication.getInstance().setCurrentActivity(null);
        }
    }
}
