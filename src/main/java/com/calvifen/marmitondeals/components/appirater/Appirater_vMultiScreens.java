/*
 * Decides when to ask the user to rate the app and shows a full-screen, multi-page prompt for it.
 * checkAppirater asks shouldLaunchAppirater, which reads and updates one private SharedPreferences
 * file, and calls showAppirater only when it returns true. That file holds the mode, a permanent
 * showed flag, a remind-me flag with the last reminder time, and one counter per action name. The
 * dialog's buttons write those same keys, so the user's choice decides whether and when a later
 * check can succeed. Page changes inside the dialog go through a ViewFlipper using four animations
 * kept in static fields.
 */
package com.calvifen.marmitondeals.components.appirater;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calvifen.marmitondeals.DealsApplication;
import com.calvifen.marmitondeals.R;
import com.calvifen.marmitondeals.util.Constants;

public class Appirater_vMultiScreens {
    /**
     * Assigned on every showAppirater call and read by the click listeners only at click time, so
     * a later show replaces the animations seen by an earlier dialog's listeners as well.
     */
    private static Animation moveInFromLeft;
    private static Animation moveInFromRight;
    private static Animation moveOutToLeft;
    private static Animation moveOutToRight;

    /**
     * In NORMAL mode each call may count one occurrence of actionPerformed, so it belongs where
     * that action actually happens; the dialog opens only on the call that reaches the threshold.
     */
    public static void checkAppirater(final Context context,final String actionPerformed, BuildEnum buildType) {
        boolean success = shouldLaunchAppirater(context, actionPerformed);
        if (success) {
            showAppirater(context, buildType);
        }
    }



