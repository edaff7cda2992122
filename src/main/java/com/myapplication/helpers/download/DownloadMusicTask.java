/*
 * Downloads an MP3 from a URL into a hidden ".sounds" folder under the app's external-storage data
 * directory on a background thread, then reports the outcome to a listener. doInBackground calls
 * downloadMp3, which streams the body to the file in 1 KB chunks and deletes the file if reading
 * or writing fails. onPostExecute passes the result, the view and the file name to the listener.
 * The static TASK_EXECUTE flag is set in onPreExecute and cleared on completion or cancellation,
 * and cancelling also deletes the target file.
 */
package com.myapplication.helpers.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMusicTask extends AsyncTask<Context, Void, Boolean> {
    public static SharedPreferences sharedpreferences;
    private OnTaskCompletedListener listener;
    /**
     * Static, so all instances share it: true from onPreExecute until onPostExecute or onCancelled
     * of whichever task ends.
     */
    public static boolean TASK_EXECUTE = false;
    Context mContext;
    String urlToMp3, nameOfFile;
    View view;
    int progress;

    public interface OnTaskCompletedListener {
        public void onTaskCompleted(Boolean success, View view, String nameOfFile);
    }

    public DownloadMusicTask(Context context, String nameOfFile, String url, View view, OnTaskCompletedListener listener) {
        this.listener = listener;
        mContext = context;
        this.nameOfFile = nameOfFile;
        this.urlToMp3 = url;
        this.view = view;
    }

    public boolean downloadMp3() {
        int count;
        try {
            URL url = new URL(urlToMp3);
            URLConnection connection = url.openConnection();
            connection.connect();
            connection.getContentLength();

            // The same name plus ".mp3" is rebuilt in onCancelled, so both methods refer to one
            // file.
            File target = getCacheFile(nameOfFile + ".mp3");
            // A name such as "../x" resolves outside the folder, so the download is refused with
            // false before any file is opened.
            if (!isInCacheFolder(target)) {
                return false;
            }

            // Both streams are closed when the block exits, including on exception, before
            // target.delete runs in the catch below.
            try (InputStream input = new BufferedInputStream(url.openStream());
                 OutputStream output = new FileOutputStream(target)) {
                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
            } catch (IOException e) {
                // A partial file would later be taken for the whole sound.
                target.delete();
                // Rethrown so the outer catch logs it and the method returns false.
                throw e;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void shared(String key, String value) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    protected void onPreExecute() {
        TASK_EXECUTE = true;
        super.onPreExecute();
    }

    public void execute(Void aVoid) {

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {
        TASK_EXECUTE = false;
        File file = getCacheFile(nameOfFile + ".mp3");
        try {
            // The file is deleted only when its path lies inside the cache folder and it exists.
            if (isInCacheFolder(file) && file.exists())
                file.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onCancelled();
    }

    public boolean isRingtoneOnSdCard(String nameRingtone) {
        return false;
    }

    @Override
    protected Boolean doInBackground(Context... context) {
        // Short-circuit: isRingtoneOnSdCard returns false here, so downloadMp3 always runs.
        return (!isRingtoneOnSdCard(nameOfFile) && downloadMp3());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        TASK_EXECUTE = false;
        if (listener != null) {
            listener.onTaskCompleted(result, view, nameOfFile);
        }
    }

    public static String getCacheFolderPath(Context mContext) {
        // The path is <external storage>/Android/data/<package>/.sounds; mkdirs creates any
        // missing parents and its result is ignored.
        File cacheFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/" + mContext.getPackageName() + File.separator + ".sounds");

        if (!cacheFile.exists()) {
            cacheFile.mkdirs();
        }
        return cacheFile.getAbsolutePath();
    }

    private File getCacheFile(String name) {
        return new File(getCacheFolderPath(mContext), name);
    }

    private boolean isInCacheFolder(File file) throws IOException {
        // The separator is appended so that a sibling folder such as ".sounds2" does not pass the
        // prefix test.
        String base = new File(getCacheFolderPath(mContext)).getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
