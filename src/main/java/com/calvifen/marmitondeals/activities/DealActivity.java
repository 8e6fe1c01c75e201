/*
 * Shows one deal as a collapsing header image above a vertical list of content blocks built from
 * the deal's contents. The deal comes from the launch extra, or, for a view intent carrying an id,
 * from a network request whose first result replaces the field and runs the same layout pass.
 * loadContentview inflates one view per content entry, appends a share block, and registers a
 * scroll listener. That listener toggles a sticky copy of the main call-to-action and logs once
 * when the share block is reached. Sharing and saving images first check storage permissions and
 * write a JPEG to external storage; onRequestPermissionsResult resumes the pending action after a
 * grant. Embedded web views send their navigations to openUrl and show full-screen video in a
 * container through the inner chrome client.
 */
package com.calvifen.marmitondeals.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calvifen.common.request.VolleyManager;
import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.activities.webview.WebViewActivity;
import com.calvifen.marmitondeals.activities.webview.WebViewEnum;
import com.calvifen.marmitondeals.components.appirater.Appirater_vMultiScreens;
import com.calvifen.marmitondeals.components.appirater.BuildEnum;
import com.calvifen.marmitondeals.model.object.CTAButton;
import com.calvifen.marmitondeals.model.object.Content;
import com.calvifen.marmitondeals.model.object.ContentTypeEnum;
import com.calvifen.marmitondeals.model.object.Deal;
import com.calvifen.marmitondeals.model.object.DynamicImage;
import com.calvifen.marmitondeals.model.request.DealJsonRequest;
import com.calvifen.marmitondeals.util.AnalyticsManager;
import com.calvifen.marmitondeals.util.Constants;
import com.calvifen.marmitondeals.util.UrlHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.opacapp.multilinecollapsingtoolbar.CollapsingToolbarLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

@EActivity(R.layout.activity_deal)
public class DealActivity extends BaseActivity implements Response.ErrorListener, Response.Listener<ArrayList<Deal>> {

    /**
     * These request codes tell onRequestPermissionsResult which action to resume after the
     * permission dialog, so the two values must differ.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE = 10;
    private static final int MY_PERMISSIONS_REQUEST_SHARE = 11;

    /**
     * Header image. Its drawing cache is the bitmap that shareDeal writes to disk and attaches.
     */
    @ViewById(R.id.deal_imageview)
    ImageView dealImageview;

    @ViewById(R.id.main_collapsing)
    CollapsingToolbarLayout mCollapsingToolbarLayout;

    /**
     * The view injected here is replaced in loadContentview by the button found inside the
     * inflated share block.
     */
    @ViewById(R.id.full_offer_share_button)
    Button shareButton;

    /**
     * Starts as an empty Deal, so it is non-null unless injection sets it to null. onResponse
     * overwrites it with the downloaded deal.
     */
    @Extra
    Deal deal = new Deal();

    private NestedScrollView scrollview;
    /**
     * The main call-to-action inside the content list. It stays null until a main CTA entry is
     * inflated, and until then the scroll listener leaves the sticky button alone.
     */
    private Button scrollViewCTAButton;

    /**
     * -1 means no id. Only the view-intent branch of setupView assigns a value, read from the URI
     * query.
     */
    private int dealid = -1;

    /**
     * Set for view intents. It selects which screen name is logged and makes Up open the cards
     * screen instead of going back.
     */
    private boolean isFromNotification = false;
    private ShareActionProvider mShareActionProvider;

    /**
     * Full-screen state shared with myWebChromeClient. mCustomView is non-null exactly while a
     * custom view is shown, and customViewCallback is what ends it.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout customViewContainer;
    /**
     * Holds only the chrome client of the last embed built; each web view keeps a reference to its
     * own client.
     */
    private myWebChromeClient mWebChromeClient;
    private View mCustomView;

    /**
     * Sticky copy of the main call-to-action. Its parent layout is shown or hidden as a whole.
     */
    private View stickyCTAButton;
    private BottomSheetDialog bottomSheetDialog;
    private View bottomSheet;
    /**
     * Set by a long press on a downloadable image, read by showBottomSheetDialog and the save row,
     * and cleared after a save.
     */
    private Bitmap sharedBitmap;
    private BottomSheetBehavior behavior;