    /**
     * Stores the ordinal, which shouldLaunchAppirater maps back through values(); a null context
     * is ignored and modeType must not be null because ordinal() is called on it.
     */
    public static void setAppiraterMode(final Context context, AppiraterModeEnum modeType) {
        if(context != null) {
            SharedPreferences preferences = context.getSharedPreferences(AppiraterConstant.PREFERENCES_KEY_EDITOR, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(AppiraterConstant.PREFERENCES_KEY_APPIRATER_MODE, modeType.ordinal());
            editor.apply();
        }
    }

    /**
     * Returns true when a prompt is due and, in NORMAL mode, advances or resets the action's
     * counter as a side effect; a null context returns false.
     */
    private static boolean shouldLaunchAppirater(final Context context, final String actionPerformed){
        if(context != null) {
            SharedPreferences preferences = context.getSharedPreferences(AppiraterConstant.PREFERENCES_KEY_EDITOR, Activity.MODE_PRIVATE);
            // An unset key defaults to NORMAL; a stored number outside 0..2 would throw
            // ArrayIndexOutOfBoundsException when indexing values().
            AppiraterModeEnum modeType = AppiraterModeEnum.values()[preferences.getInt(AppiraterConstant.PREFERENCES_KEY_APPIRATER_MODE, AppiraterModeEnum.NORMAL.ordinal())];
            switch (modeType){
                case NEVER:
                    return false;
                case ALWAYS:
                    // ALWAYS returns before the showed flag, the waiting gap or the counter are
                    // read, so it prompts on every check and leaves the counter untouched.
                    return true;
                case NORMAL:
                default:
                    // Once the showed flag is true, set by never ask, vote yes or leave comment
                    // yes, NORMAL mode never prompts again.
                    boolean appiraterShowed = preferences.getBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_SHOWED, false);
                    if (!appiraterShowed) {
                        boolean appiraterRemindMe = preferences.getBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_REMIND_ME, false);
                        // Left at 0 when remind-me is unset, making the elapsed time the full time
                        // since the epoch, far above the gap, so the first prompt is not delayed.
                        long millisLastRemind = 0;
                        long millisSinceEpoch = System.currentTimeMillis();
                        if (appiraterRemindMe) {
                            millisLastRemind = preferences.getLong(AppiraterConstant.PREFERENCES_KEY_APPIRATER_LAST_SHOWED, 0);
                        }

                        // Example: later tapped at time T; a check at T plus 4 days gives
                        // 345600000, not above 432000000, so nothing is counted; at T plus 6 days,
                        // 518400000 passes and counting resumes.
                        if (millisSinceEpoch - millisLastRemind > AppiraterConstant.APPIRATER_FREQUENCY) {
                            // actionPerformed is both the counter's preference key and the name of the integer resource holding its threshold
                            int actionNumberDone = preferences.getInt(actionPerformed, 0);
                            // getIdentifier returns 0 when no integer resource has that name, and
                            // getInteger(0) then throws Resources.NotFoundException, so every
                            // action name passed in needs a matching resource.
                            int actionNumberMax = context.getResources().getInteger(context.getResources().getIdentifier(actionPerformed, "integer", context.getPackageName()));

                            actionNumberDone++;
                            // Example: threshold 3 with 2 stored gives 3, which is at least 3, so
                            // the prompt fires; a threshold of 1 or less fires on every counted
                            // call.
                            if (actionNumberDone >= actionNumberMax) {
                                SharedPreferences.Editor editor = preferences.edit();
                                // Resetting to 0 makes the next prompt need the full count again;
                                // the waiting gap is not started here, only by the dialog buttons.
                                editor.putInt(actionPerformed, 0);
                                editor.apply();
                                return true;
                            } else {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt(actionPerformed, actionNumberDone);
                                editor.apply();
                            }
                        }
                    }

            }
        }
        return false;
    }

    /**
     * Builds the dialog, wires every page's buttons to preference writes and intents, then shows
     * it; it returns silently if the layout cannot be inflated.
     */
    private static void showAppirater(final Context context, final BuildEnum buildType) {
        final Dialog ad = new Dialog(context,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Window features must be requested before setContentView, which happens further down.
        ad.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final ViewFlipper flipper;
        // Sent before inflation, so the screen hit is recorded even when the method returns
        // without showing anything.
        DealsApplication.sharedInstance.sendGAScreen(Constants.GA_SCREEN_APPIRATER_HOME);
        final String packageName = context.getApplicationContext().getPackageName();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View adviceView = null;
            // On inflation failure the method returns before any preference is changed, and the
            // counter already reset by shouldLaunchAppirater stays at 0.
            try {
                adviceView = inflater.inflate(R.layout.appirater_advice, null);
                if (adviceView == null)
                    return;
            }catch(InflateException e){
                e.printStackTrace();
                return;
            }
            Window window = ad.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);

            // Like moves from the first page to index 1 and dislike jumps to index 2, so the
            // layout's child order must match these indices.
            flipper = adviceView.findViewById(R.id.viewflipper);
            Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "font/kgalwaysagoodtime.otf");

            // The three title views are used without null checks, while every button below is
            // null-checked before a listener is attached.
            final TextView titleTextView = adviceView.findViewById(R.id.appirater_advice_title_textview);
            titleTextView.setTypeface(fontFace);
            final TextView likeTextview = adviceView.findViewById(R.id.appirater_advice_like_textview);
            final TextView dislikeTextview = adviceView.findViewById(R.id.appirater_advice_dislike_textview);
            final TextView neverAskTextview = adviceView.findViewById(R.id.appirater_advice_never_ask_button);
            final ImageButton laterButton = adviceView.findViewById(R.id.appirater_advice_later_button);
            final TextView voteAppTitleTextView = adviceView.findViewById(R.id.appirater_vote_app_title_textview);
            voteAppTitleTextView.setTypeface(fontFace);
            final TextView voteAppNoTextview = adviceView.findViewById(R.id.appirater_vote_app_no_textview);
            final TextView voteAppYesTextview = adviceView.findViewById(R.id.appirater_vote_app_yes_textview);
            final TextView leaveCommentTitleTextView = adviceView.findViewById(R.id.appirater_leave_comment_title_textview);
            leaveCommentTitleTextView.setTypeface(fontFace);
            final TextView leaveCommentNoTextview = adviceView.findViewById(R.id.appirater_leave_comment_no_textview);
            final TextView leaveCommentYesTextview = adviceView.findViewById(R.id.appirater_leave_comment_yes_textview);

            // Loaded on each show, overwriting the shared static fields read by the listeners.
            moveInFromLeft = AnimationUtils.loadAnimation(context, R.anim.move_in_from_left);
            moveInFromRight = AnimationUtils.loadAnimation(context, R.anim.move_in_from_right);
            moveOutToRight = AnimationUtils.loadAnimation(context, R.anim.move_out_to_right);
            moveOutToLeft = AnimationUtils.loadAnimation(context, R.anim.move_out_to_left);




            ad.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.citron)));
            ad.setContentView(adviceView);

            // Starts the waiting gap without setting the showed flag, so prompting resumes after
            // 120 hours with the action counter still at 0.
            if (laterButton != null) {
                laterButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,"button-click","ask-later");
                        long millisSinceEpoch = System.currentTimeMillis();
                        SharedPreferences preferences = context.getSharedPreferences(AppiraterConstant.PREFERENCES_KEY_EDITOR, Activity.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        // These two keys together make shouldLaunchAppirater skip counting until
                        // APPIRATER_FREQUENCY has passed since this timestamp.
                        edit.putLong(AppiraterConstant.PREFERENCES_KEY_APPIRATER_LAST_SHOWED, millisSinceEpoch);
                        edit.putBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_REMIND_ME, true);
                        edit.apply();
                        ad.dismiss();
                    }
                });
            }

            if (dislikeTextview != null) {
                // Only switches to the comment page; no preference is written, so the outcome
                // depends on which button is tapped there.
                dislikeTextview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,"button-click","dislike-app");
                        flipper.setInAnimation(moveInFromRight);
                        flipper.setOutAnimation(moveOutToLeft);
                        flipper.setDisplayedChild(2);
                        DealsApplication.sharedInstance.sendGAScreen(Constants.GA_SCREEN_APPIRATER_MAIL);

                    }
                });
            }



            if (likeTextview != null) {
                // Only advances to the vote page; no preference is written here.
                likeTextview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,"button-click","like-app");
                        flipper.setInAnimation(moveInFromLeft);
                        flipper.setOutAnimation(moveOutToRight);
                        flipper.showNext();
                        DealsApplication.sharedInstance.sendGAScreen(Constants.GA_SCREEN_APPIRATER_NOTE);
                    }
                });
            }

            // Sets the permanent flag, which stops NORMAL mode for good; ALWAYS mode still prompts
            // because it never reads the flag.
            if (neverAskTextview != null) {
                neverAskTextview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,"button-click","never-ask-again");
                        SharedPreferences preferences = context.getSharedPreferences(AppiraterConstant.PREFERENCES_KEY_EDITOR, Activity.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_SHOWED, true);
                        edit.apply();
                        ad.dismiss();
                    }
                });
            }


            // Marks the prompt as done and opens the chosen store's page for this package.
            if (voteAppYesTextview != null) {
                voteAppYesTextview.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,"button-click","vote-ok");
                        SharedPreferences preferences = context.getSharedPreferences(AppiraterConstant.PREFERENCES_KEY_EDITOR, Activity.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_SHOWED, true);
                        String url;
                        // The default label sits before PLAY_STORE, so any value other than AMAZON
                        // builds the Play Store link, for example the prefix followed by the
                        // package name.
                        switch (buildType){
                            case AMAZON:
                                url = AppiraterConstant.APPIRATER_PREFIX_AMAZON+packageName;
                                break;
                            default:
                            case PLAY_STORE:
                                url = AppiraterConstant.APPIRATER_PREFIX_PLAY_STORE+packageName;
                                break;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);
                        ad.dismiss();
                        // Applied last, so the showed flag is written only after the store
                        // activity has been started and the dialog dismissed.
                        edit.apply();
                    }
                });
            }

            // Same effect as the later button: starts the waiting gap and keeps the prompt
            // eligible afterwards.
            if (voteAppNoTextview != null) {
                voteAppNoTextview.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,"button-click","vote-nok");
                        long millisSinceEpoch = System.currentTimeMillis();
                        SharedPreferences preferences = context.getSharedPreferences(AppiraterConstant.PREFERENCES_KEY_EDITOR, Activity.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putLong(AppiraterConstant.PREFERENCES_KEY_APPIRATER_LAST_SHOWED, millisSinceEpoch);
                        edit.putBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_REMIND_ME, true);
                        edit.apply();
                        ad.dismiss();
                    }
                });
            }

            // Marks the prompt as done and opens an email chooser prefilled with app name, version
            // and device details.
            if (leaveCommentYesTextview != null) {
                leaveCommentYesTextview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SharedPreferences preferences = context.getSharedPreferences(AppiraterConstant.PREFERENCES_KEY_EDITOR, Activity.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_SHOWED, true);
                        String appName = "(unknown)";
                        String appVersion = "(unknown)";
                        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,"button-click","feedback-ok");
                        try {
                            PackageManager pm = context.getApplicationContext().getPackageManager();
                            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);

                            appName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");

                            PackageInfo pckInfo = pm.getPackageInfo(context.getPackageName(), 0);
                            appVersion = pckInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // This MIME type limits the chooser to apps that handle email messages.
                        intent.setType("message/rfc822");
                        String[] emails = {context.getString(R.string.appirater_email)};
                        intent.putExtra(Intent.EXTRA_EMAIL, emails);
                        // The subject resource is used as a format string with appName as its
                        // argument.
                        intent.putExtra(Intent.EXTRA_SUBJECT,
                                String.format(context.getString(R.string.appirater_email_subject), appName));
                        intent.putExtra(Intent.EXTRA_TEXT,
                                context.getString(R.string.appirater_email_text, Build.MODEL + " (" + Build.VERSION.RELEASE + ")", appVersion));
                        context.startActivity(Intent.createChooser(intent,
                                context.getString(R.string.appirater_email_contact_us)));
                        ad.dismiss();
                        edit.apply();
                    }
                });
            }

            // Same effect as the later button: starts the waiting gap without the permanent flag.
            if (leaveCommentNoTextview != null) {
                leaveCommentNoTextview.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        long millisSinceEpoch = System.currentTimeMillis();
                        DealsApplication.sharedInstance.sendGAEvent(Constants.GA_CATEGORY_USER_ACTION,"button-click","feedback-nok");
                        SharedPreferences preferences = context.getSharedPreferences(AppiraterConstant.PREFERENCES_KEY_EDITOR, Activity.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.putLong(AppiraterConstant.PREFERENCES_KEY_APPIRATER_LAST_SHOWED, millisSinceEpoch);
                        edit.putBoolean(AppiraterConstant.PREFERENCES_KEY_APPIRATER_REMIND_ME, true);
                        edit.apply();
                        ad.dismiss();
                    }
                });
            }


            // Shown only after every listener is attached.
            ad.show();

        }
    }



}
