package com.myapplication.launcher;

import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import contentserver.ContentServer;
import mediastore.MediaStoreHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the launcher and the tests: what a phone gives the app and
 * Robolectric does not give by itself.
 */
public class Host {

    /**
     * Starts the content server's stand-in on the port that url_custom_categories names.
     */
    public static ContentServer startContentServer() throws IOException {
        ContentServer server = new ContentServer(ContentServer.PORT, new File("stubs/catalogue"));
        server.start();
        return server;
    }

    /**
     * Sets the phone's media store and decoder going in the running Robolectric sandbox, which
     * forgets both after each test: the media store's stand-in for the "media" authority, and a
     * MediaPlayer that plays a source that is an existing file with bytes for ten minutes, longer
     * than any test's clock runs, and fails on any other source as on a phone (MediaPlayer.create
     * then returns null). As on a phone, a player used in a state that forbids the call goes into
     * its error state, or throws IllegalStateException once released. Call it before the app's
     * first activity is created.
     */
    public static void startMediaStoreAndDecoder() {
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Uri uri = Uri.parse(ReflectionHelpers.getField(source, "dataSource"));
            File file = new File(uri.getScheme() == null || "file".equals(uri.getScheme()) ? uri.getPath() : "");
            return file.isFile() && file.length() > 0 ? new ShadowMediaPlayer.MediaInfo(10 * 60 * 1000, 0) : null;
        });
    }

    /**
     * On a phone getExternalFilesDir(null) is external storage + Android/data/package/files; on
     * Robolectric the two have unrelated roots, so the second is made a link to the first. Call it
     * before the app's first activity is created.
     */
    public static void linkExternalFilesDir(Application app) throws IOException {
        File device = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files");
        device.getParentFile().mkdirs();
        if (!Files.isSymbolicLink(device.toPath())) {
            device.delete();
            Files.createSymbolicLink(device.toPath(), app.getExternalFilesDir(null).toPath());
        }
    }

    /**
     * Runs the main looper, its clock going on, until neither it nor the AsyncTask threads have
     * had work for half a second (20 s at the most).
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && pool.getActiveCount() == 0 ? quiet + 1 : 0;
        }
    }
}
