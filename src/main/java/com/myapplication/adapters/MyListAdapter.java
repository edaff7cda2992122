/*
 * Binds Ringtone rows to a RecyclerView list and handles each row's play button and set-as button,
 * from fetching the sound to making it the system ringtone, notification or alarm. A play click
 * stores the ringtone in shared fields. The sound then either plays at once through the
 * MusicController singleton or, after a storage-permission check, is first copied from assets by
 * ToSDCardMover or downloaded by DownloadMusicTask. A set click stops playback and makes sure the
 * file exists the same way, then opens a type chooser; the chosen index passes a system-settings
 * write check before going to MediaStore and RingtoneManager. The MusicController calls musicPlay,
 * musicStop and onCompletion to swap play icons, and bind restores the spinner or playing icon for
 * the last clicked row when it is redrawn.
 */
package com.myapplication.adapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cms.CMSMain;
import com.myapplication.R;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.MusicController;
import com.myapplication.helpers.ToSDCardMover;
import com.myapplication.helpers.download.DownloadMusicTask;
import com.myapplication.models.Ringtone;

import java.io.File;
import java.util.ArrayList;

/**
 * Row adapter for Ringtone items that also receives playback events from the MusicController
 * singleton. The per-click fields below (soundName, pathToSound, fromApp, pendingPlayView) describe
 * only the most recent click and are read again by later async callbacks, so a newer click replaces
 * what an older callback will use.
 */
public class MyListAdapter extends AdapterWithNative implements MediaPlayer.OnCompletionListener, MusicController.MusicInterface {

    /**
     * Permission requests code.
     */
    public static final int PERMISSION_WRITE_STORAGE = 102;
    /**
     * Request code sent with the write-settings screen intent in checkSystemWritePermission;
     * PERMISSION_WRITE_STORAGE above is the code used by both storage-permission requests.
     */
    public static final int PERMISSION_WRITESETTINGS = 103;


    /**
     * Reassigned by the play click, setRingtone, both asset loaders and the chooser, so it holds
     * whichever file was checked for existence most recently.
     */
    private File sourceFile;
    /**
     * Modal dialog shown only while a set-ringtone download runs; cancelling it with the back key
     * cancels downloadMusicTask.
     */
    private ProgressDialog loading;
    /**
     * Holds the latest download from either setRingtone or downloadCurrentSoundFromWeb, so
     * cancelling the loading dialog targets whichever download started last.
     */
    private DownloadMusicTask downloadMusicTask;
    /**
     * Play icon currently drawn as playing, set in musicPlay and setData; onCompletion and
     * musicStop turn it back to the idle icon.
     */
    private View lastViewClicked;
    public static String RINGTONE_NAME;
    /**
     * Play button of the last click that needed loading first; checkPermissionAndRun,
     * downloadCurrentSoundFromWeb and musicStop read it later.
     */
    public View pendingPlayView;
    /**
     * For asset sounds, a file path checked directly for existence; for web sounds, the second
     * argument passed to DownloadMusicTask.
     */
    private String pathToSound;
    public String soundName;
    public boolean fromApp;
    /**
     * Chooser index picked last; it stays set after the dialog closes, even when the
     * write-settings check stops the call to setRingtoneFromExternalStorage.
     */
    public int currentWhich;

    /**
     * Chooser labels; positions 0, 1 and 2 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM
     * in setRingtoneFromExternalStorage.
     */
    private String[] setRingtoneAsValues = {"Ringtone", "Notification", "Alarm"};
    /**
     * Name of the ringtone last clicked for play; setData compares each bound row against it to
     * restore that row's spinner or playing icon after recycling.
     */
    private String nameOfClickedSound = "";
    /**
     * Set together with setRingtoneViewReference when a set click must wait for the storage
     * permission, so the clicked button is kept for after the answer.
     */
    public boolean isActionSetRingtone = false;
    public View setRingtoneViewReference;

