package com.calvifen.marmitondeals.util;

import com.calvifen.common.util.DebugHelper;
import com.calvifen.marmitondeals.DealsApplication;

/**
 * General application constants.
 *
 */
public class Constants {
    /**
     * Tag to identify the application as the context to log the applications activity.
     */
    public static final String TAG = "MMTDEALS";
    /**
     * Flag to display debug logs and not display debug logs.
     */
    public static final boolean DEBUG = DebugHelper.isDebugBuild(DealsApplication.getAppContext());

    /**
     * SharedPreferences key: Identify the history of the user that never used the first screen.
     */
    public static final String PREFERENCES_HOME_FIRST_START = "aufemininhomefirst";
    /**
     * SharedPreferences key: name of the preference file to use.
     */
    public static final String PREFERENCES_KEY_EDITOR = "com.calvifen.marmitontwist";
    /**
     * SharedPreferences key: Identify the user.
     */
    public static final String PREFERENCES_KEY_GUID = "guid";
    /**
     * SharedPreferences key: schemizer data.
     */
    public static final String PREFERENCES_KEY_SCHEMIZER_DATA = "schemizer_data";



    /**
     * Facebook application id.
     */
    public static final String FACEBOOK_APP_ID = "";

    public static final float INIT_DISTANCE = 0;


    /**
     * Rel attribute value for grouping a link to the first result of a json request.
     */
    public static final String JSON_REQUEST_LINK_FIRST = "first";
    /**
     * Rel attribute value for grouping a link to the previous result of a json request.
     */
    public static final String JSON_REQUEST_LINK_PREV = "prev";
    /**
     * Rel attribute value for grouping a link to the next result of a json request.
     */
    public static final String JSON_REQUEST_LINK_NEXT = "next";
    /**
     * Rel attribute value for grouping a link to the last result of a json request.
     */
    public static final String JSON_REQUEST_LINK_LAST = "last";
    /**
     * Rel attribute value for grouping a link to the self result of a json request.
     */
    public static final String JSON_REQUEST_LINK_SELF = "self";
    /**
     * Minimum position to download more deals in the list.
     */
    public  static final int JSON_REQUEST_MIN_POSITION_DOWNLOAD = 3;



    /**
     * Action constants for events
     */
    public static final String GA_ACTION_SWIPE_TO_PAGE = "swipe-cards-to-page";
    /**
     * Action strings are sent as written, all lower case and hyphenated.
     */
    public static final String GA_ACTION_SWIPE_TO_DEAL = "swipe-cards-to-deal";
    public static final String GA_ACTION_OPEN_LINK = "open-link";
    public static final String GA_ACTION_SHARE_BUTTON_CLICK = "share-button-click";
    public static final String GA_ACTION_SHARE_IMAGE = "share-image";
    public static final String GA_ACTION_DEAL_OPEN_FROM_NOTIF = "deals-opened-from-notif";
    public static final String GA_ACTION_BACK_BUTTON_CLICK = "back-button-click";
    public static final String GA_ACTION_CTA_BUTTON_CLICK = "cta-button-click";
    public static final String GA_ACTION_IMAGE_SAVED = "image-saved";
    public static final String GA_ACTION_CONTENT_DID_SCROLL_TO_END = "did-scroll-to-end";
    public static final String GA_ACTION_SETTINGS_BUTTON_CLICK = "settings-button-click";
    public static final String GA_ACTION_SETTINGS_SELECT_MOREAPPS = "select-more-apps";
    public static final String GA_ACTION_SETTINGS_SELECT_CONTACT = "select-contact";
    public static final String GA_ACTION_SETTINGS_SELECT_LEGALS = "select-legals";
    public static final String GA_ACTION_VIDEO_WATCHED = "video-watched";
    public static final String GA_ACTION_TOGGLE_SWITCH = "toggle-switch";
    public static final String GA_ACTION_SEND_CONTACT_MAIL = "send-contact-message";


    /**
     * Categories constants for events
     */
    public static final String GA_CATEGORY_USER_ACTION = "ui-action";
    /**
     * Categories pair with the GA_ACTION values above.
     */
    public static final String GA_CATEGORY_NOTIF_ACTION = "notif-action";


