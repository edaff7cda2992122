/*
 * Builds the app's categories and ringtones from resource arrays into the shared Constants
 * singleton, then matches each ringtone against the mp3 files under assets/songs and handles
 * banner, consent and first-focus callbacks from the CMS base class. onCreate runs load, which
 * calls loadSettings before matching, so every ringtone has its nameInAsset before it is looked
 * up; setScale then fills the static scale. Configuration problems are shown as alert dialogs with
 * a neutral OK button, but only when CMSHelperFunctions.checkFromGooglePlay returns false.
 */
package com.myapplication;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cms.CMSActivity;
import com.cms.CMSMain;
import com.cms.helpers.CMSHelperFunctions;
import com.myapplication.adapters.MyListAdapter;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.LoadingManagerNEW;
import com.myapplication.models.Category;
import com.myapplication.models.Ringtone;

import java.io.IOException;

public class MasterActivity extends CMSActivity {

    /**
     * Layout container for the banner, looked up again on each bannerAvaiableForActionID call.
     */
    RelativeLayout adView;
    /**
     * Set true at the end of onCreate so that the next focus change runs onFirstInit once.
     */
    boolean firstInit;
    /**
     * Static, so it is shared through the class and rewritten on every onCreate: display density
     * times 1, 1.5 or 2, depending on the screen's diagonal in inches.
     */
    public static float scale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        load();
        setScale();