    /**
     * One listener shared by every row's set button; the ringtone is read from the view's tag
     * inside setRingtone.
     */
    private View.OnClickListener setRingtoneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stopping first, with musicStop resetting the play icon, keeps a sound from playing
            // while the chooser is open.
            MusicController.getInstance(mActivity).stop();
            musicStop();
            // Without the permission, the permission request is asynchronous, so setRingtone is
            // not called on this path; the view is only stored.
            if (ContextCompat.checkSelfPermission(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                isActionSetRingtone = true;
                setRingtoneViewReference = v;
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSION_WRITE_STORAGE);
            } else {
                setRingtone(v);
            }
        }
    };


    /**
     * Guard that keeps at most one chooser open; it also makes setRingtone ignore set clicks while
     * a chooser is showing. It is cleared on cancel, back key, item pick or a missing file.
     */
    private boolean alertDisplayShowed = false;

    /**
     * One listener shared by every row's play button; the ringtone comes from the tag setData puts
     * on the view.
     */
    private View.OnClickListener playRingtoneClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Ringtone ringtone = (Ringtone) v.getTag();
            soundName = ringtone.name;
            // Recorded so setData can redraw this row's loading or playing state if it is
            // recycled.
            nameOfClickedSound = soundName;
            String fileName = ringtone.path;
            pathToSound = fileName;
            fromApp = ringtone.fromApp;
            // Asset sounds always go through checkPermissionAndRun, which copies the file if it is
            // missing and otherwise plays it from the files folder.
            if (ringtone.fromApp) {
                pendingPlayView = v;
                checkPermissionAndRun();
            } else {
                // Web sounds are cached as <cache folder>/<name>.mp3; for example, a sound named
                // Bell is looked up as .../.sounds/Bell.mp3.
                sourceFile = new File(getCacheFolderPath(mActivity) + "/" + soundName + ".mp3");
                // Not cached yet, so the view is remembered and the download starts once storage
                // permission is confirmed.
                if (!sourceFile.exists()) {
                    pendingPlayView = v;
                    checkPermissionAndRun();
                } else {
                    if (fromApp) {
                        MusicController.getInstance(mActivity).play(v, getFilesFolderPath(mActivity) + "/" + sourceFile.getName().split("\\.")[0] + ".mp3");
                    } else {
                        // A cached web sound plays directly, without a permission check.
                        MusicController.getInstance(mActivity).play(v, getCacheFolderPath(mActivity) + "/" + soundName + ".mp3");
                    }
                }
            }
        }

    };

    /**
     * Registers the adapter with the MusicController singleton for play/stop events and for
     * playback completion, then prepares the loading dialog used by set-ringtone downloads.
     */
    public MyListAdapter(Activity activity, ArrayList<Object> data, NativeAdSettings nativeAdSettings, boolean firstAdLoaded) {
        super(activity, data, nativeAdSettings, firstAdLoaded);
        MusicController.getInstance(activity).setMusicInterface(MyListAdapter.this);
        MusicController.getInstance(activity).setMusicCompletionListener(this);
        loading = new ProgressDialog(activity);
        loading.setMessage(activity.getString(R.string.txtLoading));
        loading.setCanceledOnTouchOutside(false);
        // Touches outside the dialog are ignored, so only a back-key cancel reaches here;
        // cancel(true) lets the running download be interrupted.
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (downloadMusicTask != null && !downloadMusicTask.isCancelled()) {
                    downloadMusicTask.cancel(true);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.list_item, parent, false));
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder, int position) {
        // With no category selected (-1), the row is left unbound and keeps whatever a recycled
        // holder last showed.
        if (Constants.SELECTED_CATEGORY_POSITION == -1) return;

        ((ItemHolder) holder).setData(position);
    }

    /**
     * Ignored while a chooser is open. Otherwise it overwrites the shared soundName, pathToSound
     * and fromApp with this row's ringtone before fetching or choosing.
     */
    public void setRingtone(View v) {
        if (!alertDisplayShowed) {
            Ringtone ringtone = (Ringtone) v.getTag();
            soundName = ringtone.name;
            String fileName = ringtone.path;
            pathToSound = fileName;
            fromApp = ringtone.fromApp;
            // Asset sounds are copied out if missing, and the chooser opens once the file is in
            // place.
            if (fromApp) {
                loadSongFromAssetsToSetRingtone(ringtone, v);
            } else {
                sourceFile = new File(getCacheFolderPath(mActivity) + "/" + soundName + ".mp3");
                // Web sound not cached: it is downloaded behind the modal loading dialog. The
                // chooser is opened whatever the result, because showDialogForSetRingtones checks
                // the file itself and shows the no_network toast when it is absent.
                if (!sourceFile.exists()) {
                    downloadMusicTask = new DownloadMusicTask(mActivity, soundName, fileName, v, new DownloadMusicTask.OnTaskCompletedListener() {


                        @Override
                        public void onTaskCompleted(Boolean result, View view, String fileNameFinal) {
                            if (loading != null && loading.isShowing()) {
                                loading.dismiss();
                            }
                            showDialogForSetRingtones();

                        }
                    });
                    try {
                        // Skipped when the activity is finishing, since a dialog cannot be shown
                        // on it then.
                        if (loading != null && !loading.isShowing() && !mActivity.isFinishing()) {
                            loading.show();
                        }
                        // The thread-pool executor lets this task run alongside other AsyncTasks
                        // instead of queuing behind them.
                        downloadMusicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        // If starting the task throws, the dialog is closed again and the stack
                        // trace is logged, so the screen is not left blocked.
                        if (loading != null && loading.isShowing()) {
                            loading.dismiss();
                        }
                        Log.e("RingtoneTagic", "Exception: " + Log.getStackTraceString(e));
                    }
                } else {
                    // Already cached, so the chooser opens at once.
                    showDialogForSetRingtones();
                }
            }
        }
    }

    /**
     * Checks the file at pathToSound; if it is missing, ToSDCardMover copies the asset named
     * nameInAsset and the row spinner stays visible until the callback hides it.
     */
    private void loadSongFromAssetsToSetRingtone(final Ringtone ringtone, final View view) {
        sourceFile = new File(pathToSound);

        if (!sourceFile.exists()) {
            ToSDCardMover loadFromAssetsTask = new ToSDCardMover(mActivity, ringtone.nameInAsset, view);
            loadFromAssetsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            loadFromAssetsTask.setTaskCompleteListener(new ToSDCardMover.TaskCompleteListener() {
                @Override
                public void onLoadFromAssetsComplete(View v, String nameOfSound) {
                    // A play click meanwhile changes the shared fields; the dialog is for this sound.
                    soundName = ringtone.name;
                    pathToSound = ringtone.path;
                    fromApp = ringtone.fromApp;
                    showDialogForSetRingtones();
                    ((ViewGroup) v.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            showDialogForSetRingtones();
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Play variant of the asset loader. It checks existence at pathToSound but plays from the
     * files folder under the asset name with .mp3 added; for example, nameInAsset bell plays
     * <files folder>/bell.mp3, and after a copy the name reported by the mover is used.
     */
    public void loadSongFromAssets(Ringtone ringtone, final View view) {
        sourceFile = new File(pathToSound);

        if (!sourceFile.exists()) {
            ToSDCardMover loadFromAssetsTask = new ToSDCardMover(mActivity, ringtone.nameInAsset, view);
            loadFromAssetsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            loadFromAssetsTask.setTaskCompleteListener(new ToSDCardMover.TaskCompleteListener() {
                @Override
                public void onLoadFromAssetsComplete(View v, String nameOfSound) {
                    MusicController.getInstance(mActivity).play(v, getFilesFolderPath(mActivity) + "/" + nameOfSound + ".mp3");
                    ((ViewGroup) v.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            MusicController.getInstance(mActivity).play(view, getFilesFolderPath(mActivity) + "/" + ringtone.nameInAsset + ".mp3");
            ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Needs pendingPlayView, soundName and pathToSound set by the play click before it is called.
     */
    public void downloadCurrentSoundFromWeb() {
        ((ViewGroup) pendingPlayView.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        // On success the file is played from the cache folder under the name the task reports
        // (fileNameFinal plus .mp3).
        downloadMusicTask = new DownloadMusicTask(mActivity, soundName, pathToSound, pendingPlayView, new DownloadMusicTask.OnTaskCompletedListener() {

            @Override
            public void onTaskCompleted(Boolean result, View view, String fileNameFinal) {
                // On failure the no_network toast is shown, the spinner is hidden and the play
                // icon, made invisible by checkPermissionAndRun, is reset and shown again.
                if (result) {
                    MusicController.getInstance(mActivity).play(view, getCacheFolderPath(mActivity) + "/" + fileNameFinal + ".mp3");
                } else {
                    Toast.makeText(mActivity, mActivity.getString(R.string.no_network), Toast.LENGTH_LONG).show();
                    ((ViewGroup) view.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);
                    // The drawable is looked up by name at runtime; getIdentifier returns 0 when
                    // no such resource exists.
                    int id = mActivity.getResources().getIdentifier("play_btn", "drawable", mActivity.getPackageName());
                    ((ImageView) view).setImageResource(id);
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
        try {
            downloadMusicTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception ignored) {
        }
    }

    /**
     * Without the permission it only requests it and the click is not continued here;
     * pendingPlayView and the shared fields stay set. With the permission, the play button is
     * hidden so the row spinner takes its place, and the sound is loaded from assets or the web.
     */
    private void checkPermissionAndRun() {
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_WRITE_STORAGE);
        } else {
            pendingPlayView.setVisibility(View.INVISIBLE);

            if (fromApp) {
                loadSongFromAssets((Ringtone) pendingPlayView.getTag(), pendingPlayView);
            } else {
                downloadCurrentSoundFromWeb();
            }
        }
    }

    /**
     * Finds the file from the shared fields: pathToSound for asset sounds, or the cache path for
     * web sounds. The chooser opens only if that file exists; otherwise it shows the no_network
     * toast.
     */
    private void showDialogForSetRingtones() {
        if (!alertDisplayShowed) {
            if (fromApp) {
                sourceFile = new File(pathToSound);
            } else {
                sourceFile = new File(getCacheFolderPath(mActivity) + "/" + soundName + ".mp3");
            }
            if (sourceFile.exists()) {
                alertDisplayShowed = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // Both the cancel listener and the back-key listener clear the guard; onKey
                // returns false so the back key still closes the dialog.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        alertDisplayShowed = false;
                    }
                });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            alertDisplayShowed = false;
                        }
                        return false;
                    }
                });
                // Picking an item clears the guard and stores the index. On API 23 and above it
                // writes only if the app may change system settings; otherwise the settings dialog
                // appears and nothing is set.
                builder.setTitle(mActivity.getString(R.string.set_ringtone_as))
                        .setItems(setRingtoneAsValues, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                alertDisplayShowed = false;
                                currentWhich = which;
                                if (checkSystemWritePermission()) {
                                    setRingtoneFromExternalStorage(soundName, which);
                                }

                            }
                        });
                // Not shown on a finishing activity, since showing a window then fails.
                if (!mActivity.isFinishing()) {
                    builder.show();
                }
            } else {
                Toast.makeText(mActivity, mActivity.getString(R.string.no_network), Toast.LENGTH_LONG).show();
                alertDisplayShowed = false;
            }
        }

    }

    /**
     * Returns true below API 23. On 23 and above it returns Settings.System.canWrite; when that is
     * false it also shows a dialog whose positive button opens the write-settings screen.
     */
    private boolean checkSystemWritePermission() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(mActivity);
            if (!retVal) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(mActivity.getString(R.string.permission_denied));
                builder.setMessage(mActivity.getString(R.string.permission_writesettings_ringtone_settings));
                builder.setPositiveButton(mActivity.getString(R.string.goToSettings), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen for this app alone, not the
                        // general list.
                        intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                        try {
                            mActivity.startActivityForResult(intent, PERMISSION_WRITESETTINGS);
                        } catch (Exception e) {
                        }
                    }
                });
                builder.setNegativeButton(mActivity.getString(R.string.cancel), null);
                builder.show();
            }
        }
        return retVal;
    }

    /**
     * Same chooser as showDialogForSetRingtones, but with no file-existence check and no
     * isFinishing check.
     */
    @Deprecated
    public void showDialogForSetRingtonesForSongsFromApp() {
        if (!alertDisplayShowed) {
            alertDisplayShowed = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    alertDisplayShowed = false;
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        alertDisplayShowed = false;
                    }
                    return false;
                }
            });
            builder.setTitle(mActivity.getString(R.string.set_ringtone_as))
                    .setItems(setRingtoneAsValues, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alertDisplayShowed = false;
                            currentWhich = which;

                            if (checkSystemWritePermission()) {
                                setRingtoneFromExternalStorage(soundName, which);
                            }
                        }
                    }).show();
        }
    }

    /**
     * Resets the last playing icon, then resets and releases the finished player; after release
     * that MediaPlayer instance cannot be used again.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int id = mActivity.getResources().getIdentifier("play_btn", "drawable", mActivity.getPackageName());
        if (lastViewClicked instanceof ImageView) {
            ((ImageView) lastViewClicked).setImageResource(id);
        }
        mp.reset();
        mp.release();
    }

    @Override
    public void musicPlay(View v) {
        int id = mActivity.getResources().getIdentifier("play_btn_sel", "drawable", mActivity.getPackageName());
        ((ImageView) v).setImageResource(id);
        lastViewClicked = v;
    }

    @Override
    public void musicStop() {
        int id = mActivity.getResources().getIdentifier("play_btn", "drawable", mActivity.getPackageName());
        // With nothing played yet, the icon in pendingPlayView's row is reset instead. The catch
        // covers a pendingPlayView no longer attached to a row.
        if (lastViewClicked != null) {
            ((ImageView) lastViewClicked).setImageResource(id);
        } else if (pendingPlayView != null) {
            try {
                ((ImageView) ((ViewGroup) pendingPlayView.getParent()).findViewById(R.id.imagePlayRingtone)).setImageResource(id);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Caches one row's views so setData does not search the layout on every bind.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        ImageView imageSetAsRingtone;
        ImageView imagePlayRingtone;
        ProgressBar progressBar;
        LinearLayout rootLayout;
        TextView textName;

        ItemHolder(View view) {
            super(view);

            imageSetAsRingtone = view.findViewById(R.id.imageSetAsRingtone);
            imagePlayRingtone = view.findViewById(R.id.imagePlayRingtone);
            progressBar = view.findViewById(R.id.progressBar);
            rootLayout = view.findViewById(R.id.rootlayout);
            textName = view.findViewById(R.id.textName);
            imagePlayRingtone.setImageResource(mActivity.getResources().getIdentifier("play_btn", "drawable", mActivity.getPackageName()));
        }

        /**
         * Each bind first puts the row back to idle (visible play icon, hidden spinner), because a
         * recycled holder may still show another ringtone's state. Only the row matching
         * nameOfClickedSound then gets its loading or playing look back.
         */
        public void setData(int position) {
            rootLayout.setVisibility(View.VISIBLE);
            Ringtone ringtone = (Ringtone) mData.get(position);
            textName.setText(ringtone.name);

            imageSetAsRingtone.setTag(ringtone);
            imageSetAsRingtone.setOnClickListener(setRingtoneClickListener);

            int id = mActivity.getResources().getIdentifier("play_btn", "drawable", mActivity.getPackageName());
            imagePlayRingtone.setImageResource(id);
            imagePlayRingtone.setVisibility(View.VISIBLE);
            ((ViewGroup) imagePlayRingtone.getParent()).findViewById(R.id.progressBar).setVisibility(View.GONE);

            imagePlayRingtone.setTag(ringtone);
            if (ringtone.name.equals(nameOfClickedSound)) {
                // When the static DownloadMusicTask.TASK_EXECUTE flag is set for a web sound, the
                // row shows the spinner in place of the play button.
                if (DownloadMusicTask.TASK_EXECUTE && !ringtone.fromApp) {
                    ((ViewGroup) imagePlayRingtone.getParent()).findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    imagePlayRingtone.setVisibility(View.INVISIBLE);
                } else {
                    try {
                        // isPlaying can throw IllegalStateException on a player in a bad state; it
                        // is caught so binding goes on. Setting lastViewClicked lets completion
                        // reset the icon of this re-bound view.
                        if (MusicController.getInstance(mActivity).isPlaying()) {
                            id = mActivity.getResources().getIdentifier("play_btn_sel", "drawable", mActivity.getPackageName());
                            imagePlayRingtone.setImageResource(id);
                            lastViewClicked = imagePlayRingtone;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Set after the tag, so a click always reads this row's ringtone.
            imagePlayRingtone.setOnClickListener(playRingtoneClickListener);
        }
    }

    /**
     * Builds <external storage>/Android/data/<package name>/.sounds and creates it if needed; the
     * mkdirs result is ignored and the path is returned either way.
     */
    public static String getCacheFolderPath(Context context) {
        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/" + context.getPackageName() + File.separator + ".sounds");
        if (!path.exists()) {
            path.mkdirs();
        }
        return path.getAbsolutePath();
    }

    /**
     * Same scheme as getCacheFolderPath, with files as the last folder; asset copies are played
     * from here.
     */
    public static String getFilesFolderPath(Context context) {
        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Android/data/" + context.getPackageName() + File.separator + "files");
        if (!path.exists()) {
            path.mkdirs();
        }
        return path.getAbsolutePath();
    }

    /**
     * An index outside 0..2 only shows the interstitial. Otherwise rows of this file are updated
     * first, a new row is inserted if none matched, and the matched row's URI becomes the default
     * for the chosen type.
     */
    public void setRingtoneFromExternalStorage(String name, int whichRingtonesIsSet) {
        // For example, index 3 or -1 skips every MediaStore step and goes straight to the
        // interstitial.
        if (whichRingtonesIsSet < 0 || whichRingtonesIsSet > 2) {
            CMSMain.showInterstitialForActionID(mActivity, mActivity.getString(R.string.cms_sound_set));
            return;
        }
        File sourceFileAll;
        if (fromApp) {
            sourceFileAll = new File(pathToSound);
        } else {
            sourceFileAll = new File(getCacheFolderPath(mActivity) + "/" + soundName + ".mp3");
        }
        ContentValues values = new ContentValues();
        // The absolute path is stored as DATA and also used as the selection key for the updates
        // and the query below.
        values.put(MediaStore.MediaColumns.DATA, sourceFileAll.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, sourceFileAll.length());
        values.put(MediaStore.Audio.Media.ARTIST, mActivity.getString(R.string.app_name));
        int ringtoneSetTypes;
        String suffix;
        // For example, index 1 picks TYPE_NOTIFICATION and the successfully_set_notification
        // suffix for the toast.
        if (whichRingtonesIsSet == 0) {
            suffix = " " + mActivity.getString(R.string.successfully_set_ringtone);
            ringtoneSetTypes = RingtoneManager.TYPE_RINGTONE;
        } else if (whichRingtonesIsSet == 1) {
            suffix = " " + mActivity.getString(R.string.successfully_set_notification);
            ringtoneSetTypes = RingtoneManager.TYPE_NOTIFICATION;
        } else {
            suffix = " " + mActivity.getString(R.string.successfully_set_alarm);
            ringtoneSetTypes = RingtoneManager.TYPE_ALARM;
        }

        // All three flags are set whatever type was chosen, so the file is marked as a ringtone,
        // notification and alarm alike.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        ContentResolver contentResolver = mActivity.getContentResolver();
        int updatedInternal = 0, updatedExternal = 0;
        try {
            // Update counts: the number of rows of this file. External goes first, so an internal
            // table that refuses the update leaves its count.
            updatedExternal = contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + "=?", new String[]{sourceFileAll.getAbsolutePath()});
            updatedInternal = contentResolver.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + "=?", new String[]{sourceFileAll.getAbsolutePath()});
        } catch (Exception ignored) {
            updatedInternal = 0;
        }
        // No existing row matched in either table, so a new row is inserted instead.
        if (updatedExternal <= 0 && updatedInternal <= 0) {
            Uri newUri = null;
            try {
                // getContentUriForPath chooses the table from the path; if that insert fails, the
                // internal table is tried and then the external one.
                newUri = contentResolver.insert(MediaStore.Audio.Media.getContentUriForPath(sourceFileAll.getAbsolutePath()), values);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (newUri == null) {
                try {
                    newUri = contentResolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
                    if (newUri == null) {
                        newUri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (newUri != null) {
                try {
                    // This call needs the write-settings permission; any Throwable falls through
                    // to the error toast.
                    RingtoneManager.setActualDefaultRingtoneUri(mActivity, ringtoneSetTypes, newUri);
                    Toast.makeText(mActivity.getApplicationContext(), "'" + name + "'" + suffix,
                            Toast.LENGTH_SHORT).show();
                } catch (Throwable t) {
                    Log.d("RINGTONES", "catch exception");
                    Toast.makeText(mActivity.getApplicationContext(),
                            mActivity.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT)
                            .show();
                }

            } else {
                Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_setting_ringtone),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                Uri newUri = null;
                Cursor ringcursor = null;
                Uri baseUri = null;
                RingtoneManager manager = new RingtoneManager(mActivity.getApplicationContext());
                // A table whose update matched picks the row, external before internal; only rows
                // of this file are read.
                if (updatedExternal > 0) {
                    ringcursor = mActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + "=?", new String[]{sourceFileAll.getAbsolutePath()}, null);
                    baseUri = Uri.parse("content://media/external/audio/media");
                } else if (updatedInternal > 0) {
                    ringcursor = mActivity.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, MediaStore.MediaColumns.DATA + "=?", new String[]{sourceFileAll.getAbsolutePath()}, null);
                    baseUri = Uri.parse("content://media/internal/audio/media");
                }
                if (ringcursor != null)
                    ringcursor.moveToFirst();
                int id;
                // Rows are scanned for a title equal to name, ignoring case, and the first match
                // wins; the update above has just written name as TITLE.
                while (!(ringcursor == null) && !ringcursor.isAfterLast()) {
                    int columnNameIndex = ringcursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                    if (name.compareToIgnoreCase(ringcursor.getString(columnNameIndex)) == 0) {
                        id = ringcursor.getInt(ringcursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        newUri = Uri.withAppendedPath(baseUri, "" + id);
                        break;
                    }
                    ringcursor.moveToNext();
                }
                // The cursor is closed after the scan, whether or not a match was found.
                if (ringcursor != null)
                    ringcursor.close();
                if (newUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(mActivity, ringtoneSetTypes, newUri);
                    Toast.makeText(mActivity.getApplicationContext(), "'" + name + "'" + suffix,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity.getApplicationContext(), mActivity.getString(R.string.error_setting_ringtone),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Throwable t) {
                Log.d("RINGTONES", "catch exception");
                Toast.makeText(mActivity.getApplicationContext(),
                        mActivity.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
            }

        }
        // Every in-range call ends here after the attempt, whether it succeeded or not.
        CMSMain.showInterstitialForActionID(mActivity, mActivity.getString(R.string.cms_sound_set));
    }
}
