package com.myapplication.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.cms.CMSActivity;
import com.cms.CMSMain;
import com.myapplication.commonActivity.CounterCustomHelpActivity;

/**
 * The loading screen shown while the ad SDK starts, the start interstitial that ends it, and the
 * consent dialog.
 */
public class LoadingManagerNEW {
    /**
     * Request code of the loading screen, so that finishActivity can close it.
     */
    private static final int LOADING_SCREEN = 104;

    private static LoadingManagerNEW instance;
    private boolean startedBefore;
    private String startActionID;

    public static LoadingManagerNEW getInstance() {
        if (instance == null) {
            instance = new LoadingManagerNEW();
        }
        return instance;
    }

    public void onCreate(Activity activity) {
        activity.startActivityForResult(new Intent(activity, CounterCustomHelpActivity.class), LOADING_SCREEN);
    }

    /**
     * The start interstitial is asked for on the first start in the process, and on later ones
     * only with loadingAfterRestart; otherwise the loading screen closes at once.
     */
    public void cmsStarted(CMSActivity activity, boolean loadingAfterRestart, String actionID) {
        if (!startedBefore || loadingAfterRestart) {
            startedBefore = true;
            startActionID = actionID;
            CMSMain.requestStartInterstitialForActionID(activity, actionID);
        } else {
            closeLoading(activity);
        }
    }

    public void startInterstitialAvaiableForActionID(Activity activity) {
        closeLoading(activity);
        CMSMain.showInterstitialForActionID(activity, startActionID);
    }

    public void startInterstitialUnavaiableForActionID(Activity activity) {
        closeLoading(activity);
    }

    private void closeLoading(Activity activity) {
        activity.finishActivity(LOADING_SCREEN);
    }

    /**
     * The loading screen is closed first, so that the dialog is not hidden behind it.
     */
    public void showConsent(final CMSActivity activity, String privacyURL) {
        closeLoading(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml("We and our ad partners use data from this device to show ads that fit you. Do you agree? <a href=\""
                        + Html.escapeHtml(privacyURL) + "\">Privacy Policy</a>"))
                .setCancelable(false)
                .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CMSMain.setConsent(activity, true);
                    }
                })
                .setNegativeButton("Disagree", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CMSMain.setConsent(activity, false);
                    }
                })
                .show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void withdrawConsent(Activity activity, CMSActivity cmsActivity) {
        CMSMain.withdrawConsent(cmsActivity);
    }
}