    /**
     * Both maps are keyed by content order; for a repeated order the last entry wins. videos is
     * filled only when a player finishes preparing.
     */
    private SparseArray<WebView> webviews;
    private SparseArray<MediaPlayer> videos;
    /**
     * Makes the scroll-to-end event fire at most once per activity instance.
     */
    private boolean didScrollEnd = false;
    private View shareView;

    /**
     * getIntent returns the launch intent, so these events are sent again on every resume of this
     * screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();

        if (intent != null) {

            //Envoi batch pour analytic !!!!
            if (intent.hasExtra("batchPushPayload") && intent.hasExtra("fromPush")) {
                // Only a launch carrying both push extras counts as opened from a notification.
                String notificationCategory = getString(R.string.auf_notification_deal);
                AnalyticsManager.getInstance().onLaunchFromNotification(this.getApplicationContext(), notificationCategory, null);
            }

            String deeplinkScheme = ((DealsApplication) getApplication()).getCommonProvider().getDeeplinkScheme();
            // The scheme must equal the configured deep link scheme exactly; other view intents
            // still open the deal but are not reported as deep links.
            if (intent.getData() != null && intent.getData().getScheme() != null
                    && intent.getData().getScheme().equals(deeplinkScheme)) {
                AnalyticsManager.getInstance().onReceiveDeeplink(this.getApplicationContext(), this);
            }
        }
    }

    /**
     * Picks the deal source. A view intent always downloads by id. Otherwise the extra is shown
     * directly, and the rating prompt is checked.
     */
    @AfterViews
    public void setupView() {

        Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);

        customViewContainer = findViewById(R.id.customViewContainer);

        if (getIntent().getAction() == Intent.ACTION_VIEW) {
            Uri data = getIntent().getData();
            isFromNotification = true;
            // When both parameters are present the later check wins: "?id=5&dealid=7" yields
            // dealid 7. A non-numeric value makes parseInt throw NumberFormatException.
            if (data.getQueryParameterNames().contains("id"))
                dealid = Integer.parseInt(data.getQueryParameter("id"));
            if (data.getQueryParameterNames().contains("dealid"))
                dealid = Integer.parseInt(data.getQueryParameter("dealid"));

            // The label is "-1" when the URI has neither parameter; downloadDealinfo then sends no
            // request.
            DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_NOTIF_ACTION, Constants.GA_ACTION_DEAL_OPEN_FROM_NOTIF, String.valueOf(dealid));

