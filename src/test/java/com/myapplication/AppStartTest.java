/*
 * Checks a cold start with consent already refused: the application is a UIApplication and no
 * dialog is shown. Two categories are loaded, and the second ringtone of the second category is
 * marked as found in assets. The back button shows back_btn and has a click listener, and a
 * positive screen size has been recorded.
 */
package com.myapplication;

import android.widget.ImageView;

import com.myapplication.helpers.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.myapplication.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startLoadsSettingsWithoutConfigurationDialog() throws Exception {
        newProcess(false);
        assertTrue(app() instanceof UIApplication);
        MainActivity activity = start(false).get();

        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(2, Constants.getInstance().categories.size());
        assertTrue(Constants.getInstance().categories.get(1).ringtones.get(1).checked);
        ImageView back = activity.findViewById(R.id.back);
        assertEquals(R.drawable.back_btn, shadowOf(back.getDrawable()).getCreatedFromResId());
        assertTrue(back.hasOnClickListeners());
        assertTrue(UIApplication.screenInches > 0);
    }
}
