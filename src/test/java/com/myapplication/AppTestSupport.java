package com.myapplication;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.myapplication.helpers.Constants;
import com.myapplication.helpers.LoadingManagerNEW;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.PreferencesManager;
import com.myapplication.launcher.Host;

import contentserver.ContentServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, for the tests: Robolectric keeps static state from test to
 * test, and a phone's process would start without it. Tests that extend it have the content
 * server's stand-in running.
 */
class AppTestSupport {
    static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startContentServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new process: no singletons, the device's storage, media store and decoder as on a phone,
     * and the consent answer (null: none yet) kept by the ad SDK.
     */
    static void newProcess(Boolean consent) throws Exception {
        ReflectionHelpers.setStaticField(Constants.class, "instance", null);
        ReflectionHelpers.setStaticField(MusicController.class, "ourInstance", null);
        ReflectionHelpers.setStaticField(PreferencesManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LoadingManagerNEW.class, "instance", null);
        Constants.SELECTED_CATEGORY_POSITION = -1;
        Constants.isListDisplayed = false;
        Host.linkExternalFilesDir(app());
        Host.startMediaStoreAndDecoder();
        if (consent != null) {
            app().getSharedPreferences("cms", Context.MODE_PRIVATE).edit().putBoolean("consent", consent).commit();
        }
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * MainActivity created and resumed; with focus, it loads the categories.
     */
    static ActivityController<MainActivity> start(boolean focus) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        if (focus) {
            controller.windowFocusChanged(true);
        }
        Host.settle();
        return controller;
    }

    static View row(MainActivity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        Host.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void click(View view) {
        view.performClick();
        Host.settle();
    }
}
