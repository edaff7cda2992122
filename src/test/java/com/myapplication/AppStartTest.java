package com.myapplication;

import android.widget.ImageView;

import com.myapplication.helpers.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void start() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UIApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("DIALOG=" + org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        System.out.println("DIALOGS=" + org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        assertEquals(2, Constants.getInstance().categories.size());
        System.out.println("ext=" + activity.getExternalFilesDir(null) + " dev=" + com.myapplication.adapters.MyListAdapter.getFilesFolderPath(activity));
    }
}
