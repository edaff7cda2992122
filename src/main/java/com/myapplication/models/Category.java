package com.myapplication.models;

import java.util.ArrayList;

/**
 * A category of ringtones: named in the settings, filled with the bundled songs and with the
 * content server's ringtones.
 */
public class Category {
    public String nameCategory;
    public String displayNameCategory;
    public ArrayList<Ringtone> ringtones = new ArrayList<>();
}
