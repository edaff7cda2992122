/*
 * Runs the app once outside a test suite and reports what it ends up showing. main brings up the
 * content server and hands control to JUnitCore, so that Robolectric builds its sandbox around
 * Phone.run, and afterwards turns JUnit's result into the process exit code. Inside the sandbox,
 * Phone.run prepares the host, launches and settles MainActivity, and walks the activity's view
 * tree and any showing dialog through describe. describe names drawables by their resource through
 * drawableName and imageName, and screenshot then draws both windows into one PNG.
 */
package com.myapplication.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.myapplication.MainActivity;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a phone would: the content server's stand-in, then
 * UIApplication, the media store's stand-in and the decoder, then MainActivity from the launcher
 * intent, window focus, and the main looper until the screen settles. Prints what the screen shows
 * and writes its screenshot to target/screen.png. No test: JUnit is only how Robolectric's sandbox
 * is entered.
 */
public class AppLauncher {
    /**
     * A relative path, resolved against the working directory; if the target directory does not
     * exist, FileOutputStream throws.
     */
    static final String SCREENSHOT = "target/screen.png";

    public static void main(String[] args) throws IOException {
        // The server is stopped in the finally block, so its port is released even if
        // JUnitCore.run itself throws.
        ContentServer server = Host.startContentServer();
        Result result;
        try {
            // JUnitCore records what the test throws in the Result, so a failing run still reaches
            // the printing below.
            result = new JUnitCore().run(Phone.class);
        } finally {
            server.stop();
        }
        // Stack traces go to stderr, which keeps stdout to the screen description.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when Phone's one test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode lets drawing views into a Bitmap produce the rendered pixels that the
     * screenshot saves.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Phone {
        @Test
        public void run() throws Exception {
            // Host requires both calls before the app's first activity is created, so they come
            // before buildActivity.
            Host.linkExternalFilesDir(RuntimeEnvironment.getApplication());
            Host.startMediaStoreAndDecoder();
            // A launcher intent, so MainActivity's getIntent sees ACTION_MAIN with
            // CATEGORY_LAUNCHER, as when started from the home screen.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
            // setup stops short of window focus, so onWindowFocusChanged(true) is sent separately.
            controller.windowFocusChanged(true);
            // Lets posted work and AsyncTask threads finish, so the printout and the screenshot
            // show the settled screen and not the first frame.
            Host.settle();

            Activity activity = controller.get();
            System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
            describe(activity.getWindow().getDecorView(), activity.getResources(), "");
            // The latest dialog may already have been dismissed, hence the isShowing check.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                describe(dialog.getWindow().getDecorView(), activity.getResources(), "");
            }
            screenshot(activity, dialog, SCREENSHOT);
            System.out.println("== screenshot: " + SCREENSHOT);
        }
    }

    /**
     * Prints one indented line for each shown view that has something to show. That is the text of
     * a non-empty TextView, the image of an ImageView, or otherwise a background resource. A view
     * with none of these prints nothing, but its children are still visited one level deeper.
     * isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
     * whole.
     */
    private static void describe(View view, Resources resources, String indent) {
        if (!view.isShown()) {
            return;
        }
        // A view without an id (View.NO_ID is -1) is named by its class, e.g. "FrameLayout".
        String name = view.getId() > 0 ? resources.getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        String background = drawableName(view.getBackground(), resources);
        // Text comes first. Button extends TextView, so it is caught here and labelled "button".
        // An empty TextView is not an ImageView, so it falls through to the background branch.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + (view instanceof Button ? "button " : "text ") + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            System.out.println(indent + "image " + name + ": " + imageName((ImageView) view, resources));
        } else if (background != null) {
            System.out.println(indent + name + " on " + background);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), resources, indent + "  ");
            }
        }
    }

    /**
     * Uses the resource id that Robolectric's shadow records when the drawable comes from
     * resources. A null drawable, or one built in code, gives no positive id and so returns null.
     */
    private static String drawableName(Drawable drawable, Resources resources) {
        int id = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return id > 0 ? resources.getResourceEntryName(id) : null;
    }

    /**
     * The image's resource, or the resource that Glide's request for the view loads.
     */
    private static String imageName(ImageView view, Resources resources) {
        String name = drawableName(view.getDrawable(), resources);
        // Glide keeps its request in the view's tag. When no resource drawable is set yet, the
        // request's private model field is read by reflection and taken as a resource id.
        Object request = view.getTag();
        if (name == null && request != null) {
            try {
                Field model = request.getClass().getDeclaredField("model");
                model.setAccessible(true);
                // This works only when the model is an Integer resource id. Any other model fails
                // the cast, and any reflective or runtime failure leaves no name.
                name = resources.getResourceEntryName((Integer) model.get(request)) + " (Glide)";
            } catch (ReflectiveOperationException | RuntimeException e) {
                name = null;
            }
        }
        // There are three outcomes: the resource name, "none" when the view has no drawable, or
        // "unnamed" for a drawable that came from neither a resource nor a readable Glide request.
        return name != null ? name : view.getDrawable() == null ? "none" : "unnamed";
    }

    private static void screenshot(Activity activity, Dialog dialog, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // The size comes from the last layout, so this needs the settled, laid-out window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Alpha 128 of 255 dims everything drawn so far to about half.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog. For a 1080×1920 screen and a 900×600 dialog, the canvas moves by
            // (90, 660).
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // try-with-resources closes the file even if compress throws. PNG is lossless, so the
        // quality of 100 does not change the output.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
