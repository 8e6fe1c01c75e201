/*
 * Shows a web page inside the app in one of two modes, full or light, taking the URL, title, mode
 * and analytics screen name either from intent extras or from the query of a deeplink. onCreate
 * reads notification and deeplink data first, because a deeplink fills those fields and stops the
 * extras from being read, then configures the WebView and loads currentUrl. In full mode the
 * nested WebViewClient keeps link clicks inside the WebView and records them on two URL stacks
 * that the backward and forward menu items pop, and supportInvalidateOptionsMenu rebuilds the menu
 * so item visibility follows the stacks. In light mode http(s) links go to an external ACTION_VIEW
 * activity. The chrome client swaps the WebView for a full-screen container while a custom (video)
 * view is shown.
 */
package com.calvifen.marmitondeals.activities.webview;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.calvifen.common.analytics.ga.GATracker;
import com.calvifen.common.aufcommon.deeplink.DeeplinkListener;
import com.calvifen.common.notification.NotificationListener;
import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.activities.CardsActivity_;
import com.calvifen.marmitondeals.util.AnalyticsManager;
import com.calvifen.marmitondeals.util.Constants;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.ArrayList;

public class WebViewActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        DeeplinkListener {

    public static final String INTENT_MESSAGE_ID = "messageID";
    public static final String INTENT_WEBVIEW_TITLE = "webview_title";
    public static final String INTENT_WEBVIEW_URL = "webview_url";
    public static final String INTENT_WEBVIEW_TYPE = "webview_type";
    public static final String INTENT_WEBVIEW_SMART = "webview_smart";
    public static final String INTENT_WEBVIEW_GA_SCREEN = "webview_ga_screen";

    /**
     * URLs the backward item returns to, most recent last; filled by in-page navigation in full
     * mode and by forward moves, and emptied from the end.
     */
    private ArrayList<String> backUrl = new ArrayList<>();
    /**
     * URLs the backward item moved away from, most recent last; a new in-page link adds to backUrl
     * but leaves this list as it is.
     */
    private ArrayList<String> forwardUrl = new ArrayList<>();

    private ProgressBar progressBar;
    private WebView webView;
    /**
     * URL last loaded through this class's own paths; pushed onto and popped from the stacks, and
     * null when a deeplink carries no http(s) url.
     */
    private String currentUrl;
    /**
     * Non-null exactly while the chrome client shows a custom view; inCustomView, onKeyDown and
     * onStop read it.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout videoView;
    private myWebChromeClient mWebChromeClient;
    private myWebViewClient mWebViewClient;
    private WebViewEnum webViewType;
    /**
     * Current user agent with the app versions appended; stays null if the default user agent
     * already contains either version.
     */
    private String alreadySetUA;
    protected String messageId;
    protected String deeplink;
    protected Toolbar toolbar;
    private String title;
    private String gaScreen;

    /**
     * Only ever set to true, by checkNotificationInfo and checkDeeplinkInfo, so once set it stays
     * true for this instance, including after onNewIntent.
     */
    protected boolean fromNotification = false;
    protected boolean fromDeeplink = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        // Must run before the extras are read: a matching deeplink sets fromDeeplink and, through
        // onDeeplinkReceive, fills title, currentUrl, webViewType and gaScreen, so the branch
        // below skips the extras.
        checkNotificationInfo(getIntent());
        checkDeeplinkInfo(getIntent());

        // Toolbar
        View viewToolbar = findViewById(R.id.toolbar);
        // Only a real Toolbar becomes the support action bar; otherwise toolbar stays null.
        if (viewToolbar != null && viewToolbar instanceof Toolbar) {
            toolbar = (Toolbar) viewToolbar;
            setSupportActionBar(toolbar);
        }