            downloadDealinfo();
        } else if (deal != null) {
            // The extra already holds the full deal, so the layout is built immediately with no
            // network round trip.
            loadContentview();
            Appirater_vMultiScreens.checkAppirater(this, "appirater_click_cta", BuildEnum.PLAY_STORE);
        } else if (dealid != -1) {
            downloadDealinfo();
        }
    }


    /**
     * Returns true for the two handled items; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.deal_action_share:
                shareDeal();
                break;
            case android.R.id.home: {
                DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_BACK_BUTTON_CLICK, "");
                // A view intent may be the only entry in the task, so Up starts the cards screen
                // rather than popping back.
                if(isFromNotification){
                    Intent cardsIntent  = new Intent(this, CardsActivity_.class);
                    startActivity(cardsIntent);
                } else {
                    onBackPressed();
                }
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the share action handled above.
        getMenuInflater().inflate(R.menu.menu_deal, menu);

        return true;
    }

    /**
     * The Plus1 styles are applied last, so they are the appearances in effect.
     */
    private void setCollapsingToolbarLayoutTitle(String title) {
        mCollapsingToolbarLayout.setTitle(title);
        mCollapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.ExpandedAppBar);
        mCollapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBar);
        mCollapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.ExpandedAppBarPlus1);
        mCollapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.CollapsedAppBarPlus1);
    }

    /**
     * Precondition: sharedBitmap is set and storage permissions are granted. The bitmap is written
     * as a JPEG at quality 100 to image_share.jpg at the external storage root. Any failure
     * returns before the sheet is built. A null bitmap, as after a save, throws inside compress
     * and lands in the same catch.
     */
    private void showBottomSheetDialog() {
        File root = Environment.getExternalStorageDirectory();
        final File cachePath = new File(root.getAbsolutePath() + "/image_share.jpg");
        try {
            // createNewFile returns false when the file exists. The stream then truncates it, so
            // each share overwrites the previous image.
            cachePath.createNewFile();
            FileOutputStream ostream = new FileOutputStream(cachePath);
            try {
                sharedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
            } finally {
                ostream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // behavior exists only after loadContentview has run, so the sheet cannot open before the
        // layout pass.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        // A new dialog is created on each call. The row handlers dismiss through the field, which
        // then points at this newest dialog.
        bottomSheetDialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.modal_bottom_sheet, null);
        View viewEmail = view.findViewById(R.id.layout_share_email);
        viewEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email row sends the deal title as subject and the written file as the
                // attachment.
                Intent intentEmail = new Intent(android.content.Intent.ACTION_SEND);
                intentEmail.putExtra(Intent.EXTRA_SUBJECT, deal.getTitle());
                intentEmail.setType("image/jpeg");
                intentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
                DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_SHARE_IMAGE, "via-email");

                Uri uri = Uri.fromFile(cachePath);
                intentEmail.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intentEmail,"Envoyer par email "));
                bottomSheetDialog.dismiss();
            }
        });
        View viewInstagram = view.findViewById(R.id.layout_share_instagram);
        viewInstagram.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // The generic share intent carries the image. The
                                                 // chooser is seeded with extra entries only for
                                                 // activities whose package name contains
                                                 // "instagram".
                                                 String type = "image/jpeg";
                                                 Intent share = new Intent();
                                                 share.setAction(Intent.ACTION_SEND);
                                                 share.setType(type);
                                                 Uri uri = Uri.fromFile(cachePath);
                                                 share.putExtra(Intent.EXTRA_STREAM, uri);


                                                 final PackageManager pm = getPackageManager();
                                                 final Intent instagramIntent = new Intent(Intent.ACTION_SEND);
                                                 instagramIntent.setType(type);

                                                 DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_SHARE_IMAGE, "via-instagram");
                                                 final Intent openInChooser = Intent.createChooser(share, "Partager avec ");
                                                 // Matching is by action and MIME type only, over
                                                 // every activity that accepts image/jpeg sends.
                                                 final List<ResolveInfo> resInfo = pm.queryIntentActivities(instagramIntent, 0);
                                                 final List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                                                 for (int i = 0; i < resInfo.size(); i++) {
                                                     // Extract the label, append it, and repackage it in a LabeledIntent
                                                     ResolveInfo ri = resInfo.get(i);
                                                     String packageName = ri.activityInfo.packageName;
                                                     if (packageName.contains("instagram")) {
                                                         Intent intent = new Intent();
                                                         intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                                                         intent.setAction(Intent.ACTION_SEND);
                                                         intent.setType(type);
                                                         // These labelled intents carry just the text extra;
                                                         // the image stream is on the chooser's base intent.
                                                         intent.putExtra(Intent.EXTRA_TEXT,"instagram");

                                                         intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                                                     }
                                                 }
                                                 // The sheet is dismissed whether or not a matching
                                                 // app is found.
                                                 bottomSheetDialog.dismiss();
                                                 // With no match the chooser is not started at all,
                                                 // only the toast is shown.
                                                 if(!intentList.isEmpty()) {
                                                     LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
                                                     openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                                                     startActivity(openInChooser);
                                                 } else {
                                                     Toast.makeText(DealActivity.this, "Oups ! Instagram n'est pas installé sur ce téléphone...", Toast.LENGTH_SHORT).show();
                                                 }
                                             }
                                         }
        );
        // The save row inserts the bitmap into the media store, with the deal title and baseline
        // as title and description. It then drops the bitmap, so the next sheet needs a fresh long
        // press.
        View viewSave = view.findViewById(R.id.layout_save);
        viewSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_IMAGE_SAVED, "");
                MediaStore.Images.Media.insertImage(getContentResolver(), sharedBitmap, deal.getTitle(), deal.getBaseline());
                Toast.makeText(DealActivity.this, "Image enregistrée", Toast.LENGTH_SHORT).show();
                bottomSheetDialog.dismiss();
                sharedBitmap = null;
            }
        });

        bottomSheetDialog.setContentView(view);

        bottomSheetDialog.setOnShowListener(new BottomSheetDialogShowListener());
        bottomSheetDialog.show();

        // Registered after show() and empty, so dismissal has no side effects.
        bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Forces the dialog's internal sheet view, found by the design library's id, to fully expanded
     * when shown, so every row is visible without dragging.
     */
    class BottomSheetDialogShowListener implements DialogInterface.OnShowListener {

        @Override
        public void onShow(DialogInterface dialogInterface) {
            final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog)dialogInterface;

            final FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            final BottomSheetBehavior bottomSheetBehavior =
                    BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The image long-press and the share button request permissions with these codes. A
            // grant opens the bottom sheet or shares the deal. Only the first result, WRITE, is
            // checked because both permissions are requested together.
            case MY_PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE:
            case MY_PERMISSIONS_REQUEST_SHARE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (requestCode == MY_PERMISSIONS_REQUEST_SHARE)
                        shareDeal();
                    else
                        showBottomSheetDialog();

                } else {

                    Toast.makeText(this, "Oups... L'authorisation est requise pour enregistrer l'image sur le téléphone", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * The GET url comes from UrlHelper for the id. This activity receives both outcomes. With
     * dealid -1 no request is queued and the screen stays empty.
     */
    private void downloadDealinfo() {
        if (dealid != -1) {
            DealJsonRequest request = new DealJsonRequest(Request.Method.GET, UrlHelper.getDeal(dealid), null, this, this);
            VolleyManager.getInstance(DealsApplication.getInstance()).addToRequestQueue(request);
        }
    }

    /**
     * The null check guards only the screen logging; everything after it reads deal directly. Call
     * after the views are injected.
     */
    private void loadContentview() {


        if (deal != null) {
            if (isFromNotification) {
                // Both formats take the deal id as text and the title.
                DealsApplication.sharedInstance.sendGAScreen(String.format(Constants.GA_SCREEN_DEAL_NATIVE_FROM_NOTIF, String.valueOf(deal.getDealId()), deal.getTitle()));
            } else {
                DealsApplication.sharedInstance.sendGAScreen(String.format(Constants.GA_SCREEN_DEAL_NATIVE, String.valueOf(deal.getDealId()), deal.getTitle()));
            }
        }

        ImageLoader.getInstance().displayImage(deal.getPhotoUrlForSize(Constants.DEAL_PICTURE_RESOLUTION_HD), dealImageview);

        setCollapsingToolbarLayoutTitle(deal.getTitle());


        // Looked up once, so a second layout pass reuses the same sheet, sticky button and
        // behavior.
        if (bottomSheet == null) {
            bottomSheet = this.findViewById(R.id.bottom_sheet);
            stickyCTAButton = this.findViewById(R.id.button_cta_sticky);
            behavior = BottomSheetBehavior.from(bottomSheet);
        }

        scrollview = findViewById(R.id.scrollview);
        // Each call adds a listener; it runs on every scroll change of the content.
        scrollview.getViewTreeObserver()
                .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

                    @Override
                    public void onScrollChanged() {
                        if (stickyCTAButton != null && scrollViewCTAButton != null) {
                            int scrollViewY = scrollview.getScrollY();

                            // Fully visible means the sticky parent goes INVISIBLE, keeping its
                            // space. Otherwise the sticky copy appears only once the in-content
                            // button's top is above the scroll offset. Example: button Y 400,
                            // scrollY 600 gives VISIBLE. While the button is still below the
                            // viewport, the sticky state is left unchanged.
                            if (isCTAButtonFullVisibleInScrollView()) {

                                ((LinearLayout) stickyCTAButton.getParent()).setVisibility(View.INVISIBLE);
                            } else {

                                if (scrollViewCTAButton.getY() < scrollViewY)
                                    ((LinearLayout) stickyCTAButton.getParent()).setVisibility(View.VISIBLE);
                            }
                        }

                        // Fires once, the first time any part of the share block is on screen.
                        if(shareView != null && isShareViewVisibleInScrollView() && !didScrollEnd){
                            DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_CONTENT_DID_SCROLL_TO_END,"");
                            didScrollEnd = true;
                        }
                    }
                });

        // Blocks are added in the order of the deal's contents, except the main call-to-action,
        // which goes to index 0.
        LinearLayout contentLayout = findViewById(R.id.layout_content);
        if (contentLayout != null && deal.getContents() != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (final Content content : deal.getContents()) {
                View contentView = null;

                switch (content.getType()) {
                    // EMBED loads the HTML string with the deal's web URL as base, so relative
                    // links resolve against it. EMBEDFB parses the HTML with Jsoup and loads the
                    // src of the first iframe that has one.
                    case EMBEDFB:
                    case EMBED:
                        contentView = inflater.inflate(R.layout.activity_deal_detail_layout_embed, contentLayout, false);
                        WebView webview = (WebView)contentView;
                        webview.getSettings().setJavaScriptEnabled(true);
                        contentLayout.addView(contentView);

                        if(webviews == null)
                            webviews = new SparseArray<>();


                        // The web view is registered by content order before its clients are
                        // attached.
                        webviews.append(content.getOrder(), (WebView) contentView);
                        // Each embed gets its own clients. The chrome client keeps a reference to
                        // its web view.
                        myWebViewClient mWebViewClient = new myWebViewClient();
                        webview.setWebViewClient(mWebViewClient);

                        mWebChromeClient = new myWebChromeClient(webview);
                        webview.setWebChromeClient(mWebChromeClient);
                        webview.getSettings().setJavaScriptEnabled(true);
                        webview.getSettings().setAppCacheEnabled(true);
                        webview.getSettings().setBuiltInZoomControls(false);
                        webview.getSettings().setSaveFormData(true);

                        // Stores the content order on the view.
                        webview.setTag(content.getOrder());

                        if(content.getType() == ContentTypeEnum.EMBED) {
                            webview.loadDataWithBaseURL(deal.getWebUrl(), content.getContent(), "text/html", "utf-8", null);
                        } else {

                            Document document = Jsoup.parse(content.getContent());
                            if(document != null) {
                                Elements elements = document.select("iframe");
                                // With no iframe nothing is loaded, but the empty web view stays
                                // in the layout.
                                if(!elements.isEmpty()) {
                                    webview.loadUrl(elements.attr("src"));
                                }
                            }
                        }
                        break;
                    case IMAGE:
                        contentView = inflater.inflate(R.layout.activity_deal_detail_layout_image, contentLayout, false);
                        // For IMAGE the content string is the image URL.
                        ImageLoader.getInstance().displayImage(content.getContent(), (ImageView) contentView);
                        contentLayout.addView(contentView);
                        break;
                    // Interaction is attached only after the image loads successfully, so a failed
                    // load leaves a plain, inert view. Downloadable takes precedence over
                    // clickable.
                    case DYNAMIQUEIMAGE:

                        View view = inflater.inflate(R.layout.activity_deal_detail_layout_image, contentLayout, false);
                        final DynamicImage dynamicImage = content.getDynamicImage();
                        ImageLoader.getInstance().displayImage(dynamicImage.getUrlImage(), (ImageView) view, new SimpleImageLoadingListener() {

                            @Override
                            public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {

                                if (dynamicImage.isCanbedownloaded()) {

                                    view.setOnLongClickListener(
                                            new  View.OnLongClickListener() {
                                                @Override
                                                public boolean onLongClick(View v) {
                                                    // The drawing cache is enabled, but the bitmap kept
                                                    // for sharing is the one the loader delivered.
                                                    v.setDrawingCacheEnabled(true);
                                                    sharedBitmap = loadedImage;
                                                    // Both storage permissions are needed. If either is
                                                    // missing both are requested, and a grant calls
                                                    // showBottomSheetDialog with the sharedBitmap
                                                    // already set here.
                                                    if (ContextCompat.checkSelfPermission(DealActivity.this,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                            == PackageManager.PERMISSION_GRANTED
                                                            && ContextCompat.checkSelfPermission(DealActivity.this,
                                                            Manifest.permission.READ_EXTERNAL_STORAGE)
                                                            == PackageManager.PERMISSION_GRANTED) {

                                                        showBottomSheetDialog();

                                                    } else {
                                                        ActivityCompat.requestPermissions(DealActivity.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
                                                                MY_PERMISSIONS_REQUEST_ACCESS_EXTERNAL_STORAGE);

                                                    }
                                                    // Returning true consumes the long press so no click
                                                    // follows.
                                                    return true;
                                                }
                                            });

                                } else if (dynamicImage.isClickable() && dynamicImage.getRedirection() != null) {

                                    final String link = dynamicImage.getRedirection();

                                    view.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                                    // Opens the link only if some activity resolves it.
                                                    // Otherwise the error text depends on whether the
                                                    // link uses the app's custom scheme.
                                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                                        startActivity(intent);
                                                    } else if(dynamicImage.getRedirection().contains("marmiton://")) {
                                                        Toast.makeText(getApplicationContext(), "Impossible d'ouvrir ce lien. Disposez-vous de l'application Marmiton sur votre téléphone ?", Toast.LENGTH_SHORT).show();

                                                    } else {
                                                        Toast.makeText(getApplicationContext(), "Impossible d'ouvrir ce lien. Désolé.", Toast.LENGTH_SHORT).show();

                                                    }
                                                }
                                            }
                                    );
                                }
                            }
                        });

                        contentLayout.addView(view);
                        break;
                    case TEXT:
                        // The content is rendered as HTML with clickable links.
                        contentView = inflater.inflate(R.layout.activity_deal_detail_layout_text, contentLayout, false);
                        ((TextView) contentView).setText(Html.fromHtml(content.getContent()));
                        ((TextView) contentView).setMovementMethod(LinkMovementMethod.getInstance());


                        contentLayout.addView(contentView);
                        break;
                    // For a main CTA, both the in-content button and the sticky copy are
                    // configured from it. Example: contents [TEXT, IMAGE, main CTA] display as
                    // CTA, TEXT, IMAGE. With several main CTAs, the last one drives the sticky
                    // button and appears topmost.
                    case CTABUTTON:
                        contentView = inflater.inflate(R.layout.activity_deal_detail_layout_button, contentLayout, false);
                        CTAButton ctaButton = content.getCTAButton();
                        Button button = (Button) contentView;
                        if (ctaButton.isMainCTA()) {
                            scrollViewCTAButton = button;
                            configureCTAButton((Button) stickyCTAButton, ctaButton);
                        }

                        configureCTAButton(button, ctaButton);
                        if (ctaButton.isMainCTA()) {
                            contentLayout.addView(contentView, 0);
                        } else {
                            contentLayout.addView(contentView);
                        }
                        break;
                    // The controller is anchored to the video view. The player is recorded by
                    // order only once prepared, so a video that never prepares is never in videos.
                    case VIDEO:
                        MediaController controller = new MediaController(this);
                        contentView = inflater.inflate(R.layout.activity_deal_detail_layout_video, contentLayout, false);
                        controller.setAnchorView(contentView);
                        controller.setMediaPlayer((VideoView) contentView);
                        ((VideoView) contentView).setMediaController(controller);
                        ((VideoView) contentView).setVideoURI(Uri.parse(content.getContent()));
                        ((VideoView) contentView).setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                if(videos == null)
                                    videos = new SparseArray<MediaPlayer>();

                                videos.append(content.getOrder(), mp);
                            }
                        });

                        contentLayout.addView(contentView);
                        break;
                }

            }

            // Appended after all content, so its visibility marks reaching the end. The
            // shareButton field is rebound to this block's button.
            View contentView = inflater.inflate(R.layout.activity_deal_detail_layout_share_button, contentLayout, false);
            shareView = contentView;
            shareButton = contentView.findViewById(R.id.full_offer_share_button);
            shareButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareDeal();
                        }
                    }
            );
            TextView shareTitle = contentView.findViewById(R.id.full_offer_share_textview);
            // The font is loaded from assets on each layout pass.
            Typeface fontFace = Typeface.createFromAsset(this.getAssets(),  "font/kgalwaysagoodtime.otf");
            shareTitle.setTypeface(fontFace);
            contentLayout.addView(contentView);
        }
    }

    /**
     * Screen width in pixels as a percentage of 500, truncated: a width of 1080 gives 2.16 * 100 =
     * 216.
     */
    private int getScale() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        Double val = new Double(width) / new Double(500);
        val = val * 100d;
        return val.intValue();
    }

    /**
     * Compares the button's Y range with the scroll view's drawing rect, which tracks the scroll
     * offset. The inequalities are strict, so a button touching an edge counts as not fully
     * visible. Example: rect 600 to 1600 and button 700 to 820 gives true.
     */
    private boolean isCTAButtonFullVisibleInScrollView() {
        Rect scrollBounds = new Rect();
        scrollview.getDrawingRect(scrollBounds);

        float top = scrollViewCTAButton.getY();
        float bottom = top + scrollViewCTAButton.getHeight();

        return scrollBounds.top < top && scrollBounds.bottom > bottom;
    }

    /**
     * getLocalVisibleRect overwrites the rect and returns whether any part of the button is
     * visible.
     */
    private boolean isCTAButtonVisibleInScrollView() {
        Rect scrollBounds = new Rect();
        scrollview.getHitRect(scrollBounds);

        return scrollViewCTAButton.getLocalVisibleRect(scrollBounds);
    }

    /**
     * True as soon as any part of the share block is on screen; used for the scroll-to-end event.
     */
    private boolean isShareViewVisibleInScrollView() {
        Rect scrollBounds = new Rect();
        scrollview.getHitRect(scrollBounds);

        return shareView.getLocalVisibleRect(scrollBounds);
    }

    /**
     * Adds each ancestor's top up to the child of the root view. Example: top 20 inside a parent
     * at top 100 directly under the root gives 120.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * Applies the title, colours and click action. Colours go through Color.parseColor, which
     * throws IllegalArgumentException on an unknown string. mutate() keeps the recolour from
     * reaching other buttons that share the same background. Only shape, gradient and colour
     * drawables are recoloured. Without a redirection no click listener is set.
     */
    private void configureCTAButton(final Button button, final CTAButton ctaButton) {
        button.setText(ctaButton.getTitle());
        if (ctaButton.getBgColor() != null && !ctaButton.getBgColor().isEmpty()) {
            Drawable background = button.getBackground().mutate();
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable) background).getPaint().setColor(Color.parseColor(ctaButton.getBgColor()));
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(Color.parseColor(ctaButton.getBgColor()));
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(Color.parseColor(ctaButton.getBgColor()));
            }
        }
        if (ctaButton.getTextColor() != null && !ctaButton.getTextColor().isEmpty()) {
            button.setTextColor(Color.parseColor(ctaButton.getTextColor()));
        }
        if (ctaButton.getRedirection() != null && !ctaButton.getRedirection().isEmpty()) {
            button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_CTA_BUTTON_CLICK, String.format(Constants.GA_LABEL_DEAL, deal.getDealId(), ctaButton.getRedirection()));
                            // Types 0, 2 and 3 are opened as links and 1 in the in-app web view.
                            // Any other value only logs the click.
                            switch (ctaButton.getType()) {
                                case 0:
                                case 3:
                                case 2:
                                    String link = ctaButton.getRedirection();
                                    // Recipe web links (".../recette_name_12345.aspx") are rewritten to the Marmiton app deep link
                                    if(link.contains("marmiton.org/recettes/") && link.contains(".aspx")){
                                        // Example: ".../recette_gateau_12345.aspx" cuts to
                                        // ".../recette_gateau_12345", and the text after the last
                                        // "_" gives id=12345. With no "_", lastIndexOf is -1, so
                                        // the whole prefix is used.
                                        String firstSplit = link.substring(0, link.lastIndexOf(".aspx"));

                                        String recipeIdString = firstSplit.substring(firstSplit.lastIndexOf("_") + 1, firstSplit.length());

                                        link = "marmiton://recipe?id="+recipeIdString;

                                    }

                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(intent);
                                    } else {
                                            // When nothing handles the link, the store page for
                                            // the package named in resources is opened. The toasts
                                            // show only when the store cannot be resolved either.
                                            String url = "market://details?id=" + getString(R.string.mmtansfr_packagename);
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            i.setData(Uri.parse(url));
                                            if (i.resolveActivity(getPackageManager()) != null) {
                                                startActivity(i);

                                        } else if (link.contains("marmiton://")) {
                                            Toast.makeText(getApplicationContext(), "Impossible d'ouvrir ce lien. Disposez-vous de l'application Marmiton sur votre téléphone ?", Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Impossible d'ouvrir ce lien. Désolé.", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    break;
                                case 1:
                                    // Opens the redirection in the in-app full web view, if the
                                    // activity resolves.
                                    Intent i = new Intent(DealActivity.this, WebViewActivity.class);
                                    Bundle data = new Bundle();
                                    data.putString(WebViewActivity.INTENT_WEBVIEW_URL, ctaButton.getRedirection());
                                    data.putInt(WebViewActivity.INTENT_WEBVIEW_TYPE, WebViewEnum.FULL_WEBVIEW.ordinal());
                                    i.putExtras(data);
                                    if (i.resolveActivity(getPackageManager()) != null) {
                                        startActivity(i);
                                    }
                                    break;
                            }
                        }
                    }
            );
        }
    }

    /**
     * Receives every navigation from the embeds. Button type 2 sends any URL to an external
     * handler. Otherwise http and https open in the in-app web view and other schemes go to
     * whatever handles them. Each branch starts an activity only if one resolves.
     */
    private void openUrl(String url) {
        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_OPEN_LINK, url);
        if (deal.getButtonType() == 2) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            }
        } else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            Intent i = new Intent(DealActivity.this, WebViewActivity.class);
            Bundle data = new Bundle();
            data.putString(WebViewActivity.INTENT_WEBVIEW_URL, url);
            data.putInt(WebViewActivity.INTENT_WEBVIEW_TYPE, WebViewEnum.FULL_WEBVIEW.ordinal());
            i.putExtras(data);
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            }
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
            }
        }
    }

    /**
     * Errors are only logged, so a failed download leaves the screen unbuilt.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.v(Constants.TAG, "" + error);
    }

    /**
     * Only the first deal is used. An empty list leaves the screen unbuilt.
     */
    @Override
    public void onResponse(ArrayList<Deal> response) {
        Log.v(Constants.TAG, "" + response);
        if (!response.isEmpty()) {
            deal = response.get(0);

            loadContentview();

        }
    }

    @Click(R.id.full_offer_share_button)
    public void shareDeal() {

        // Both storage permissions must already be granted. Otherwise they are requested, and a
        // grant comes back to this share.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            // The label has the form deal-<id>-<title>-native.
            DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_SHARE_BUTTON_CLICK, String.format("deal-%1$s-%2$s-native", deal.getDealId(), deal.getTitle()));

            // Drawing cache must be enabled for getDrawingCache to return the header's bitmap. If
            // it still returns null, compress throws, the catch absorbs it, and imageWritten stays
            // false.
            dealImageview.setDrawingCacheEnabled(true);

            Bitmap bitmap = dealImageview.getDrawingCache();

            File root = Environment.getExternalStorageDirectory();
            // Same path the bottom sheet uses, so the two flows overwrite each other's file.
            File cachePath = new File(root.getAbsolutePath() + "/image_share.jpg");
            // A write failure is only logged. The intent still goes out, with the text alone.
            boolean imageWritten = false;
            try {
                cachePath.createNewFile();
                FileOutputStream ostream = new FileOutputStream(cachePath);
                try {
                    imageWritten = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                } finally {
                    ostream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, deal.getTitle() + "\nPar ici: " + deal.getWebUrl());
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Une super offre sur l'app Twist");
            Uri uri = Uri.fromFile(cachePath);
            if (imageWritten)
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The share goes through a system chooser titled from resources.
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_intent_title)));
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_SHARE);

        }
    }


    /**
     * Drops this activity's references to the embedded web views before teardown.
     */
    @Override
    protected void onDestroy() {
        if(webviews != null)
            webviews.clear();

        super.onDestroy();
    }



    /**
     * Every navigation an embed asks for is passed to openUrl. Returning true keeps the embed
     * itself from navigating.
     */
    class myWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(Constants.TAG, "je passe dans shouldOverride");
            openUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    }//fim da Webviewclient


    /**
     * Shows a web page's full-screen view in customViewContainer and removes it on hide, using the
     * activity-level mCustomView and customViewCallback.
     */
    class myWebChromeClient extends WebChromeClient {

        private View mVideoProgressView;
        private Bitmap mDefaultVideoPoster;
        private WebView webView;


        public myWebChromeClient(WebView webview) {
            webView = webview;
        }


        /**
         * The older overload ignores the orientation and forwards to the two-argument version.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public void onRequestFocus(WebView view) {
            super.onRequestFocus(view);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Logs the video view with the deal id and the tag of the view being shown.
            DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION, Constants.GA_ACTION_VIDEO_WATCHED, String.format(Constants.GA_LABEL_VIDEO_WATCHED, deal.getDealId(), view.getTag()));


            // A view already shown stays: the new one is turned down.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // If the container is missing, the view is recorded as shown without being displayed.
            mCustomView = view;
            if(customViewContainer != null) {
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(view);
            }

            customViewCallback = callback;
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated lazily and reused by this client.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Reverses onShowCustomView: hides and detaches the view, notifies the page, then
            // clears mCustomView so another view can be shown.
            if (mCustomView != null) {

                customViewContainer.setVisibility(View.GONE);
                mCustomView.setVisibility(View.GONE);
                customViewContainer.removeView(mCustomView);
                customViewCallback.onCustomViewHidden();

                mCustomView = null;
            }
        }

    }
}
