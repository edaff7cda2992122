/*
 * Application subclass that measures the screen into static fields at creation and then starts the
 * CMS library with the fromServer and crossPromotion booleans. getScreenSizeInInches sets inches,
 * scale, WIDTH and HEIGHT as side effects and returns the diagonal, so all these statics are
 * filled once onCreate has run.
 */
package com.myapplication;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cms.CMSMain;

public class UIApplication extends MultiDexApplication {
    public static float scale;
    public static double inches;

    public static double screenInches;

    @Override
    public void onCreate() {
        super.onCreate();
        screenInches = getScreenSizeInInches(getApplicationContext());

        CMSMain.startCMS(getResources().getBoolean(R.bool.fromServer), getResources().getBoolean(R.bool.crossPromotion));
    }

    public static float WIDTH, HEIGHT;

    public static double getScreenSizeInInches(Context context) {

        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        double x, y;

        // Each term is one side in inches, squared; the returned root is the diagonal.
        x = Math.pow(displayMetrics.widthPixels / (double) displayMetrics.densityDpi, 2);
        y = Math.pow(displayMetrics.heightPixels / (double) displayMetrics.densityDpi, 2);

        DisplayMetrics display = context.getResources().getDisplayMetrics();
        inches = Math.sqrt(display.widthPixels * display.widthPixels + display.heightPixels * display.heightPixels) / display.densityDpi;
        scale = display.density;
        // Unlike MasterActivity.setScale, exactly 6 inches stays at 1x here, because this test is
        // strictly greater than 6.
        if (inches > 9) scale *= 2;
        else if (inches > 6) scale *= 1.5;

        Display display_new = windowManager.getDefaultDisplay();
        WIDTH = display_new.getWidth();
        HEIGHT = display_new.getHeight();


        return Math.sqrt(x + y);

    }

}
