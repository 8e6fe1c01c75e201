/*
 * Shows the terms page, bundled as an HTML asset, in a WebView on a screen with no title and a
 * back arrow, and logs the screen view.
 */
package com.calvifen.marmitondeals.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;

import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.util.Constants;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_legals)
public class LegalsActivity extends BaseActivity {

    @ViewById(R.id.legals_webview)
    WebView legalsWebview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left_white_36dp);
    }

    @AfterViews
    public void setupView(){

        // GA
        DealsApplication.sharedInstance.sendGAScreen(Constants.GA_SCREEN_LEGAL_NOTICE);

        // The null check skips loading when the layout has no view with the legals_webview id.
        if (legalsWebview != null)
            legalsWebview.loadUrl("file:///android_asset/html/cgu.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow acts as the back key, and the item still goes on to the superclass
        // handler.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