        // Elements
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.webview);
        // Loader stays up until the chrome client reports progress 100, which calls
        // showContentView.
        showLoadingView();

        // Retrieve webview info
        if (!fromDeeplink) {
            Intent i = getIntent();
            // A missing title leaves it null, so the title and analytics block below is skipped.
            title = i.hasExtra(INTENT_WEBVIEW_TITLE) ? i.getStringExtra(INTENT_WEBVIEW_TITLE) : null;
            currentUrl = i.getStringExtra(INTENT_WEBVIEW_URL);
            // The mode travels as an enum ordinal and defaults to LIGHT_WEBVIEW; 1 selects
            // FULL_WEBVIEW, and a value outside 0..1 throws ArrayIndexOutOfBoundsException.
            webViewType = WebViewEnum.values()[i.getIntExtra(INTENT_WEBVIEW_TYPE, WebViewEnum.LIGHT_WEBVIEW
                    .ordinal())];
            gaScreen = i.getStringExtra(INTENT_WEBVIEW_GA_SCREEN);
        } else {
            // Build a pending intent to the home page
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(new Intent(this, CardsActivity_.class));

            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // updates its extras; it opens the cards screen on top of its parent stack.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentIntent(pendingIntent);
        }

        // Handle title
        if (title != null) {
            this.setTitle(title);
            // Screen name is the title formatted into the Constants.GA_SCREEN_WEBVIEW pattern.
            DealsApplication.sharedInstance.sendGAScreen(String.format(Constants.GA_SCREEN_WEBVIEW, title));
        }

        // WebView initialisation
        setWebviewUserAgent();
        webView.getSettings().setJavaScriptEnabled(true);
        videoView = findViewById(R.id.customViewContainer);

        mWebViewClient = new myWebViewClient();
        webView.setWebViewClient(mWebViewClient);
        mWebChromeClient = new myWebChromeClient();
        webView.setWebChromeClient(mWebChromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSaveFormData(true);
        // By now the user agent already carries both versions from the first call, so alreadySetUA
        // keeps its earlier value and is simply applied again.
        setWebviewUserAgent();

        // Handle URL
        webView.loadUrl(currentUrl);

        // Set transparent status bar
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(false);
        tintManager.setTintColor(ContextCompat.getColor(this, R.color.transparent));


        // Configure the action bar
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The two-argument getDrawable exists from API 21; older devices use the deprecated
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_white, getTheme());
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } else {
            @SuppressWarnings("deprecation") Drawable upArrow = getResources().getDrawable(R.drawable
                    .ic_close_white);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_webview, menu);

        MenuItem back = menu.findItem(R.id.backward);
        // Items are only made visible here, so their hidden default comes from the menu resource;
        // since this runs again after each supportInvalidateOptionsMenu, backward and forward
        // appear only in full mode with a non-empty stack.
        if (back != null && webViewType == WebViewEnum.FULL_WEBVIEW && !backUrl.isEmpty()) {
            back.setVisible(true);
        }

        MenuItem forward = menu.findItem(R.id.forward);
        if (forward != null && webViewType == WebViewEnum.FULL_WEBVIEW && !forwardUrl.isEmpty()) {
            forward.setVisible(true);
        }

        MenuItem refresh = menu.findItem(R.id.refresh);
        if (refresh != null && webViewType == WebViewEnum.FULL_WEBVIEW) {
            refresh.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // When opened from a deeplink, home starts the cards screen and this activity is
                // not finished; otherwise home just finishes it.
                if (fromDeeplink) {
                    Intent cardsIntent = new Intent(this, CardsActivity_.class);
                    startActivity(cardsIntent);
                } else {
                    finish();
                }
                break;
            case R.id.backward:
                if (!backUrl.isEmpty()) {

                    // Example: backUrl [A, B], currentUrl C gives forwardUrl [C], currentUrl B,
                    // backUrl [A].
                    forwardUrl.add(currentUrl);
                    currentUrl = backUrl.get(backUrl.size() - 1);
                    backUrl.remove(backUrl.size() - 1);

                    webView.loadUrl(currentUrl);
                }
                // Rebuilds the menu so the items' visibility matches the new stack sizes.
                supportInvalidateOptionsMenu();

                break;
            case R.id.forward:
                if (!forwardUrl.isEmpty()) {

                    // Mirror of backward: backUrl [A], currentUrl B, forwardUrl [C] gives backUrl
                    // [A, B], currentUrl C, forwardUrl empty.
                    backUrl.add(currentUrl);
                    currentUrl = forwardUrl.get(forwardUrl.size() - 1);
                    forwardUrl.remove(forwardUrl.size() - 1);

                    webView.loadUrl(currentUrl);
                }
                supportInvalidateOptionsMenu();
                break;

            case R.id.refresh:
                // Reloads the URL tracked here rather than the WebView's own URL, and does nothing
                // when a deeplink gave no http(s) url.
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                }
                supportInvalidateOptionsMenu();
                break;

            default:
                bReturn = super.onOptionsItemSelected(item);

        }

        return bReturn;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the fields are updated; nothing is reloaded, and since setIntent is not called,
        // getIntent in onResume still returns the intent that created the activity.
        checkNotificationInfo(intent);
        checkDeeplinkInfo(intent);
    }

    private void checkNotificationInfo(Intent intent) {

        // Runs only when a subclass implements NotificationListener; messageId is stored before
        // the listener receives the extras.
        if (this instanceof NotificationListener) {
            if (intent != null && intent.getExtras() != null) {

                if (intent.getExtras().containsKey(INTENT_MESSAGE_ID)) {

                    messageId = intent.getExtras().getString(INTENT_MESSAGE_ID);
                    intent.getExtras().remove(INTENT_MESSAGE_ID);

                    fromNotification = true;

                    ((NotificationListener) this).onNotificationReceive(intent.getExtras());
                }
            }
        }
    }

    private void checkDeeplinkInfo(Intent intent) {
        if (this instanceof DeeplinkListener) {
            // Without data on the intent nothing changes, and the extras path in onCreate is used.
            if (intent != null && !TextUtils.isEmpty(intent.getDataString())) {
                String deeplinkScheme = DealsApplication.getInstance().getCommonProvider().getDeeplinkScheme();
                if (!TextUtils.isEmpty(deeplinkScheme) && (intent.getDataString().startsWith(deeplinkScheme + "://") || intent
                        .getDataString().startsWith("http://") || intent.getDataString().startsWith("https://"))) {

                    fromDeeplink = true;

                    deeplink = intent.getDataString();
                    onDeeplinkReceive(deeplink);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // gaScreen may be null when neither the extra nor the "googletag" query parameter was
        // given.
        GATracker.sendScreen(this, gaScreen);
        webView.onResume();

        Intent intent = getIntent();
        if (intent != null) {

            // Intent from notification
            if (intent.hasExtra("batchPushPayload") && intent.hasExtra("fromPush")) {

                String notificationName;

                // Either of the two light host strings picks the light notification label; any
                // other host picks the full label.
                if (intent.getData().getHost().equals("light_webview") || intent.getData().getHost().equals
                        ("lite_webiew")) {
                    notificationName = getString(R.string.auf_notification_light_webview);
                } else {
                    notificationName = getString(R.string.auf_notification_full_webview);
                }

                AnalyticsManager.getInstance().onLaunchFromNotification(getApplicationContext(), notificationName, null);
            }

            // Intent from deeplink
            String deeplinkScheme = ((DealsApplication) getApplication()).getCommonProvider()
                    .getDeeplinkScheme();
            // Counts only data whose scheme equals the configured one exactly, so http(s) data
            // opened here is not reported; it runs on every resume of the same intent.
            if (intent.getData() != null && intent.getData().getScheme() != null && intent.getData()
                    .getScheme()
                    .equals(deeplinkScheme)) {

                AnalyticsManager.getInstance().onReceiveDeeplink(getApplicationContext(), this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops loading and detaches both clients so their callbacks, which reach into this
        // activity, stop before the field is cleared.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
        }
        webView = null;
        super.onDestroy();
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }

    /**
     * Delegates to the chrome client, which does nothing when no custom view is shown.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen during full-screen video restores the normal layout and tells the
        // WebView the custom view is gone.
        if (inCustomView()) {
            hideCustomView();
        }
    }

    @Override
    public void onDeeplinkReceive(@NonNull String deeplink) {
        // Matches the full-mode host text anywhere in the deeplink, query included; any other
        // deeplink selects light mode.
        if (deeplink.contains(getString(R.string.deeplink_host_full_webview))) {
            webViewType = WebViewEnum.FULL_WEBVIEW;
        } else {
            webViewType = WebViewEnum.LIGHT_WEBVIEW;
        }
        // getQueryParameter returns the decoded value or null when absent;
        // URLUtil.isNetworkUrl(null) is false, so a missing url also ends as null.
        currentUrl = Uri.parse(deeplink).getQueryParameter("url");
        // Only http and https pages open here: another scheme (javascript:, file:, ...) is not loaded
        if (!URLUtil.isNetworkUrl(currentUrl)) {
            currentUrl = null;
        }
        // Missing title or googletag parameters leave these fields null.
        title = Uri.parse(deeplink).getQueryParameter("title");
        gaScreen = Uri.parse(deeplink).getQueryParameter("googletag");
    }

    private void setWebviewUserAgent() {

        String userAgent = webView.getSettings().getUserAgentString();

        // Appends only when the user agent contains neither version: with versions v and n, a
        // default user agent UA becomes "UA; v; n".
        if (!userAgent.contains(DealsApplication.getInstance().getCommonProvider().getAppVersion())
                && !userAgent.contains(DealsApplication.getInstance().getVersionName())) {
            webView.getSettings().setUserAgentString(userAgent + "; " +
                    DealsApplication.getInstance().getCommonProvider().getAppVersion() + "; " +
                    DealsApplication.getInstance().getVersionName());
        }

        if (!userAgent.contains(DealsApplication.getInstance().getCommonProvider().getAppVersion())
                && !userAgent.contains(DealsApplication.getInstance().getVersionName())) {
            alreadySetUA = (userAgent + "; " +
                    DealsApplication.getInstance().getCommonProvider().getAppVersion() + "; " +
                    DealsApplication.getInstance().getVersionName());
        }

        // Passing null first resets to the WebView default, so when alreadySetUA is still null the
        // default user agent stays in place.
        webView.getSettings().setUserAgentString(null);
        webView.getSettings().setUserAgentString(alreadySetUA);
    }

    /**
     * The back key first passes through onKeyDown, which handles custom views and WebView history;
     * only what is left reaches here, and it closes the screen whatever the URL stacks hold.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onRefresh() {
        // Shows the loader again; progress 100 in the chrome client switches back to the content.
        showLoadingView();
        webView.loadUrl(currentUrl);
    }

    /**
     * Affiche le WebView du [WebViewActivity]
     */
    private void showContentView() {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }

        // The action bar is shown again here, after a full-screen video.
        getSupportActionBar().show();
    }

    /**
     * Affiche la vidéo en plein écran
     */
    private void showVideoView() {
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
        }

        // Lets the device sensor choose the orientation while the video plays.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Affiche le loader alors que la activity est en cours de chargement & d'initialisation
     */
    private void showLoadingView() {
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }
    }

    /**
     * Affiche la vue d'erreur lorsque le chargement de la page échoue
     */
    private void showErrorView() {

        // Hides the WebView, loader and video container together and makes no view visible; if
        // progress later reaches 100, onProgressChanged switches back to the content view.
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (videoView != null) {
            videoView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A full-screen custom view is closed first; only then does back step through the
            // WebView's own history.
            if (inCustomView()) {
                hideCustomView();
                res = true;
                return res;
            } else if (mCustomView == null && webView.canGoBack()) {
                webView.goBack();
                res = true;
                return res;
            }
            // otherwise fall through to default handling
        }

        res = super.onKeyDown(keyCode, event);

        return res;
    }

    class myWebChromeClient extends WebChromeClient {

        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // Forwards to the two-argument version; the requested orientation is not used.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // While a custom view is already shown, a new one is refused at once through its
            // callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
            } else {
                mCustomView = view;
                webView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);

                videoView.addView(view);
                customViewCallback = callback;

                showVideoView();
            }
        }

        @Override
        public void onProgressChanged(WebView webView, int progress) {
            // Progress runs from 0 to 100; only a complete load leaves the loading state.
            if (progress >= 100) {
                showContentView();
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public View getVideoLoadingProgressView() {

            // Inflated on first request and reused for every later video.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(WebViewActivity.this);

                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Nothing is shown, so there is nothing to restore.
            if (mCustomView == null) {
                return;
            } else {
                webView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);

                mCustomView.setVisibility(View.GONE);
                videoView.removeView(mCustomView);
                // Tells the WebView its custom view is gone; mCustomView is cleared last so
                // inCustomView stays true until the layout is restored.
                customViewCallback.onCustomViewHidden();

                showContentView();

                mCustomView = null;
            }

        }
    }

    class myWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Full mode keeps the link inside the WebView, pushes the old URL for the backward
            // item and returns true after loading it itself.
            if (webViewType == WebViewEnum.FULL_WEBVIEW) {
                backUrl.add(currentUrl);
                currentUrl = url;
                view.loadUrl(currentUrl);
                supportInvalidateOptionsMenu();
            } else {

                // A null url is treated as empty so the contains checks cannot throw.
                String urlString = url != null ? url : "";

                if (urlString.contains("http://") || urlString.contains("https://")) {

                    Uri uri = Uri.parse(url);

                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Replaces any title from the intent or deeplink with the loaded page's title.
            WebViewActivity.this.setTitle(view.getTitle());
            // Falls back to the page title when no screen name was given.
            GATracker.sendScreen(WebViewActivity.this, TextUtils.isEmpty(gaScreen) ? view.getTitle() :
                    gaScreen);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // The error view appears only when a description is present.
            if (description != null && getApplicationContext() != null) {
                showErrorView();
            }
        }

    }

}
