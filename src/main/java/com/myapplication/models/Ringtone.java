package com.myapplication.models;

/**
 * One ringtone: a bundled song (fromApp, copied from assets/songs/nameInAsset.mp3 to path) or one
 * of the content server's (path is its URL). checked marks a bundled song found in assets.
 */
public class Ringtone {
    public String name;
    public String path;
    public String nameInAsset;
    public boolean fromApp;
    public boolean checked;
}
