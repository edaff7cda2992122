package com.myapplication.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.myapplication.R;

/**
 * Process-wide singleton around one MediaPlayer; the Context given on first creation is kept for
 * every later call.
 */
public class MusicController {
    private MusicInterface mMusicInterface;
    private MediaPlayer mp3Player;
    private Context mContext;
    private static MusicController ourInstance;

    /**
     * Lazily created on first call; later calls return the same instance and ignore their context
     * argument.
     */
    public static MusicController getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new MusicController(context);
        }
        return ourInstance;
    }


    /**
     * Starts with an idle player so isPlaying() and setMusicCompletionListener() have an object
     * before the first play().
     */
    private MusicController(Context context) {
        this.mContext = context;
        mp3Player = new MediaPlayer();
    }

    public boolean isPlaying() {
        if (mp3Player != null) {
            return mp3Player.isPlaying();
        } else {
            return false;
        }
    }

    public void play(final View view, String uriString) {
        // The tapped button is shown again with the play_btn drawable and its sibling progressBar
        // hidden, whatever happens to playback.
        view.setVisibility(View.VISIBLE);
        View progressBar = ((ViewGroup) view.getParent()).findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        int resource = mContext.getResources().getIdentifier("play_btn", "drawable", mContext.getPackageName());
        ImageView playBtn = (ImageView) view;
        playBtn.setImageResource(resource);

        if (mp3Player != null) {
            try {
                // The previous player is stopped only while it is playing, and musicStop is fired
                // only in that case; it is released in every case.
                if (mp3Player.isPlaying()) {
                    mp3Player.stop();
                    mp3Player.reset();
                    if (mMusicInterface != null) {
                        mMusicInterface.musicStop();
                    }
                }
                mp3Player.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        // create() returns a prepared player, or null if the source cannot be opened; null makes
        // isPlaying() return false.
        mp3Player = MediaPlayer.create(mContext, Uri.parse(uriString));

        // Playback starts only while Constants.isListDisplayed is set; otherwise the new player
        // stays unstarted and musicPlay is not fired.
        if (mp3Player != null && Constants.isListDisplayed) {
            mp3Player.start();
            mp3Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {//when file reach at end of file then this method will be called.
                    if (mMusicInterface != null) {
                        mMusicInterface.onCompletion(mp);
                    }
                }
            });


            //here we notify the listener that playing of music has started.
            if (mMusicInterface != null) {
                mMusicInterface.musicPlay(view);
            }
        }
    }

    public void stop() {
        if (mp3Player != null) {
            try {
                if (mp3Player.isPlaying()) {
                    mp3Player.stop();
                    mp3Player.reset();
                    mp3Player.release();
                    // A released player can't be used again; isPlaying() then returns false.
                    mp3Player = null;
                    if (mMusicInterface != null) {
                        mMusicInterface.musicStop();
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void setMusicInterface(MusicInterface musicInterface) {
        this.mMusicInterface = musicInterface;
    }

    public interface MusicInterface {
        void musicStop();

        void musicPlay(View playBtn);

        void onCompletion(MediaPlayer mediaPlayer);
    }

    /**
     * play() installs its own completion listener on each new player, so a listener set here lasts
     * only until the next play().
     */
    public void setMusicCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mp3Player == null) {
            mp3Player = new MediaPlayer();
        }
        mp3Player.setOnCompletionListener(onCompletionListener);
    }
}
