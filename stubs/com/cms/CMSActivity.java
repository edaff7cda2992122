/*
 * Stand-in for the ad SDK's CMSActivity (the real SDK can't be had here): the callbacks the app
 * overrides, called by the consent flow below and by CMSMain.
 */
package com.cms;

import android.app.Activity;

public class CMSActivity extends Activity {
    private boolean resumedBefore;

    /**
     * First resume: without a consent answer onNeedConsent, else the start callbacks. Every resume
     * with consent announces the native placement.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!CMSMain.isStarted()) {
            return;
        }
        if (!resumedBefore) {
            resumedBefore = true;
            if (CMSMain.readConsent(this)) {
                CMSMain.announceStart(this);
            } else {
                onNeedConsent();
            }
        }
        if (CMSMain.shouldShowWithdraw()) {
            nativeAvaiableForActionID(CMSMain.NATIVE);
        }
    }

    public void cmsStarted() {
    }

    public void optionsReady() {
    }

    public void onNeedConsent() {
    }

    public void bannerAvaiableForActionID(String actionID) {
    }

    public void nativeAvaiableForActionID(String actionID) {
    }

    public void nativeDidClick(String actionID) {
    }

    public void startInterstitialAvaiableForActionID(String actionID) {
    }

    public void startInterstitialUnavaiableForActionID(String actionID) {
    }

    public void takeoverADhiddenForActionID(String actionID) {
    }
}
