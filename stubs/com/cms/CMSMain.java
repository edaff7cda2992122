/*
 * Stand-in for the ad SDK's CMSMain (the real SDK can't be had here). It keeps the user's consent
 * answer on the device and shows plain placeholders for ads: a bar with the word "Ad" as banner, an
 * "Ad" dialog with a Close button as interstitial, a title and a call-to-action word as native ad.
 * Without consent no ad is shown. It serves the placements "banner" and "native" (cms_banner and
 * cms_native in strings.xml).
 */
package com.cms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CMSMain {
    static final String BANNER = "banner";
    static final String NATIVE = "native";
    private static final String CONSENT = "consent";

    private static boolean started;
    private static boolean consent;

    public static void startCMS(boolean fromServer, boolean crossPromotion) {
        started = true;
    }

    static boolean isStarted() {
        return started;
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("cms", Context.MODE_PRIVATE);
    }

    /**
     * Reads the kept answer; true when there is one.
     */
    static boolean readConsent(Context context) {
        SharedPreferences store = store(context);
        consent = store.getBoolean(CONSENT, false);
        return store.contains(CONSENT);
    }

    static void announceStart(CMSActivity activity) {
        activity.cmsStarted();
        activity.optionsReady();
        if (consent) {
            activity.bannerAvaiableForActionID(BANNER);
        }
    }

    public static void setConsent(CMSActivity activity, boolean given) {
        store(activity).edit().putBoolean(CONSENT, given).apply();
        consent = given;
        announceStart(activity);
    }

    public static void withdrawConsent(CMSActivity activity) {
        store(activity).edit().remove(CONSENT).apply();
        consent = false;
        activity.onNeedConsent();
    }

    public static boolean shouldShowWithdraw() {
        return consent;
    }

    public static boolean shouldRemoveNativeAd() {
        return true;
    }

    public static ViewGroup bannerViewForActionID(Activity activity, String actionID) {
        if (!consent || !BANNER.equals(actionID)) {
            return null;
        }
        RelativeLayout banner = new RelativeLayout(activity);
        banner.setBackgroundColor(Color.rgb(255, 193, 7));
        TextView word = new TextView(activity);
        word.setText("Ad");
        word.setTextColor(Color.BLACK);
        word.setGravity(Gravity.CENTER);
        int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
        banner.addView(word, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return banner;
    }

    /**
     * Answers on the main thread, as the SDK does once it knows: available with consent.
     */
    public static void requestStartInterstitialForActionID(final CMSActivity activity, final String actionID) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (consent) {
                    activity.startInterstitialAvaiableForActionID(actionID);
                } else {
                    activity.startInterstitialUnavaiableForActionID(actionID);
                }
            }
        });
    }

    /**
     * True when an interstitial is shown; closing it calls takeoverADhiddenForActionID.
     */
    public static boolean showInterstitialForActionID(final Activity activity, final String actionID) {
        if (!consent) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Ad")
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((CMSActivity) activity).takeoverADhiddenForActionID(actionID);
                    }
                })
                .show();
        return true;
    }

    public static boolean showExitInterstitialForActionID(Activity activity, String actionID) {
        return showInterstitialForActionID(activity, actionID);
    }

    public static NativeAd nativeAdForActionID(Activity activity, String actionID) {
        if (!consent || !NATIVE.equals(actionID)) {
            return null;
        }
        return new NativeAd((CMSActivity) activity, actionID);
    }

    /**
     * A placeholder native ad: the app draws its title and call to action, and registers the view
     * whose click is the ad's click.
     */
    public static class NativeAd {
        public final String title = "Ad: a sponsored app";
        public final String callToAction = "Install";
        private final CMSActivity activity;
        private final String actionID;

        NativeAd(CMSActivity activity, String actionID) {
            this.activity = activity;
            this.actionID = actionID;
        }

        public void registerClickView(View view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.nativeDidClick(actionID);
                }
            });
        }
    }
}
