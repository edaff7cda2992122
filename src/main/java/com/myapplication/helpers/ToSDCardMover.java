package com.myapplication.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.myapplication.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Background task that copies the single asset songs/<songName>.mp3 into the app's external files
 * folder, then notifies the listener.
 */
public class ToSDCardMover extends AsyncTask<Context, Void, Boolean> {

    public interface TaskCompleteListener {
        void onLoadFromAssetsComplete(View view, String songName);
    }

    Context mContext;
    View view;
    String songName;
    private TaskCompleteListener mTaskCompleteListener;

    public ToSDCardMover(Context context, String songName, View view) {
        mContext = context;
        this.view = view;
        this.songName = songName;
    }


    public void moveSongsFromAssetsToSD(Context context) throws IOException {
        mContext = context;
        doCopyAssets(mContext);
    }

    /**
     * Creates DCIM under the external storage root if missing; true only when it is then a
     * writable directory.
     */
    private static boolean checkFsWritable() {
        String directoryName = Environment.getExternalStorageDirectory().toString() + "/DCIM";
        File directory = new File(directoryName);
        if (!directory.isDirectory()) {
            if (!directory.mkdirs())
                return false;
        }
        return directory.canWrite();
    }


    public void doCopyAssets(final Context context) throws IOException {
        // getExternalFilesDir returns null when shared storage is unavailable; the toast is posted
        // to the main looper because this runs off the UI thread.
        File path = mContext.getExternalFilesDir(null);
        if (path != null) {
            doCopy("songs", path.getPath());
        } else {
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getString(R.string.sdcard_error), Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * Copies only the entry named songName.mp3 and stops at the first match; an empty listing
     * copies nothing.
     */
    private void doCopy(String dirName, String toDirName) throws IOException {

        AssetManager assetManager = mContext.getAssets();

        String[] files = assetManager.list(dirName); //fetches all the names within specified directory.

        for (String file : files) {
            if (file.equals(songName + ".mp3")) {
                String toFileName = toDirName + File.separator + file; //destination of file
                String nestedFileName = file;
                if (dirName.equals(""))  //at the assets root the asset path is just the file name.
                    nestedFileName = file;
                else
                    nestedFileName = dirName + File.separator + file;

                try { // either folder name or file name
                    // open() throws IOException for a directory entry; the folder is then created
                    // and the recursive call again copies only songName.mp3 inside it. A failed
                    // copy is passed on.
                    copyAndClose(assetManager.open(nestedFileName), new FileOutputStream(toFileName)); //check if it is a file, if no, goto exception.
                } catch (IOException e) { //creating folder if exception is caught
                    // Only a folder entry lists entries of its own; any other failure is a failed
                    // copy, whose partial file is removed before the failure is passed on.
                    if (assetManager.list(nestedFileName).length == 0) {
                        new File(toFileName).delete();
                        throw e;
                    }
                    File folder = new File(toFileName);
                    folder.mkdir();
                    doCopy(nestedFileName, toFileName);
                }
                break;
            }
        }
    }

    public static void closeQuietly(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    public static void closeQuietly(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }

    public static void copyAndClose(InputStream input, OutputStream output) throws IOException {
        try {
            copy(input, output);
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    public static void copy(InputStream input, OutputStream output) throws IOException {
        // Writes only the bytes actually read, e.g. a 2500-byte file takes writes of 1024, 1024
        // and 452.
        byte[] buffer = new byte[1024];
        while (true) {
            int read = input.read(buffer);
            if (-1 == read) {
                return;
            }
            output.write(buffer, 0, read);
        }
    }


    @Override
    protected Boolean doInBackground(Context... context) {
        try {
            moveSongsFromAssetsToSD(mContext);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean res) {
        super.onPostExecute(res);
        if (mTaskCompleteListener != null) {
            mTaskCompleteListener.onLoadFromAssetsComplete(view, songName);
        }
    }

    public void setTaskCompleteListener(TaskCompleteListener taskCompleteListener) {
        mTaskCompleteListener = taskCompleteListener;
    }
}