    /**
     * Label constants for events
     */
    public static final String GA_LABEL_DEAL = "deal-%1$s-%2$s";
    /**
     * GA_LABEL_DEAL takes two string arguments.
     */
    public static final String GA_LABEL_NOTIFICATION_UNSUBSCRIBE = "notification-unsubscribe";
    public static final String GA_LABEL_NOTIFICATION_RESUBSCRIBE = "notification-re-subscribe";
    /**
     * Takes a string then an integer: format("a", 2) gives "a-video-2".
     */
    public static final String GA_LABEL_VIDEO_WATCHED = "%1$s-video-%2$d";
    /**
     * Takes the same arguments as GA_LABEL_VIDEO_WATCHED, a string then an integer.
     */
    public static final String GA_LABEL_CONTACT_REASON = "%1$s-video-%2$d";



    /**
     * Screen name constants for tracking
     */
    public static final String GA_SCREEN_DEAL_NATIVE = "deal-native-%1$s-%2$s";
    /**
     * The native deal screens take two string arguments.
     */
    public static final String GA_SCREEN_DEAL_NATIVE_FROM_NOTIF = "deal-native-from-notif-%1$s-%2$s";
    /**
     * These screen names take one string argument.
     */
    public static final String GA_SCREEN_DEAL_WEBVIEW = "deal-webview-%1$s";
    public static final String GA_SCREEN_WEBVIEW = "webview-%1$s";
    /**
     * Screen names from here on take no arguments and are used as is.
     */
    public static final String GA_SCREEN_APPIRATER_HOME = "appirater-home";
    public static final String GA_SCREEN_APPIRATER_NOTE = "appirater-note";
    public static final String GA_SCREEN_APPIRATER_MAIL = "appirater-mail";
    public static final String GA_SCREEN_CONTACT_US = "contact-us";
    public static final String GA_SCREEN_LEGAL_NOTICE = "legal-notice";
    public static final String GA_SCREEN_HOME = "home";
    public static final String GA_SCREEN_SETTINGS = "settings";
    public static final String GA_SCREEN_TUTO_PAGE_ONE = "tuto-page-one";
    public static final String GA_SCREEN_TUTO_PAGE_TWO = "tuto-page-two";



    /**
     * Resolutions are written WIDTHxHEIGHT.
     */
    public static final String DEAL_PICTURE_RESOLUTION_SD = "160x96";
    public static final String DEAL_PICTURE_RESOLUTION_HD = "640x600";

    /**
     * Equals 640/600, the HD width over height. Keep it in step with DEAL_PICTURE_RESOLUTION_HD.
     */
    public static final float DEAL_PICTURE_RESOLUTION_HD_RATIO = 1.0666666667f;

    /**
     * Unlike the two sizes above, this value is not in WIDTHxHEIGHT form.
     */
    public static final String EXPERT_CLUB_PICTURE_RESOLUTION = "ecImage";

    /**
     * Time interval for a deal to be considered as expiring soon.
     */
    public static final long TIME_INTERVAL_EXPIRE_SOON = 3 * 24 * 60 * 60 * 1000; // 3 days

    /**
     * Request code for sharing
     */
    public static final int REQUEST_CODE_SHARE = 1337;
    /**
     * Request code for requesting user to accept one permission
     */
     public static final int REQUEST_CODE_PERMISSION = 10;

    /**
     * SharedPreferences key: Allow push notifications
     */
    public static final String PREFERENCES_KEY_PUSH_ENABLE = "push_enable";
    /**
     * SharedPreferences key: Allow batch push notifications
     */
    public static final String PREFERENCES_KEY_BATCH_ENABLE = "batch_enable";
    /**
     * SharedPreferences key: Allow Appsflyer analytics
     */
    public static final String PREFERENCES_KEY_APPSFLYER_ENABLE = "appsflyer_enable";
    /**
     * SharedPreferences key: Remember last time we called the appSettings webservice
     */
    public static final String PREFERENCES_APPSETTINGS_REQ_DATE = "appsettingrequestdate";

    /**
     * Batch API keys, "dev" and "live".
     */
    public static final String BATCH_API_KEY_DEV = "BATCH_API_KEY_DEV_PLACEHOLDER";
    public static final String BATCH_API_KEY_LIVE = "BATCH_API_KEY_LIVE_PLACEHOLDER";
}