        firstInit = true;
    }

    /**
     * Each entry in the categories array becomes a Category, and one more is added when
     * categoryName is not empty. Every songs array entry goes into the category created last, so
     * earlier categories get no ringtones here. If no category was created, no Ringtone is built.
     */
    private void loadSettings(){
        String[] settingCategorys = getResources().getStringArray(R.array.categories);
        Category category = null;
        // Constants outlives the activity, so a second onCreate in the same process starts over.
        Constants.getInstance().categories.clear();
        Constants.getInstance().songsFromApp.clear();

        for ( String settingCategory : settingCategorys) {
            // This static flag is set once the categories array has an entry and is never reset
            // here, so it stays true for later onCreate calls in the same process.
            Constants.haveAssetsCategories =true;
            category = new Category();
            category.nameCategory = settingCategory;
            Constants.getInstance().categories.add(category);
        }

        // A non-empty categoryName is added after the array entries, so this category is the one
        // that receives the songs.
        if(!getString(R.string.categoryName).equals("")) {
            category = new Category();
            category.nameCategory = getString(R.string.categoryName);
            Constants.getInstance().categories.add(category);
        }


        String[] settingsSongs = getResources().getStringArray(R.array.songs);

        // songs are attached to the last category created above
        for ( String settingSong : settingsSongs) {
            if(category != null){
                Ringtone song = new Ringtone();
                song.name = settingSong;
                song.fromApp = true;

                // For example, the third single-category song gets path files-folder +
                // "/song3.mp3" and asset name "song3", and the first song of a second, last
                // category gets "category_2_song_1". The asset name has no extension; load()
                // appends ".mp3" when matching.
                if(getResources().getBoolean(R.bool.multiCategory)){
                    // categories.size() equals the 1-based position of the last category, because
                    // songs are attached only after every category has been added.
                    song.path = MyListAdapter.getFilesFolderPath(this) + "/category_" + Constants.getInstance().categories.size() + "_song_" + (category.ringtones.size() + 1) + ".mp3";
                    song.nameInAsset = "category_" + Constants.getInstance().categories.size() + "_song_" + (category.ringtones.size() + 1);
                }else{
                    song.path = MyListAdapter.getFilesFolderPath(this) + "/song" + (category.ringtones.size() + 1) + ".mp3";
                    song.nameInAsset = "song" + (category.ringtones.size() + 1);
                }

                category.ringtones.add(song);
            }

            // In single-category mode every song name is also recorded in songsFromApp, even when
            // no category exists to hold a Ringtone.
            if(!getResources().getBoolean(R.bool.multiCategory))
                Constants.getInstance().songsFromApp.add(settingSong);
        }
    }

    /**
     * Shared by every alert in this class; its empty onClick leaves OK to simply close the dialog.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private void load(){

        // Any exception from building the settings or from the checks is printed and swallowed, so
        // the asset matching below still runs on whatever was built.
        try{
            loadSettings();

            if(!CMSHelperFunctions.checkFromGooglePlay(this)){
                // Warns when the resources define both a categories array and a non-empty topImg
                // or categoryName.
                if(Constants.haveAssetsCategories && (!getString(R.string.topImg).equals("") || !getString(R.string.categoryName).equals(""))){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Lose konfigurisan xml, ne mogu da postoje i kategorije i da je definisan topImg i categoryName")
                            .setNeutralButton("OK", dialogClickListener)
                            .show();
                }

                // Warns when the categories array has entries while multiCategory is false.
                if(Constants.haveAssetsCategories && !getResources().getBoolean(R.bool.multiCategory)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Lose konfigurisan xml, Ako nije multicategory ne moze da ima categorije, vec topImg i categoryName")
                            .setNeutralButton("OK", dialogClickListener)
                            .show();
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        AssetManager assetManager = getAssets();

        try {
            String namePesamaKojeNisuCheckirane = "";
            // File names directly under assets/songs. An IOException here skips all matching and
            // both of its dialogs.
            String[] files = assetManager.list("songs");

            // provera songs i xml
            String namePesamaKojeNisuUFolderu = "";
            for (int i = 0; i < Constants.getInstance().categories.size(); i++){
                Category category = Constants.getInstance().categories.get(i);

                for (int j = 0; j < category.ringtones.size(); j++) {
                    boolean found = false;

                    // Linear search for each ringtone. The file name must equal nameInAsset plus
                    // ".mp3" exactly, case included, and a match sets checked, which the second
                    // pass reads.
                    for (int k=0; k<files.length; k++){
                        if(files[k].equals(category.ringtones.get(j).nameInAsset + ".mp3")){
                            found = true;
                            category.ringtones.get(j).checked = true;
                            break;
                        }
                    }

                    // Each unmatched name is appended with a leading ", ", so a non-empty list
                    // starts with a comma.
                    if(!found){
                        namePesamaKojeNisuUFolderu += ", " + category.ringtones.get(j).nameInAsset;
                    }
                }
            }

            if(!namePesamaKojeNisuUFolderu.equals("")){
                if(!CMSHelperFunctions.checkFromGooglePlay(this)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("U settings.xml-u nema imena pesama koje su dodate u songs folder: " + namePesamaKojeNisuUFolderu)
                            .setNeutralButton("OK", dialogClickListener)
                            .show();
                }
            }


            // Second pass collects each ringtone whose checked flag is not set.
            for (int i = 0; i < Constants.getInstance().categories.size(); i++) {
                Category category = Constants.getInstance().categories.get(i);

                for (int j = 0; j < category.ringtones.size(); j++) {
                    if(!category.ringtones.get(j).checked)
                        namePesamaKojeNisuCheckirane += ", " + category.ringtones.get(j).nameInAsset;
                }
            }

            if(!namePesamaKojeNisuCheckirane.equals("")){
                if(!CMSHelperFunctions.checkFromGooglePlay(this)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("U Pesme koje ste naveli u settings se ne nalaze u songs folderu: " + namePesamaKojeNisuCheckirane)
                                        .setNeutralButton("OK", dialogClickListener)
                                        .show();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    //region CMS
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus changes fire on loss as well as gain; the flag limits onFirstInit to the first
        // change after onCreate.
        if(firstInit) {
            onFirstInit();
            firstInit = false;
        }
    }

    /**
     * Empty hook for subclasses, run once per onCreate from onWindowFocusChanged.
     */
    protected void onFirstInit(){

    }

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        // The banner is requested with the cms_banner string, not the actionID passed in. It is
        // placed only when both the banner and the adView container exist, replacing any earlier
        // banner.
        ViewGroup banner = CMSMain.bannerViewForActionID(this, getString(R.string.cms_banner));
        adView = findViewById(R.id.adView);

        if (banner != null && adView != null) {
            adView.removeAllViews();
            adView.addView(banner);
            adView.requestFocus();
        }

        super.bannerAvaiableForActionID(actionID);
    }

    @Override
    public void onNeedConsent() {
        // Hands the privacyURL resource to the loading manager's consent display.
        LoadingManagerNEW.getInstance().showConsent(this,getString(R.string.privacyURL));
    }
    //endregion

    private void setScale(){
        // Diagonal in inches is the pixel diagonal divided by densityDpi. For example, 1080x1920
        // at 480 dpi gives 2202.9/480 ≈ 4.59 inches, so scale stays at the density of 3.0. Above 9
        // inches the density is doubled, and from 6 to 9 inches inclusive it is multiplied by 1.5.
        DisplayMetrics display = getResources().getDisplayMetrics();
        double screenInches = Math.sqrt(display.widthPixels * display.widthPixels + display.heightPixels * display.heightPixels) / display.densityDpi;
        scale = getResources().getDisplayMetrics().density;
        if (screenInches > 9) scale *= 2;
        else if (screenInches >= 6) scale *= 1.5;
    }

}
