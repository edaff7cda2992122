package com.myapplication.helpers;

import com.myapplication.models.Category;

import java.util.ArrayList;

/**
 * State shared by the whole app: the categories with their ringtones and the list's state.
 */
public class Constants {
    private static Constants instance;

    public static String categoriesUrl = "";
    public static String URL;
    /**
     * -1 means no category is selected.
     */
    public static int SELECTED_CATEGORY_POSITION = -1;
    public static boolean isListDisplayed;
    public static boolean haveAssetsCategories;

    public ArrayList<Category> categories = new ArrayList<>();
    public ArrayList<String> songsFromApp = new ArrayList<>();

    public static Constants getInstance() {
        if (instance == null) {
            instance = new Constants();
        }
        return instance;
    }
}
