/*
 * Drives the app's ad and consent flows in Robolectric through AppTestSupport. Each test starts a
 * fresh process with a chosen stored consent answer, then presses dialogs and views as a user
 * would. SubActivityRecorder replaces Activity.finishActivity for these tests and collects the
 * request codes in a static list that setUp empties, so a test can check which sub-activity the
 * app closed and how often. openRock opens the category at grid position 1, whose list the native
 * ad tests inspect at position 2.
 */
package com.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.myapplication.adapters.AdapterWithNative;
import com.myapplication.commonActivity.CounterCustomHelpActivity;
import com.myapplication.helpers.Constants;
import com.myapplication.launcher.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.myapplication.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recording shadow is installed for this class only; other test classes keep Robolectric's
 * finishActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.SubActivityRecorder.class)
public class AdsTest extends AppTestSupport {

    /**
     * Robolectric starts no activity for the app; this records which ones the app finishes.
     */
    @Implements(Activity.class)
    public static class SubActivityRecorder extends ShadowActivity {
        /**
         * Static because shadows exist per activity; it outlives each test, so setUp clears it.
         */
        static final List<Integer> finished = new ArrayList<>();

        @Implementation
        protected void finishActivity(int requestCode) {
            finished.add(requestCode);
        }
    }

    @Before
    public void setUp() {
        SubActivityRecorder.finished.clear();
    }

    /**
     * This is the most recently created alert dialog, so after a press it may be one the app just
     * opened or the one just dismissed.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * click settles afterwards, so the app's reaction to the button has run before the next
     * assertion.
     */
    private static void press(AlertDialog dialog, int button) {
        click(dialog.getButton(button));
    }

    private static MainActivity openRock(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        click(row(activity, R.id.gridLayout, 1).findViewById(R.id.categoryImageView));
        return activity;
    }

    @Test
    public void agreeingShowsBannerAndWithdrawLink() throws Exception {
        // null means no stored answer, so the app asks for consent at start.
        newProcess(null);
        MainActivity activity = start(false).get();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("We and our ad partners"));

        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        RelativeLayout adView = activity.findViewById(R.id.adView);
        // The banner sits two levels down: the first child of adView, then that child's first
        // TextView.
        assertEquals("Ad", ((TextView) ((ViewGroup) adView.getChildAt(0)).getChildAt(0)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.withdrawT).getVisibility());
    }

    @Test
    public void disagreeingShowsNoAdsAndBackSlidesAtOnce() throws Exception {
        newProcess(null);
        // Focus is given, so that the categories load and openRock can find grid position 1.
        ActivityController<MainActivity> controller = start(true);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        MainActivity activity = openRock(controller);

        assertEquals(0, ((RelativeLayout) activity.findViewById(R.id.adView)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.withdrawT).getVisibility());
        // With consent refused, the slot at position 2 is not an EmptyItem, yet its row is zero
        // high because no ad view was added.
        assertFalse(activity.mData.get(2) instanceof AdapterWithNative.EmptyItem);
        assertEquals(0, row(activity, R.id.listLayout, 2).getHeight());
        // Back closes the list directly, with no dialog in between.
        activity.onBackPressed();
        assertFalse(Constants.isListDisplayed);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void loadingScreenClosesOnStartInterstitial() throws Exception {
        // Consent true skips the consent dialog, so the dialog checked below is the start
        // interstitial.
        newProcess(true);
        MainActivity activity = start(false).get();

        // The loading screen is started for a result, and its request code is the only one
        // finished, so the interstitial's arrival is what closed it.
        ShadowActivity.IntentForResult loading = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CounterCustomHelpActivity.class.getName(), loading.intent.getComponent().getClassName());
        assertEquals(List.of(loading.requestCode), SubActivityRecorder.finished);
        assertEquals("Ad", shadowOf(dialog()).getMessage());

        // A second process in the same test. The recorder list keeps the first entry, and consent
        // false closes the loading screen again while shown dialogs stay at the first process's
        // one.
        newProcess(false);
        start(false);
        assertEquals(List.of(loading.requestCode, loading.requestCode), SubActivityRecorder.finished);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backAndExitWaitForTheirInterstitials() throws Exception {
        newProcess(true);
        ActivityController<MainActivity> controller = start(true);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        MainActivity activity = openRock(controller);

        // With consent given, back first shows an interstitial and the list stays in place at x 0.
        // The list slides out only after the dialog is pressed.
        activity.onBackPressed();
        assertTrue(dialog().isShowing());
        assertEquals(0f, activity.findViewById(R.id.secondScreenContainer).getX(), 0.1);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(Constants.isListDisplayed);
        // Slid out means the container's x equals the grid's width.
        assertEquals(activity.findViewById(R.id.gridLayout).getWidth(), activity.findViewById(R.id.secondScreenContainer).getX(), 0.1);

        // A second back, on the grid, waits for its own interstitial; the activity finishes only
        // once that is pressed.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nativeAdSlotsEmptyOnClickAndStopAndRefill() throws Exception {
        newProcess(true);
        ActivityController<MainActivity> controller = start(true);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        MainActivity activity = openRock(controller);

        // Row 2 is a FrameLayout slot whose first child is the layout built by nativeAdView, with
        // the title at 0 and the call to action at 1.
        ViewGroup ad = (ViewGroup) ((ViewGroup) row(activity, R.id.listLayout, 2)).getChildAt(0);
        assertEquals(activity.getColor(R.color.nativeAdTitleColor), ((TextView) ad.getChildAt(0)).getCurrentTextColor());
        TextView callToAction = (TextView) ad.getChildAt(1);
        assertEquals(activity.getColor(R.color.nativeAdCtaTextColor), callToAction.getCurrentTextColor());
        GradientDrawable background = (GradientDrawable) callToAction.getBackground();
        assertEquals(activity.getColor(R.color.nativeAdCtaBgdColor), background.getColor().getDefaultColor());
        assertTrue(background.getCornerRadius() > 0);

        // Clicking the call to action swaps the item for EmptyItem, which collapses the slot to
        // zero height.
        click(callToAction);
        assertTrue(activity.mData.get(2) instanceof AdapterWithNative.EmptyItem);
        assertEquals(0, row(activity, R.id.listLayout, 2).getHeight());

        // Calls the app's availability callback for the cms_native action, which puts a
        // NativeAdItem back.
        activity.nativeAvaiableForActionID(activity.getString(R.string.cms_native));
        Host.settle();
        assertTrue(activity.mData.get(2) instanceof AdapterWithNative.NativeAdItem);

        // Stopping empties the slot; coming back through restart, start and resume refills it once
        // settled.
        controller.pause().stop();
        assertTrue(activity.mData.get(2) instanceof AdapterWithNative.EmptyItem);
        controller.restart().start().resume();
        Host.settle();
        assertTrue(activity.mData.get(2) instanceof AdapterWithNative.NativeAdItem);
    }

    @Test
    public void withdrawAsksForConsentAgain() throws Exception {
        newProcess(true);
        MainActivity activity = start(false).get();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        click(activity.findViewById(R.id.withdrawT));
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("We and our ad partners"));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.withdrawT).getVisibility());
    }

    @Test
    public void privacyLinkOpensPrivacyUrl() throws Exception {
        newProcess(false);
        MainActivity activity = start(false).get();
        // Takes the loading screen's intent off the queue, so the next started activity is the one
        // the link opens.
        shadowOf(activity).getNextStartedActivity();

        click(activity.findViewById(R.id.privacyPolicyTextView));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.privacyURL), view.getDataString());
    }
}
