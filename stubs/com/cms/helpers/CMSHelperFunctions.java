/*
 * Stand-in for the ad SDK's CMSHelperFunctions (the real SDK can't be had here).
 */
package com.cms.helpers;

import android.content.Context;

public class CMSHelperFunctions {
    /**
     * True only when this package was installed by the Play store.
     */
    public static boolean checkFromGooglePlay(Context context) {
        return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }
}
